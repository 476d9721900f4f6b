/*
 * Validates the syslog SSH server form in two passes. First, each of five numeric fields is parsed
 * as a long, and a field that fails gets a "requireInteger" error. Second, range and ordering
 * rules are checked. Each rule first asks the controller data whether the field already has an
 * error, so a field reports at most one message per failed parse, and a later rule is skipped once
 * an earlier one has flagged the same field.
 */
package com.valtarex.alterpath.nmm.acs.forms;

import com.valtarex.alterpath.common.form.BaseForm;
import com.valtarex.alterpath.nmm.common.FormValidation;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

public class SyslogSSHServerForm extends BaseForm implements FormValidation {

    public SyslogSSHServerForm(ControllerData cd) {
        super(cd);
    }
    
    public void validate() {
        // -1 is a sentinel for a field that did not parse. It fails every later range check, which
        // is why those checks also look at the error list.
        long sshTimeout = -1L;
        long threshold = -1L;
        long bufferSize = -1L;
        long bufferFirstWarning = -1L;
        long bufferSecondWarning = -1L;

        try {
            // Only this field is trimmed before parsing, so the other four fail with surrounding
            // spaces.
            sshTimeout = Long.parseLong(form.getPropertyValue("sshTimeout").trim());
        } catch (NumberFormatException e) {
            cd.addError("sshTimeout", loadKeyFromNNMProperty("form.syslog.error.requireInteger"));
        }

        try {
            threshold = Long.parseLong(form.getPropertyValue("threshold"));
        } catch (NumberFormatException e) {
            cd.addError("threshold", loadKeyFromNNMProperty("form.syslog.error.requireInteger"));
        }
        
        try {
            bufferSize = Long.parseLong(form.getPropertyValue("bufferSize"));
        } catch (NumberFormatException e) {
            cd.addError("bufferSize", loadKeyFromNNMProperty("form.syslog.error.requireInteger"));
        }
        
        try {
            bufferFirstWarning = Long.parseLong(form.getPropertyValue("bufferFirstWarning"));
        } catch (NumberFormatException e) {
            cd.addError("bufferFirstWarning", loadKeyFromNNMProperty("form.syslog.error.requireInteger"));
        }
        
        try {
            bufferSecondWarning = Long.parseLong(form.getPropertyValue("bufferSecondWarning"));
        } catch (NumberFormatException e) {
            cd.addError("bufferSecondWarning", loadKeyFromNNMProperty("form.syslog.error.requireInteger"));
        }
        
        // Without the isEmpty check, a non-numeric timeout would get a second error, because the
        // -1 sentinel is also below 1.
        if (sshTimeout < 1 && cd.getErrors("sshTimeout").isEmpty()) {
            cd.addError("sshTimeout", loadKeyFromNNMProperty("form.syslog.ssh.timeout") + " : " +  loadKeyFromNNMProperty("form.syslog.error.gtz"));
        }
        
        // Unlike the other fields, threshold accepts zero and rejects only negative values.
        if (threshold < 0 && cd.getErrors("threshold").isEmpty()) {
            cd.addError("threshold", loadKeyFromNNMProperty("form.syslog.threshold") + " : " + loadKeyFromNNMProperty("form.syslog.error.zero"));
        }
        
        if (bufferSize < 1 && cd.getErrors("bufferSize").isEmpty()) {
            cd.addError("bufferSize", loadKeyFromNNMProperty("form.syslog.buffer.size") + " : " + loadKeyFromNNMProperty("form.syslog.error.gtz"));
        }
        
        if (bufferFirstWarning < 1 && cd.getErrors("bufferFirstWarning").isEmpty()) {
            cd.addError("bufferFirstWarning", loadKeyFromNNMProperty("form.syslog.buffer.first") + " : " + loadKeyFromNNMProperty("form.syslog.error.gtz"));
        }
        
        if (bufferSecondWarning < 1 && cd.getErrors("bufferSecondWarning").isEmpty()) {
            cd.addError("bufferSecondWarning", loadKeyFromNNMProperty("form.syslog.buffer.second") + " : " + loadKeyFromNNMProperty("form.syslog.error.gtz"));
        }

        // buffer check only if there were no errors for bufferSize and bufferFirstWarning
        if (bufferFirstWarning > bufferSize && cd.getErrors("bufferSize").isEmpty() && cd.getErrors("bufferFirstWarning").isEmpty()) {
            cd.addError("bufferFirstWarning", loadKeyFromNNMProperty("form.syslog.buffer.first.error"));
        }
        
        // buffer check only if there were no errors for bufferSize and bufferSecondWarning
        if (bufferSecondWarning > bufferSize && cd.getErrors("bufferSize").isEmpty() && cd.getErrors("bufferSecondWarning").isEmpty()) {
            cd.addError("bufferSecondWarning", loadKeyFromNNMProperty("form.syslog.buffer.second.error1"));
        }
        
        // buffer check only if there were no errors for  bufferSecondWarning
        if (bufferSecondWarning < bufferFirstWarning && cd.getErrors("bufferSecondWarning").isEmpty()) {
            cd.addError("bufferSecondWarning", loadKeyFromNNMProperty("form.syslog.buffer.second.error2"));
        }
    }
}
