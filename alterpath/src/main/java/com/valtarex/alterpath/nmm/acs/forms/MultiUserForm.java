/*
 * Checks the multi-user port settings. If enableMultiSession is "true" and the chosen multiSession
 * mode is not the one labelled by option4, both the privileged users and the menu hot key must be
 * non-blank. Each blank field gets its own error in the controller data.
 */
package com.valtarex.alterpath.nmm.acs.forms;

import com.valtarex.alterpath.common.form.BaseForm;
import com.valtarex.alterpath.nmm.common.FormValidation;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

public class MultiUserForm extends BaseForm implements FormValidation {

    public MultiUserForm(ControllerData cd) {
        super(cd);
    }
    
    public void validate() {
        if (form.getPropertyValue("enableMultiSession").trim().equals("true")) {
            // The submitted value is compared with the localized label text, so the submitted
            // value must equal that label exactly for this mode to skip both checks.
            if (!loadKeyFromNNMProperty("form.port.multiUser.sniffMode.option4").equals(form.getPropertyValue("multiSession"))) {
                // Check if privileged users is empty
                if (form.getPropertyValue("privilegedUsers").trim().equals("")) {
                    cd.addError("privilegedUsers", loadKeyFromNNMProperty("form.port.multiUser.error.no.priviledged.user"));
                }
                // Check if Hot Key is empty
                if (form.getPropertyValue("menuHotKey").trim().equals("")) {
                    cd.addError("menuHotKey", loadKeyFromNNMProperty("form.port.multiUser.error.no.hotkey"));
                }
            }
        }
    }
}
