/*
 * Requires non-blank ip and netmask values on the network card and adds a required-field error for
 * each blank one. The trim means whitespace-only input counts as blank, and the address format is
 * not checked.
 */
package com.valtarex.alterpath.common.form;

import com.valtarex.alterpath.nmm.common.FormValidation;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

public class NetworkForm extends BaseForm implements FormValidation {

    public NetworkForm(ControllerData cd) {
        super(cd);
    }

    public void validate() {
        if (form.getPropertyValue("ip").trim().equals("")) {
            cd.addError("ip", loadKeyFromNNMProperty("form.network.error.requiredIpAddress"));
        }

        if (form.getPropertyValue("netmask").trim().equals("")) {
            cd.addError("netmask", loadKeyFromNNMProperty("form.network.error.requiredNetmask"));
        }
    }
}
