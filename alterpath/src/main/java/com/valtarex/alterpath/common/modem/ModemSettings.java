package com.valtarex.alterpath.common.modem;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.ssh.CommunicationException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.Environment;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads back over SSH the dial-up configuration that ModemUpload wrote on an appliance, for the
 * dial-up page. Singleton with no per-call state.
 * <p>
 * The keys of the returned map: APPLIANCE_NOT_CONFIGURED (no DSView PPP user on the appliance;
 * then no other key but FLASH_REQUIRED), FLASH_REQUIRED (Boolean.TRUE, present only when changes
 * wait to be saved to flash), PPP_USER, PPP_AUTH ("chap" or "pap"), DEVICE_IP and DSVIEW_IP (the
 * PPP addresses of the appliance and of DSView), DIAL_BACK_MODE ("Enabled" or "Disabled"),
 * DIAL_BACK_PHONE, MODEM (the PCMCIA card), for an external modem DSVIEW_MODEM_PORT (its pslave
 * port, such as "s5"), for an analog modem OTP_MODE ("Enabled" or "Disabled") and OTP_USER, and
 * for ISDN ISDN_PHONE (its presence tells ISDN), SECURE_DIALIN (Boolean) and DIALIN_NUMBERS (the
 * numbers allowed to dial in, separated by spaces).
 */
public class ModemSettings {
    private static ModemSettings settings = new ModemSettings();
    private static final Logger logger = LoggerUtil.getLogger();

    private static final long TIMEOUT = 15000;

    private ModemSettings() {
    }

    public static ModemSettings getInstance() {
        return settings;
    }

    /**
     * @param unit the appliance, by its address and controller map
     * @param dialupConfigMap DSView's dial-up configuration of the unit; what the appliance holds
     *            is read from the appliance alone
     * @throws CommunicationException when no session to the appliance can be had
     * @throws ApplicationException when a command fails or times out
     */
    public Map getApplianceSettings(UnitUCTO unit, Map dialupConfigMap)
            throws CommunicationException, ApplicationException {
        Map result = new HashMap();
        SSHSession session = SSHSessionFactory.getInstance()
                                              .createSessionWithMap(unit.getAddress(), unit.getControllerMap());
        try {
            if (Environment.isFilesystemInRAM()
                    && "1".equals(output(session, "if [ -f /tmp/.changedByDSView ] ; then echo 1 ; else echo 0; fi"))) {
                result.put("FLASH_REQUIRED", Boolean.TRUE);
            }
            // The PPP user that ModemUpload adds has its home in a directory telling the dial type.
            String[] pppUser = output(session, "sudo egrep \":" + ModemUpload.ANALOG_PPPUSER_HOME_DIR
                    + ":|:" + ModemUpload.ISDN_PPPUSER_HOME_DIR + ":\" /etc/passwd | tail -n1").split(":");
            if (pppUser.length < 6) {
                result.put("APPLIANCE_NOT_CONFIGURED", Boolean.TRUE);
                return result;
            }
            result.put("PPP_USER", pppUser[0].trim());
            boolean isdn = pppUser[5].trim().equals(ModemUpload.ISDN_PPPUSER_HOME_DIR);

            // the last +pap or +chap line that updatePPPOptions writes
            String auth = output(session, "sudo egrep '^[+](chap|pap)' /etc/ppp/options | tail -n1");
            if (auth.length() > 0) {
                result.put("PPP_AUTH", auth.indexOf("chap") >= 0 ? "chap" : "pap");
            }
            String modem = output(session, "cardctl ident 2>/dev/null | egrep 'product info:' | head -n1");
            if (modem.indexOf(':') >= 0) {
                // product info: "Vendor", "Modem 56K" gives Vendor Modem 56K
                modem = modem.substring(modem.indexOf(':') + 1).replaceAll("\"", "").replaceAll("\\s*,\\s*", " ").trim();
                if (modem.length() > 0) {
                    result.put("MODEM", modem);
                }
            }
            if (isdn) {
                readIsdnSettings(session, result);
            }
            else {
                readAnalogSettings(session, result);
            }
        }
        finally {
            session.disconnect();
        }
        return result;
    }

    /**
     * The values configureISDN writes into /etc/pcmcia/isdn.opts.
     */
    private void readIsdnSettings(SSHSession session, Map result) throws ApplicationException {
        Map opts = new HashMap();
        BufferedReader reader = new BufferedReader(new StringReader(output(session, "sudo cat /etc/pcmcia/isdn.opts")));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // NAME="value", NAME='value' or NAME=value, as ModemUpload.replaceParamValue reads
                // them
                line = line.trim();
                int equals = line.indexOf('=');
                if (equals <= 0 || !line.substring(0, equals).matches("\\w+")) {
                    continue;
                }
                String value = line.substring(equals + 1);
                if (value.startsWith("\"") || value.startsWith("'")) {
                    int end = value.indexOf(value.charAt(0), 1);
                    value = end > 0 ? value.substring(1, end) : value.substring(1);
                }
                else if (value.indexOf(' ') >= 0) {
                    value = value.substring(0, value.indexOf(' '));
                }
                opts.put(line.substring(0, equals), value.trim());
            }
        }
        catch (IOException ex) {
            // a StringReader does not fail
            throw new ApplicationException("error reading isdn.opts", ex);
        }
        result.put("ISDN_PHONE", opts.containsKey("LOCALNUMBER") ? opts.get("LOCALNUMBER") : "");
        putIfSet(result, "DEVICE_IP", (String) opts.get("LOCALIP"));
        putIfSet(result, "DSVIEW_IP", (String) opts.get("REMOTEIP"));
        result.put("DIAL_BACK_MODE", "in".equals(opts.get("CALLBACK")) ? "Enabled" : "Disabled");
        putIfSet(result, "DIAL_BACK_PHONE", (String) opts.get("DIALOUT_REMOTENUMBER"));
        result.put("SECURE_DIALIN", Boolean.valueOf("on".equals(opts.get("SECURE"))));
        putIfSet(result, "DIALIN_NUMBERS", (String) opts.get("DIALIN_REMOTENUMBER"));
    }

    /**
     * An analog modem: an external one on the pslave port that "#DSVIEW MODEM PORT" names, else a
     * PCMCIA modem; dial-back in /etc/mgetty/login.config; OTP by its system user.
     */
    private void readAnalogSettings(SSHSession session, Map result) throws ApplicationException {
        String[] marker = output(session, "sudo egrep \"^" + ModemUpload.EXTERNAL_DSVIEW_MODEM_PORT
                + "\" /etc/portslave/pslave.conf").split("\\s+");
        String port = marker[marker.length - 1];
        String addresses;
        if (port.matches("\\d+")) {
            result.put("DSVIEW_MODEM_PORT", "s" + port);
            // s5.autoppp <appliance ip>:<dsview ip> novj ...
            addresses = output(session, "sudo egrep \"^s" + port + "\\.autoppp\" /etc/portslave/pslave.conf | head -n1");
            addresses = addresses.indexOf(' ') > 0 ? addresses.substring(addresses.indexOf(' ')).trim() : "";
        }
        else {
            addresses = output(session, "sudo cat /etc/ppp/options.ttyM1");
        }
        String[] ips = addresses.split("\\s")[0].split(":");
        if (ips.length == 2) {
            putIfSet(result, "DEVICE_IP", ips[0]);
            putIfSet(result, "DSVIEW_IP", ips[1]);
        }

        result.put("DIAL_BACK_MODE", "Disabled");
        String callback = output(session, "sudo egrep \"/sbin/callback -S \" /etc/mgetty/login.config | tail -n1");
        int index = callback.indexOf("/sbin/callback -S ");
        if (index >= 0) {
            result.put("DIAL_BACK_MODE", "Enabled");
            putIfSet(result, "DIAL_BACK_PHONE", callback.substring(index + "/sbin/callback -S ".length()).trim());
        }

        String otpUser = output(session, "sudo egrep \":" + ModemUpload.OTPUSER_HOME_DIR + ":\" /etc/passwd | tail -n1");
        if (otpUser.indexOf(':') > 0) {
            result.put("OTP_MODE", "Enabled");
            result.put("OTP_USER", otpUser.substring(0, otpUser.indexOf(':')));
        }
        else {
            result.put("OTP_MODE", "Disabled");
        }
    }

    private static void putIfSet(Map result, String key, String value) {
        if (value != null && value.trim().length() > 0) {
            result.put(key, value.trim());
        }
    }

    /**
     * Runs the command and gives its trimmed output. A command that finds nothing (egrep's exit
     * code 1, a missing file) gives "".
     */
    private String output(SSHSession session, String command) throws ApplicationException {
        try {
            ExecResponse response = session.execute(command, TIMEOUT);
            if (response.getCode() != 0) {
                logger.log(Level.FINE, command + " exited with " + response.getCode() + " - "
                        + response.getISO8859_1ErrString());
                return "";
            }
            return response.getISO8859_1OutString().trim();
        }
        catch (IOException ex) {
            logger.log(Level.SEVERE, "error running " + command, ex);
            throw new ApplicationException("error running " + command, ex,
                    "general.communication.errorMessage");
        }
        catch (TimeoutException ex) {
            logger.log(Level.SEVERE, "timeout running " + command, ex);
            throw new ApplicationException("timeout running " + command, ex,
                    "general.communication.errorMessage");
        }
    }
}
