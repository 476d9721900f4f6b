/*
 * Validates the dial-up card, but only when enableDialUp is "true" (case-insensitive); errors are
 * added per field to the controller data. validate first applies modem-type rules, covering OTP,
 * dialback and ISDN secure numbers. It then checks the PPP user, phone number, password and OTP
 * passphrase. validateACS5000 keeps the same enable gate and shared PPP checks, without modem-type
 * or OTP rules.
 */
package com.valtarex.alterpath.common.form;

import com.valtarex.alterpath.nmm.common.FormValidation;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

public class DialUpForm extends BaseForm implements FormValidation {

    /**
     * Maximum OTP passphrase length in characters: 127 passes, 128 fails.
     */
    private static final int MAX_OTP_PASSPHARASE = 127;

    public DialUpForm(ControllerData cd) {
        super(cd);
    }

    public void validate() {

        boolean dialUpEnable = "true".equalsIgnoreCase(form.getPropertyValue("enableDialUp"));
        if (!dialUpEnable) {
            return;
        }

        String modemType = form.getPropertyValue("modemType");
        // Examples: "x" fails (too short), "-user" fails (bad first character), "user.name_1"
        // matches.
        String userName = "^[0-9a-zA-Z][0-9a-zA-Z\\-\\._]{1,30}$"; //30 characters + first char. Should have at least 2 characters
        String pppUser = form.getPropertyValue("pppUser"); //Make it visible here because the user name needs to be compared to the otp user name

        // Only with modem type "0" may OTP be enabled. It must then not be combined with dialback,
        // and the OTP user must pass the same rules as the PPP user and also differ from it.
        if ("0".equals(modemType)) {
            if (form.getPropertyValue("enableOTP").equals("true")) {
                if (form.getPropertyValue("enableDialback").equals("true")) {
                    cd.addError("enableOTP", loadKeyFromNNMProperty("error.dialup.validation.noOtpWithDialback"));
                }

                String otpUser = form.getPropertyValue("otpUser");
                // The trimmed value is reassigned, so the later reserved-name, pattern and
                // comparison checks all see the trimmed user.
                if (otpUser == null || (otpUser = otpUser.trim()).length() == 0) {
                    cd.addError("otpUser", loadKeyFromNNMProperty("error.dialup.validation.otpUserRequired"));
                } else if (otpUser.equals("root") || otpUser.equals("admin")) {
                    cd.addError("otpUser", loadKeyFromNNMProperty("erorr.dialup.validation.rootOrAdminNotAllowed"));
                } else if (!otpUser.matches(userName)) {
                    cd.addError("otpUser", loadKeyFromNNMProperty("erorr.dialup.validation.userNameInvalid"));
                } else if(otpUser.trim().equals(pppUser.trim())) {
                    cd.addError("otpUser", loadKeyFromNNMProperty("error.dialup.otp.usersameAsPPP"));

                }
            }
        } else if (form.getPropertyValue("modemType").equals("1")) {
            if (form.getPropertyValue("enableOTP").equals("true")) {
                cd.addError("enableOTP", loadKeyFromNNMProperty("error.dialup.validation.noOtpWithISDN"));
            }
            String isdnSecureNumbers = form.getPropertyValue("isdnSecureNumbers");
            if ("true".equals(form.getPropertyValue("isdnSecureDialIn")) && (isdnSecureNumbers == null || isdnSecureNumbers.trim().length() == 0)) {
                cd.addError("isdnSecureNumbers", loadKeyFromNNMProperty("error.dialup.secureisnd.dialinNumberRequired"));
            }
        } else if (form.getPropertyValue("modemType").equals("2")) {
            if (form.getPropertyValue("enableOTP").equals("true")) {
                cd.addError("enableOTP", loadKeyFromNNMProperty("error.dialup.validation.noOtpWithExternal"));
            }
            if (form.getPropertyValue("enableDialback").equals("true")) {
                cd.addError("enableDialback", loadKeyFromNNMProperty("error.dialup.validation.noDialbackWithExternal"));
            }
        }

        // Runs for every modem type. Trimming is reassigned first, so " admin " is caught as a
        // reserved name. Checks go required, then reserved name, then pattern, with only the first
        // failure reported.
        if (pppUser == null || (pppUser = pppUser.trim()).length() == 0) {
            cd.addError("pppUser", loadKeyFromNNMProperty("error.dialup.validation.pppUserRequired"));
        } else if (pppUser.equals("root") || pppUser.equals("admin")) {
            cd.addError("pppUser", loadKeyFromNNMProperty("erorr.dialup.validation.rootOrAdminNotAllowed"));
        } else if (!pppUser.matches(userName)) {
            cd.addError("pppUser", loadKeyFromNNMProperty("erorr.dialup.validation.userNameInvalid"));
        }

        // The phone number only has to be non-blank; its format is not checked.
        if (form.getPropertyValue("pppPhoneNumber").trim().equals("")) {
            cd.addError("pppPhoneNumber", loadKeyFromNNMProperty("error.dialup.validation.pppPhoneNumberRequired"));
        }

        // The password is checked only when changing it is requested. A blank password is reported
        // before a mismatch, and the match is untrimmed, so "secret " and "secret" differ.
        if (form.getPropertyValue("changePppPassword").equals("true")) {
            if (form.getPropertyValue("pppPassword").trim().equals("")) {
                cd.addError("pppPassword", loadKeyFromNNMProperty("error.dialup.validation.pppPasswordRequired"));
            } else if (!form.getPropertyValue("pppPassword").equals(form.getPropertyValue("pppPasswordConfirm"))) {
                cd.addError("pppPassword", loadKeyFromNNMProperty("erorr.dialup.validation.password.doesNotmatch"));
            }
        }

        // This flag is null-checked before comparing. The passphrase must be non-blank, equal the
        // pppPassphraseConfirm field, and be at most 127 characters. The length limit is reached
        // only after the match succeeds.
        String changeOtpPassphrase = form.getPropertyValue("changeOtpPassphrase");
        if (changeOtpPassphrase != null && changeOtpPassphrase.equals("true")) {
            if (form.getPropertyValue("otpPassphrase").trim().equals("")) {
                cd.addError("otpPassphrase", loadKeyFromNNMProperty("error.dialup.validation.otpPassphraseRequired"));
            } else if (!form.getPropertyValue("otpPassphrase").equals(form.getPropertyValue("pppPassphraseConfirm"))) {
                cd.addError("otpPassphrase", loadKeyFromNNMProperty("erorr.dialup.validation.passphrase.doesNotmatch"));
            } else if(form.getPropertyValue("otpPassphrase").length() > MAX_OTP_PASSPHARASE){
                cd.addError("otpPassphrase", loadKeyFromNNMProperty("error.dialup.otp.passwordInvalid"));
            }
        }
    }
    
    /**
     * Applies the same enable gate and PPP user, phone and password rules as validate, without any
     * modem-type, dialback or OTP checks.
     */
    public void validateACS5000() {

        boolean dialUpEnable = "true".equalsIgnoreCase(form.getPropertyValue("enableDialUp"));
        if (!dialUpEnable) {
            return;
        }

        String userName = "^[0-9a-zA-Z][0-9a-zA-Z\\-\\._]{1,30}$"; //30 characters + first char. Should have at least 2 characters
        String pppUser = form.getPropertyValue("pppUser");

        if (pppUser == null || (pppUser = pppUser.trim()).length() == 0) {
            cd.addError("pppUser", loadKeyFromNNMProperty("error.dialup.validation.pppUserRequired"));
        } else if (pppUser.equals("root") || pppUser.equals("admin")) {
            cd.addError("pppUser", loadKeyFromNNMProperty("erorr.dialup.validation.rootOrAdminNotAllowed"));
        } else if (!pppUser.matches(userName)) {
            cd.addError("pppUser", loadKeyFromNNMProperty("erorr.dialup.validation.userNameInvalid"));
        }

        if (form.getPropertyValue("pppPhoneNumber").trim().equals("")) {
            cd.addError("pppPhoneNumber", loadKeyFromNNMProperty("error.dialup.validation.pppPhoneNumberRequired"));
        }

        if (form.getPropertyValue("changePppPassword").equals("true")) {
            if (form.getPropertyValue("pppPassword").trim().equals("")) {
                cd.addError("pppPassword", loadKeyFromNNMProperty("error.dialup.validation.pppPasswordRequired"));
            } else if (!form.getPropertyValue("pppPassword").equals(form.getPropertyValue("pppPasswordConfirm"))) {
                cd.addError("pppPassword", loadKeyFromNNMProperty("erorr.dialup.validation.password.doesNotmatch"));
            }
        }
    }
}
