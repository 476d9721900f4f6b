package com.valtarex.alterpath.common.form;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

/**
 * Base class for all form classes
 * 
 * This is mostly here to make things easy in terms of being able to always access the form through
 * the base class
 */
public abstract class BaseForm extends BaseController {

    public ControllerData cd;
    public FormData form;

    /**
     * The card form is captured at construction. Subclasses read values through form and report
     * errors through cd.
     */
    public BaseForm(ControllerData cd) {
        this.cd = cd;
        this.form = cd.getCardForm();
    }
}
