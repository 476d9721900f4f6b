/*
 * Validates up to ten alert strings on the port alert or appliance alert card and records one
 * error per failing field on the controller data. If no string passes, the card's enable checkbox
 * is switched off. Validation runs only when that checkbox is true.
 */
package com.valtarex.alterpath.common.form;

import com.valtarex.alterpath.nmm.common.FormValidation;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

import java.nio.charset.Charset;

public class AlertsForm extends BaseForm implements FormValidation {

    private boolean isValid = false;
    private String checkBox;
    private static final String emptyField = "";
    private static final int minRange = 3;
    private static final int maxRange = 32;

    public AlertsForm(ControllerData cd) {
        super(cd);
    }

    public void validate() {

        // The deck id picks which enable checkbox governs the card; any other deck is skipped
        // without validation.
        if (cd.getDeckId().equals("portAlerts")) {
            checkBox = "enablePortAlert";
        } else if (cd.getDeckId().equals("alerts")) {
            checkBox = "enableApplianceAlert";
        } else {
            return;
        }

        if (form.getPropertyValue(checkBox).equals("true")) {
            // Checks fields alertString1 through alertString10 in turn; empty fields are skipped,
            // and only the first failing check per field is reported.
            for (int i = 1; i <= 10; i++) {
                if (!form.getPropertyValue("alertString" + i).equals(emptyField)) {
                    String value = form.getPropertyValue("alertString" + i);

                    // Length must be 3 to 32 inclusive, so "ab" fails and "abc" passes.
                    if (value.length() < minRange || value.length() > maxRange) {
                        // Does not meet field length criteria
                        cd.addError("alertString" + i, loadKeyFromNNMProperty("form.alerts.error.fieldLength"));
                    } else if (value.indexOf("\"") >= 0) {
                        // Has a ", which is not supported
                        cd.addError("alertString" + i, loadKeyFromNNMProperty("form.alers.error.doubleQuotes"));
                    } else if (Charset.forName("ASCII").newEncoder().canEncode(value) == false) {
                        // Is not a valid ASCII string
                        cd.addError("alertString" + i, loadKeyFromNNMProperty("form.alerts.error.notAscii"));
                    } else {
                        // isValid is an instance field that starts false and is only ever set to
                        // true here.
                        isValid = true;
                    }
                }
            }
            // If every non-empty string failed, or all ten were empty, the checkbox is turned off
            // while the errors already added remain.
            if (!isValid) {
                form.setPropertyValue(checkBox, "false");
            }
        } else {
            return;
        }
    }
}
