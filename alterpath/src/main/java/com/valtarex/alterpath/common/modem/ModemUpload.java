/*
 * Rewrites the modem, PPP, ISDN and one-time-password settings of a remote appliance over an SSH
 * session, driven by the values in a ModemConfiguration. Most methods follow one pattern: download
 * a file with `sudo cat`, copy it line by line into a memory buffer, then upload the result.
 * Before writing, they drop or rewrite the block between the apmHeader and apmTail marker lines
 * and add a fresh one, so repeated runs replace their own lines instead of piling them up. Changed
 * files are put in place with sudo `cp` and recorded in /etc/config_files. All methods share `cs`,
 * the `sudo` prefix and one SSHWrapper, whose last command result feeds getConsoleOutput. That
 * output must therefore be read right after the command that produced it. Subclasses supply the
 * OTP login script location and pslave support.
 */
package com.valtarex.alterpath.common.modem;

import com.valtarex.alterpath.common.modem.utils.OTP;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.ExecStreams;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This class prepares a CS for the Modem uploading relevant config files and creating necessary relationships between such files
 */
public abstract class ModemUpload {
    /**
     * Settings read by every step. configureISDN also writes the PPP IP addresses back into it, so
     * later calls on the same object see the changed values.
     */
    protected ModemConfiguration cs;
    /**
     * Prefix concatenated directly in front of command names (for example `sudo + "killall
     * mgetty"`), so it must be empty or end with whitespace for the remote shell to split the
     * words.
     */
    private String sudo;
    /**
     * Single wrapper around the SSH session. Its last-result state is overwritten by every
     * command, so each caller reads getConsoleOutput before issuing the next command.
     */
    private SSHWrapper csSession;

    private static String dsviewTmpDirPath = System.getProperty("java.io.tmpdir") + File.separatorChar;
    private static Logger log = LoggerUtil.getLogger();
    /**
     * Marker lines that bracket every block this class writes. removeOldLines and
     * updateLoginConfig skip everything from a header to the next tail, so changing either string
     * would leave earlier blocks in place and duplicate them on the next run.
     */
    private static final String apmHeader = "#### Lines below added by DSView  ####";
    private static final String apmTail =   "#### End of lines added by DSView ####";
    private static final String EXTERNAL_MODEM_HEADER = "### DsView Modem Configuration ###";
    public static final String EXTERNAL_DSVIEW_MODEM_PORT = "#DSVIEW MODEM PORT ";
    private static final String  EXTERNAL_MODEM_TAIL = "### End of DsView Modem Configuration ###";

    private static final String CS_ISDN_FILE = "/etc/pcmcia/isdn";
    private static final String CS_ISDN_OPTS_FILE = "/etc/pcmcia/isdn.opts";
    /**
     * Plain list of paths, one per line, that addFileIntoSaveList appends to and
     * removeFilefromSaveList filters.
     */
    private static final String CS_CONFIG_FILES = "/etc/config_files";

    private static final String INIT_CHAT_KEY = "initchat";
    private static final String AUTO_PPP_KEY = "autoppp";
    private static final String PPP_OPT_KEY = "pppopt";

    /**
     * Thrown inside configureISDN right after a parameter on the current line has been rewritten.
     * It jumps past the remaining parameter checks straight to writing the line, so each line gets
     * at most one rewrite.
     */
    private static class FoundItException extends Exception {
    }

    /**
     * Signals that replaceParamValue matched. The rewritten line travels back as the exception
     * message, which lets callers tell a changed line from an untouched one without comparing
     * strings.
     */
    private static class ModifiedException extends Exception {
        ModifiedException(String msg) {
            super(msg);
        }
    }

    /**
     * Shared, mutable buffers filled once in the static block. Every instance sees the same
     * contents, and appending to one at run time would change it for all instances.
     */
    protected static final StringBuffer INIT_CHAT = new StringBuffer();
    protected static final StringBuffer AUTO_PPP;
    protected static final StringBuffer PPP_OPT;
    /**
     * Default serial settings as string keys and values. The map is public and mutable, so any
     * caller that changes an entry changes it for the whole process.
     */
    public static final Map defaulModemPortConfiguration;
    public static final String CONF_PPP_AUTH_KEY = "conf.pppauthtype";
    private static final int SPACES = 17;
    /**
     * Home directories given to the created PPP and OTP accounts. getPPPUserHomeDirectory,
     * enableOTP and deleteAllDsViewPPPUser use the same literal paths, so the strings must change
     * together.
     */
    public static final String ANALOG_PPPUSER_HOME_DIR = "/tmp/dsviewppp_analog";
    public static final String ISDN_PPPUSER_HOME_DIR = "/tmp/dsviewppp_isdn";
    public static final String OTPUSER_HOME_DIR = "/tmp/dsviewppp_otpUser";
    public static final String PPPUSER_SHELL = "/bin/false";
    static {

        // Chat-style expect/send pairs. The modem is reset with ATZ, retried once through the
        // `OK-ATZ-OK` sub-expect, sent ATM0, then given up to 3600 seconds to ring. It answers
        // with ATA and then has 60 seconds to report CONNECT.
        INIT_CHAT.append("TIMEOUT 10 ").append("\"\" \\d\\l\\dATZ ").append("OK\\r\\n-ATZ-OK\\r\\n \"\" ").append("TIMEOUT 10 ")
                .append("\"\" ATM0 ").append("OK\\r\\n \"\" ").append("TIMEOUT 3600 ").append("RING \"\" ").append("STATUS Incoming %p:I.HANDSHAKE ")
                .append("\"\" ATA ").append("TIMEOUT 60 ").append("CONNECT@ \"\" ").append("STATUS Connected %p:I.HANDSHAKE");

        AUTO_PPP = new StringBuffer();

        AUTO_PPP.append("novj ").append("proxyarp modem asyncmap 000A0000 ")
                .append("noipdefault noipx noccp auth login debug nobsdcomp nodeflate ipcp-accept-local ipcp-accept-remote ").append("mtu %t mru %t ")
                .append("ms-dns 192.168.160.5 ms-dns 0.0.0.0");

        PPP_OPT = new StringBuffer();

        PPP_OPT.append("novj ").append("proxyarp modem asyncmap 000A0000 ")
                .append("noipdefault noipx noccp auth login debug nobsdcomp nodeflate ipcp-accept-local ipcp-accept-remote ").append("idle %I maxconnect %T ")
                .append("ms-dns 192.168.160.5 ms-dns 0.0.0.0");

        // Serial defaults: DCD on, 115200 baud, 8 data bits, 1 stop bit, no parity, hardware flow
        // control.
        defaulModemPortConfiguration = new HashMap();
        defaulModemPortConfiguration.put("dcd", "1");
        defaulModemPortConfiguration.put("speed", "115200");
        defaulModemPortConfiguration.put("datasize", "8");
        defaulModemPortConfiguration.put("stopbits", "1");
        defaulModemPortConfiguration.put("parity", "none");
        defaulModemPortConfiguration.put("flow", "hard");
    }

    
    /**
     * 
     * @return Get the otp file Dir
     */
    protected abstract String getOTPFileDir();

    
    /**
     * 
     * @return get the otp fileName
     */
    protected abstract String getOTPFileName();


    /**
     * 
     * @param cs ModemConfiguration
     * @param sudo sudo command prefix
     * @param csSession SSHSession
     */
    public ModemUpload(ModemConfiguration cs, String sudo, SSHSession csSession) {
        this.cs = cs;
        this.sudo = sudo;
        this.csSession = new SSHWrapper(csSession);
    }

    
    /**
     * 
     * @return get the program which require sudo access
     */
    protected String [] getSudoersCommands() {
        // fixSudoers passes these names to a single `which`. Any name that cannot be resolved on
        // the appliance makes `which` exit nonzero and aborts that method, so an override may only
        // list commands that exist there.
        String sudoersCommands[] = { "echo", "ls", "adduser", "deluser", "delgroup", "passwd", "egrep", "sudo", "opiepasswd", "opielogin", "chown", "chmod", "sess_mngt",
                "touch", "rm", "killall", "/etc/pcmcia/isdn" };
        return sudoersCommands;
    }

    
    /**
     * Creates an user for cliet to use as chap/Pap
     */
    public void addPapChapSystemUser() throws UploadException {

        // Create system user without a login shell
        if (!cs.getPppUsername().equals(cs.getAdminUserName()) && !cs.getPppUsername().equals("root") && !cs.getPppUsername().equals("admin")) {
            // The guard above skips the admin account, root and admin, so those system accounts
            // are never deleted or recreated here.
            try {
                // When the modem is disabled, "remove" still runs the deletion inside
                // addRemoveSystemUserRemote but skips the add step. The account therefore ends up
                // gone. The previous PPP user name is passed so that a renamed account is removed
                // as well.
                String action = "disabled".equals(cs.getModemMode()) ? "remove" : "add";
                addRemoveSystemUserRemote(cs.getPppUsername(), cs.getPppPassword(), "/bin/false", getPPPUserHomeDirectory(), action, cs.getPrevPPPUser());
            }
            catch (IOException e) {
                log.log(Level.SEVERE, "error in addPapChapSystemUser", e);
                // The IOException is wrapped so that callers only have to handle UploadException
                // for user-creation failures.
                throw new UploadException("Failed to add system user " + cs.getPppUsername() + " on device " + cs.getCsName() + ". " + e);
            }
        }
    }

    /* Restarts the ISDN device on the appliance */
    public void restartISDN() throws IOException, UploadException {
        String errMsg = null;
        String key = null;

        // `isdnctrl -V` only probes for ISDN support. On a nonzero exit, getConsoleOutput returns
        // stderr, and "No such device" in it selects a message key for a missing ISDN card.
        if (csSession.waitForCommand("isdnctrl -V>/dev/null", 2000) != 0) {
            errMsg = csSession.getConsoleOutput();
            if (errMsg.indexOf("No such device") >= 0) {
                key = "error.dialup.message.noISDNCard";
            }
            throw new UploadException(errMsg, key);
        }
        // A failed stop is only logged, because the following start decides whether the restart
        // worked.
        if (!csSession.sendCommand(sudo + "/etc/pcmcia/isdn stop ippp0", 4000))
            log.log(Level.WARNING, "error stopping isdn device - " + csSession.getConsoleOutput());

        if (!csSession.sendCommand(sudo + "/etc/pcmcia/isdn start ippp0", 4000)) {
            // a failed start is ignored when the modem is disabled
            boolean disabled = cs == null ? false : cs.getModemMode().equals("disabled");
            // When the start fails with the modem enabled, the same "No such device" check picks
            // the message key. A null `cs` is treated as enabled.
            if (!disabled) {
                errMsg = csSession.getConsoleOutput();
                if (errMsg.indexOf("No such device") >= 0) {
                    key = "error.dialup.message.noISDNCard";
                }
                throw new UploadException(errMsg, key);
            }
        }
    }

    public void restartMgetty() throws IOException, UploadException {
        // Note: if the killall mgetty fails, we just log a warning message.
        if (!csSession.sendCommand(sudo + "killall mgetty", 2000)) {
            log.log(Level.WARNING, "error stopping mgetty - " + csSession.getConsoleOutput());
        }
        // Check if mgetty has been restarted
        if (csSession.waitForCommand("sleep 1;ps e|grep -q [m]getty", 2000) != 0) {
            throw new UploadException("error restarting mgetty, didn't came up, pcmcia needs to be re-inserted.");
        }
    }

    // checks for OTP on the Appliance
    private boolean hasOtpInstalled() throws IOException {
        String[] opieCmds = { "opiepasswd", "opielogin", "sudo" };
        // Each tool is looked up with /usr/local/bin and /usr/local/sbin added to PATH. The first
        // one `which` cannot find ends the loop with false.
        for (int i = 0; i < opieCmds.length; i++) {
            if (csSession.waitForCommand("PATH=$PATH:/usr/local/bin:/usr/local/sbin which " + opieCmds[i], 20000) != 0)
                return (false);
        }
        return (true);
    }

    
    /**
     * Prefixes phone numbers from a space separated string with dialBackPrefix
     * @param phoneNumbers space separated phone numbers
     * @param prefix prefix to add to each number
     * @return the prefixed phone numbers
     */
    private static String prefixPhoneNumbers(String phoneNumbers, String prefix) {
        // A null or empty list, or a null prefix, comes back unchanged. Example: "123 456" with
        // prefix "9" gives "9123 9456". Because the split is on single spaces, "1  2" gives "91 9
        // 92".
        if ((phoneNumbers != null) && !phoneNumbers.equals("") && prefix != null) {
            // add a prefix to all phone numbers (ISDN format)
            String phoneList[] = phoneNumbers.split(" ");
            phoneNumbers = "";
            for (int i = 0; i < phoneList.length; i++) {
                phoneNumbers += ((i > 0) ? " " : "") + prefix + phoneList[i];
            }
        }
        return phoneNumbers;
    }

    /**
     * Quotes a value so that the remote shell passes it on as one literal word
     * @param value value to quote
     * @return the single-quoted value
     */
    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each embedded quote into `'\''` (close,
        // escaped quote, reopen), so it's becomes 'it'\''s'. String.valueOf turns null into the
        // literal word null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    
    /**
     * Replaces the value of a Param in isdn.opts file
     * @param line line to inspect
     * @param param parameter name
     * @param new_value value to set
     * @return the unchanged line if the parameter is not set on it
     * @throws ModifiedException carrying the modified line when the parameter was replaced
     */
    private static String replaceParamValue(String line, String param, String new_value) throws ModifiedException {
        // The parameter name is inserted into the regex unescaped and must be followed directly by
        // `=`. So "DIALIN" does not match a `DIALIN_REMOTENUMBER=` line, and a commented-out
        // `#LOCALIP=` line matches nothing.
        if (line.matches("[\\s]*" + param + "=.*")) {
            // substitute existing value with new one
            String line_parts[] = line.split("=", 2);
            // line_parts[1] may contain quotes if value was quoted
            int val_end_pos;
            // A value that starts with a quote ends just after its closing quote of the same kind.
            // Anything after it, such as a trailing comment, is kept.
            if (line_parts[1].startsWith("\"")) {
                val_end_pos = line_parts[1].indexOf("\"", 1) + 1;
            }
            else if (line_parts[1].startsWith("'")) {
                val_end_pos = line_parts[1].indexOf("'", 1) + 1;
            }
            else {
                // An unquoted value ends at the first space, else the first tab, else the end of
                // the line.
                val_end_pos = line_parts[1].indexOf(' ');
                if (val_end_pos < 0)
                    val_end_pos = line_parts[1].indexOf('\t');
                if (val_end_pos < 0)
                    val_end_pos = line_parts[1].length();
            }
            line_parts[1] = line_parts[1].substring(val_end_pos);
            // The new value is always written double-quoted and the rest of the line is kept.
            // Example: `DIALIN=no # dial in` with "yes" becomes `DIALIN="yes" # dial in`.
            line = line_parts[0] + "=\"" + new_value + "\"" + line_parts[1];
            // A match is reported by throwing rather than by return, so the caller's catch block
            // is the only place that knows the line changed.
            throw new ModifiedException(line);
        }
        return line;
    }

    private void restoreOrigPamConfig() throws IOException {
    }

    private void updatePamPppConfig() throws IOException, TimeoutException {
        // update PAM config file
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Builds a complete PAM file, framed by the marker lines, that uses pam_securetty and
        // pam_unix2. It is uploaded straight over /etc/pam.d/ppp, replacing the whole file rather
        // than merging a block into it.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));
        String s = null;
        s = apmHeader + "\n";
        bw.write(s);
        s = "auth\trequisite\tpam_securetty.so\n";
        bw.write(s);
        s = "auth\trequired\tpam_unix2.so\n";
        bw.write(s);
        s = "account\trequired\tpam_unix2.so\n";
        bw.write(s);
        s = "password\trequired\tpam_unix2.so md5\n";
        bw.write(s);
        s = "session\trequired\tpam_unix2.so\n";
        bw.write(s);
        s = apmTail + "\n";
        bw.write(s);

        bw.flush();
        bw.close();

        csSession.uploadFileToAppliance("/etc/pam.d/ppp", outputStream, ModemConstants.FILE_UPLOAD_TIME_OUT);
    }

    private void addRemoveSystemUserRemote(String user, String pwd, String shell, String home, String action, String prevUser) throws IOException {
        // Any existing account or group with this name is deleted first, whatever the action, so
        // "add" always recreates it fresh. The `||` tries delgroup when deluser fails, removing a
        // leftover group of the same name. Exit codes are ignored because the name may simply not
        // exist.
        if (user != null && !"root".equals(user) && !"admin".equals(user) && user.length() > 0) {
            // delete current user and group to avoid conflicts
            csSession.waitForCommand(sudo + "deluser " + shellQuote(user) + " 2>/dev/null " + "||" + sudo + "delgroup " + shellQuote(user) + " 2>/dev/null", 4000);

            // Delete previous system user to avoid hanging users in the system
            if (prevUser != null && prevUser.length() > 0 && !prevUser.equals(user) && !prevUser.equals("root") && !prevUser.equals("admin")) {
                csSession.waitForCommand(sudo + "deluser " + shellQuote(prevUser) + " 2>/dev/null " + "||" + sudo + "delgroup " + shellQuote(prevUser) + " 2>/dev/null", 4000);
            }
        }

        // From here on only "add" with a non-empty user continues. "remove" has already done its
        // work in the deletion above.
        if (!"add".equalsIgnoreCase(action) || user == null || user.length() <= 0) {
            return;
        }
        // inspect 'adduser' type
        long shadowEditTimeout = 60000;
        boolean noPwd = false;
        boolean isTinylogin = false;
        String adduserBinary = null;
        String pwdlessOpt = "";
        // `ls -l` on the adduser path shows whether it is a symlink. The text after "->" names the
        // target, and without an arrow the text from "adduser" onward is used.
        if (!csSession.sendCommand("ls -l $(which adduser)", 4000)) {
            throw new IOException("Failed to determine adduser linkage." + csSession.getConsoleOutput());
        }
        String output = csSession.getConsoleOutput().trim();
        int i = output.indexOf("->");
        if (i == -1) {
            adduserBinary = output.substring(output.indexOf("adduser"));
        }
        else {
            adduserBinary = output.substring(i + "->".length());
        }
        adduserBinary = adduserBinary.trim();
        // Only the bare names adduser, busybox and tinylogin are recognised. A link target given
        // as a path, such as /bin/busybox, matches none of them and leaves no password-less
        // option.
        if (adduserBinary.equals("adduser")) {
            pwdlessOpt = "--disabled-password";
        }
        else if (adduserBinary.equals("busybox")) {
            pwdlessOpt = "-D";
        }
        else if (adduserBinary.equals("tinylogin")) {
            isTinylogin = true;
        }
        // Add user. Will fail if user already exists (and that is ok)
        if (pwd == null) {
            noPwd = true;
            if (isTinylogin) {
                pwd = "foobar"; // need something
            }
        }
        // Example with home /h, shell /bin/false and password p: `<sudo>adduser -h /h -s
        // /bin/false  -P 'p' 'u' 2>&1`. The result is not checked, because an existing user makes
        // adduser fail.
        csSession.sendCommand(sudo + "adduser " + (home == null ? " " : ("-h " + home + " "))
                + (shell == null ? "" : ("-s " + shell + " ")) + (noPwd ? pwdlessOpt + " " : " -P " + shellQuote(pwd) + " ") + shellQuote(user) + " 2>&1", 50000);

        output = csSession.getConsoleOutput();
        // The sed rewrites only the password field of the user's shadow line, e.g. `bob:xyz:100:0`
        // becomes `bob:!:100:0`. The output goes to a temp file, which is then copied over
        // /etc/shadow and removed.
        if (noPwd && isTinylogin) {
            // Remove password to require 'login' rather than 'checkpasswd'
            String tmp = "/etc/shadow.tmp";
            if (!csSession.sendCommand(sudo + "sed " + shellQuote("/^" + user + "/s/" + user + ":[^:]*:\\(.*\\)/" + user + ":!:\\1/") + " </etc/shadow >" + tmp + "; " + sudo + " cp " + tmp
                    + " /etc/shadow; " + sudo + " rm -f " + tmp, shadowEditTimeout)) {
                throw new IOException("Failed to modify /etc/shadow for password-less user " + user + "." + csSession.getConsoleOutput());
            }
        }
    }

    public void addOtpUser(String opiepasswd_path, String user, String pwd) throws IOException, TimeoutException {
        if (user == null || user.trim().equals("")) {
            throw new IOException("OTP user name is null.");
        }
        if (pwd == null || pwd.trim().equals("")) {
            throw new IOException("OTP passphrase is null.");
        }

        // The first attempt runs opiepasswd with `-c` (console mode). If it refuses because the
        // session is not a secure terminal, the method restarts it without `-c` and answers its
        // challenge itself.
        csSession.consoleInteractionStartCommand(sudo + " " + opiepasswd_path + " -c " + shellQuote(user) + " 2>&1");
        // Each wait polls for about two seconds. A miss returns false rather than throwing.
        if (csSession.waitForConsoleOutput("Sorry, but you don't seem to be on the console or a secure terminal.", 2)) {
            // opiepassword called in remote mode
            csSession.consoleInteractionStartCommand(sudo + " " + opiepasswd_path + " " + shellQuote(user) + " 2>&1");
            if (!csSession.waitForConsoleOutput("New secret pass phrase:", 2)) {
                throw new IOException("opiepassword failed in console and remote mode.");
            }
            if (!csSession.waitForConsoleOutput("Response:", 2)) {
                throw new IOException("No response from opiepassword in remote mode.");
            }

            String msg = csSession.getLastConsoleOutput();
            // Parses the challenge between "otp-md" and "Response". Example: "otp-md5 499 ab1234"
            // gives hash type otp-md5, sequence 499 and seed ab1234, and any extra tokens are
            // ignored.
            String challenge = msg.substring(msg.indexOf("otp-md"), msg.indexOf("Response"));
            StringTokenizer chalTok = new StringTokenizer(challenge);
            String mdtype = chalTok.nextToken();
            String seq_no = chalTok.nextToken();
            String seed = chalTok.nextToken();
            // The OTP helper gets 5 when the challenge names otp-md5 and 4 for anything else. Its
            // calculated response is then sent as the one-time password.
            int hash = mdtype.equals("otp-md5") ? 5 : 4;
            OTP otp = new OTP(Integer.parseInt(seq_no), seed, pwd, hash);
            otp.calc();
            csSession.sendString(otp.toString() + "\n");
            if (!csSession.waitForConsoleOutput("OTP key is", 2)) {
                throw new IOException("No final output from opiepassword in remote mode.");
            }
            return;
        }

        // In console mode opiepasswd asks for the passphrase twice, and each prompt must appear
        // within the two-second wait before the next line is sent.
        if (!csSession.waitForConsoleOutput("Enter new secret pass phrase:", 2)) {
            throw new IOException("opiepasswd failed in console mode." + csSession.getLastConsoleOutput());
        }
        csSession.sendString(pwd + "\n");
        if (!csSession.waitForConsoleOutput("Again new secret pass phrase:", 2)) {
            throw new IOException("No opiepasswd response in console mode after passphrase. ");
        }
        csSession.sendString(pwd + "\n");
        if (!csSession.waitForConsoleOutput("OTP key is", 2)) {
            throw new IOException("No final output from opiepasswd in console mode.");
        }
    } // end addOtpUser

    /**
     * Replaces the DIALOUT_REMOTENUMBER value in isdn.opts and uploads the file straight back
     * without a temp copy. An empty number is rejected before anything is downloaded.
     */
    public void updateISDNdialBackNumber(String dialBackNumber) throws IOException, FileNotFoundException, UploadException, TimeoutException {
        if (dialBackNumber == null || dialBackNumber.equals("")) {
            throw new UploadException("Missing or empty ISDN Dialback number.");
        }
        InputStream file = csSession.downloadFileFromAppliance(CS_ISDN_OPTS_FILE, 10000L);
        BufferedReader br = new BufferedReader(new InputStreamReader(file));

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));

        String isdnLine;
        boolean modified = false;

        while ((isdnLine = br.readLine()) != null) {
            // The substring test only filters lines cheaply. replaceParamValue still needs the
            // name at the start of the line, so a commented `#DIALOUT_REMOTENUMBER=` line passes
            // this test but stays unchanged.
            if (isdnLine.indexOf("DIALOUT_REMOTENUMBER") >= 0) // do not parse the whole line for performance reasons
            {
                try {
                    isdnLine = replaceParamValue(isdnLine, "DIALOUT_REMOTENUMBER", dialBackNumber);
                }
                catch (ModifiedException me) {
                    isdnLine = me.getMessage();
                    modified = true;
                }
            }
            bw.write(isdnLine, 0, isdnLine.length());
            bw.write("\n");
        }
        br.close();
        bw.flush();
        bw.close();

        // If no line was rewritten, nothing is uploaded and the remote file stays as it was.
        if (!modified) {
            throw new UploadException("Error updating DIALOUT_REMOTENUMBER in " + CS_ISDN_OPTS_FILE + ". Parameter not found.");
        }

        boolean ret = csSession.uploadFileToAppliance(CS_ISDN_OPTS_FILE, outputStream, ModemConstants.FILE_UPLOAD_TIME_OUT);
        if (!ret) {
            throw new UploadException("Error uploading " + CS_ISDN_OPTS_FILE);
        }

    }
    
    /**
     * Updates the /etc/pcmcia/isdn.opts file
     */
    public void configureISDN() throws IOException, FileNotFoundException, UploadException, TimeoutException {

        // Only ISDN dial types are handled. fixISDNScript runs first because the values written
        // below can be space-separated lists, and it changes the ISDN script to add each listed
        // number in a loop.
        if (!"isdn".equals(cs.getDialType())) {
            return;
        }
        // merge "apm" config with config in CS

        fixISDNScript();
        InputStream file = csSession.downloadFileFromAppliance(CS_ISDN_OPTS_FILE, 10000L);
        BufferedReader br = new BufferedReader(new InputStreamReader(file));

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));

        boolean dialBackEnabled = "Enable".equals(cs.getDialBackMode());
        
        // Commas separate numbers and spaces inside a number are removed. Example: "123, 45 6"
        // becomes "123 456 ", with the trailing space kept.
        String apmMsnPool = cs.getIsdnSecureNumbers();
        if(apmMsnPool!=null){
        	String [] numbers = apmMsnPool.split(",");
        	StringBuilder sb = new StringBuilder();
        	for(int i=0; i < numbers.length; i++){
        		sb.append(numbers[i].replaceAll(" ", "")).append(" ");
        	}
        	apmMsnPool = sb.toString();
        }
        
        
        // Secure mode without dial-back needs at least one MSN, since that list becomes
        // DIALIN_REMOTENUMBER.
        if (!dialBackEnabled && cs.isIsdnSecureMode() && (apmMsnPool==null || apmMsnPool.trim().equals(""))) {        	
            throw new UploadException("no MSN numbers specified");
        }

        // Commas between callback numbers become spaces, e.g. "111,222" becomes "111 222".
        String apmCallbackMsns = cs.getIsdnDialBackPhoneNumber();

        // format string into ISDN specific format (replace commas between multiple phone numbers with spaces)
        if (apmCallbackMsns != null)
            apmCallbackMsns = apmCallbackMsns.trim().replace(',', ' ');

        // With dial-back enabled and no explicit callback numbers, the pool is used instead, so
        // the pool may only be empty if callback numbers are given.
        if ((dialBackEnabled && (apmCallbackMsns == null || apmCallbackMsns.equals("")))) {
            if (apmMsnPool == null || apmMsnPool.trim().equals("")) {
                throw new UploadException("no MSN numbers specified");
            }
            // If apmCallbackMsns doesn't have value, then we'll take them from the pool (apmMsnPool)
            apmCallbackMsns = apmMsnPool;
        }

        // CBDELAY is written as 4 in dial-back mode and as 2 when dial-back is off.
        String apmCallbackDelay = "4";
        if (apmCallbackDelay != null) {
            apmCallbackDelay = apmCallbackDelay.trim();
        }

        if (apmCallbackDelay == null || apmCallbackDelay.length() == 0) {
            apmCallbackDelay = "4";
        }

        // An empty prefix is turned into null, which makes prefixPhoneNumbers leave the numbers
        // untouched.
        String dialBackPrefix = (cs.getDialBackPrefix() != null && cs.getDialBackPrefix().length() > 0) ? cs.getDialBackPrefix() : null;

        // The pool becomes DIALIN_REMOTENUMBER, the numbers allowed to dial in when secure mode is
        // on.
        String acsDialinMsns = apmMsnPool;

        // For dialback, prefix the dial-back numbers or fall back to the caller
        if (dialBackEnabled) {
            // Example: callback "111 222" with prefix "0" becomes "0111 0222".
            if (apmCallbackMsns != null && apmCallbackMsns.length() > 0) {
                apmCallbackMsns = prefixPhoneNumbers(apmCallbackMsns, dialBackPrefix);
            }
            else {
                // without apm, we establish dial-back with whomever connects to us first
                apmCallbackMsns = "caller";
            }
        }

        // An auth type other than pap or chap aborts the upload, even when the modem is disabled.
        String ppp_auth = null;
        if ("pap".equals(cs.getPppAuth()))
            ppp_auth = "+pap";
        else if ("chap".equals(cs.getPppAuth()))
            ppp_auth = "+chap";
        else {
            throw new UploadException("Unknown PPP Auth method " + cs.getPppAuth() + ".");
        }

        String isdnLine;

        // One instance is reused as a jump to the line-writing step. A line rewritten for one
        // parameter is therefore not checked for the others, nor for the ipppd_options rule.
        FoundItException fie;
        fie = new FoundItException();

        // until proven otherwise, status is that we did nothing
        boolean LOCALNUMBER = false;
        // Each flag records that its parameter was found and rewritten at least once. The checks
        // after the loop turn missing ones into an error.
        boolean DIALIN_REMOTENUMBER = false;
        boolean DIALOUT_REMOTENUMBER = false;
        boolean DIALIN = false;
        boolean DIALIN_AUTHENTICATION = false;
        boolean SECURE = false;
        boolean LOCALIP = false;
        boolean REMOTEIP = false;
        boolean NETMASK = false;
        boolean CALLBACK = false;
        boolean CBDELAY = false;
        boolean USERNAME = false;
        // Check if DIALBACK is enabled for the device. When enabled, set pppLocalIP/pppDeviceIP, before writing these settings to isdn.opts file
        if ("Enable".equals(cs.getDialBackMode())) {
            cs.setPppLocalIP("0.0.0.0");
            cs.setPppDeviceIP("0.0.0.0");
        }
        // determine if AutoIPs were requested (all zeros)
        boolean isAutoips = ("0.0.0.0".equals(cs.getPppDeviceIP()) || cs.getPppDeviceIP() == null)
                && ("0.0.0.0".equals(cs.getPppLocalIP()) || cs.getPppLocalIP() == null);
        if (cs.getPppDeviceIP() == null)
            cs.setPppDeviceIP( "0.0.0.0");
        if (cs.getPppLocalIP() == null)
            cs.setPppLocalIP("0.0.0.0");

        // When disabled, DIALIN_AUTHENTICATION and DIALIN_REMOTENUMBER are written empty and the
        // non-dial-back branch clears the callback settings.
        boolean disabled = cs.getModemMode().equals("disabled");
        boolean fixedAutoPPPLine = false;
        while ((isdnLine = br.readLine()) != null) {
            try {
                try {
                    // LOCALIP receives the device IP and REMOTEIP receives the local IP from the
                    // configuration.
                    isdnLine = replaceParamValue(isdnLine, "LOCALIP", cs.getPppDeviceIP());
                }
                catch (ModifiedException me) {
                    isdnLine = me.getMessage();
                    LOCALIP = true;
                    throw fie;
                }
                try {
                    isdnLine = replaceParamValue(isdnLine, "REMOTEIP", cs.getPppLocalIP());
                }
                catch (ModifiedException me) {
                    isdnLine = me.getMessage();
                    REMOTEIP = true;
                    throw fie;
                }
                try {
                    // netmask is always 255.255.255.255 for ISDN
                    isdnLine = replaceParamValue(isdnLine, "NETMASK", "255.255.255.255");
                }
                catch (ModifiedException me) {
                    isdnLine = me.getMessage();
                    NETMASK = true;
                    throw fie;
                }
                try {
                    isdnLine = replaceParamValue(isdnLine, "LOCALNUMBER", cs.getPppPhone());
                }
                catch (ModifiedException me) {
                    isdnLine = me.getMessage();
                    LOCALNUMBER = true;
                    throw fie;
                }
                try {
                    // Example: chap mode writes `DIALIN_AUTHENTICATION="+chap"`, and a disabled
                    // modem writes `DIALIN_AUTHENTICATION=""`.
                    isdnLine = replaceParamValue(isdnLine, "DIALIN_AUTHENTICATION", disabled ? "" : ppp_auth);
                }
                catch (ModifiedException me) {
                    isdnLine = me.getMessage();
                    DIALIN_AUTHENTICATION = true;
                    throw fie;
                }
                try {
                    // DIALIN_REMOTENUMBER is only touched, and only required, in secure mode.
                    // Otherwise the existing value stays.
                    if (cs.isIsdnSecureMode())
                        isdnLine = replaceParamValue(isdnLine, "DIALIN_REMOTENUMBER", disabled ? "" : acsDialinMsns);
                }
                catch (ModifiedException me) {
                    isdnLine = me.getMessage();
                    DIALIN_REMOTENUMBER = true;
                    throw fie;
                }

                try {
                    isdnLine = replaceParamValue(isdnLine, "SECURE", cs.isIsdnSecureMode() ? "on" : "off");
                }
                catch (ModifiedException me) {
                    isdnLine = me.getMessage();
                    SECURE = true;
                    throw fie;
                }

                try {
                    // DIALIN is set to yes in every mode, including when the modem is disabled.
                    isdnLine = replaceParamValue(isdnLine, "DIALIN", "yes");
                }
                catch (ModifiedException me) {
                    isdnLine = me.getMessage();
                    DIALIN = true;
                    throw fie;
                }
                // optional dial-back
                if (dialBackEnabled && !disabled) {
                    // In dial-back mode the appliance calls back the configured numbers, with
                    // callback direction "in" and the device name as USERNAME.
                    try {
                        isdnLine = replaceParamValue(isdnLine, "DIALOUT_REMOTENUMBER", apmCallbackMsns);
                    }
                    catch (ModifiedException me) {
                        isdnLine = me.getMessage();
                        DIALOUT_REMOTENUMBER = true;
                        throw fie;
                    }

                    try {
                        isdnLine = replaceParamValue(isdnLine, "CALLBACK", "in");
                    }
                    catch (ModifiedException me) {
                        isdnLine = me.getMessage();
                        CALLBACK = true;
                        throw fie;
                    }

                    try {
                        isdnLine = replaceParamValue(isdnLine, "CBDELAY", apmCallbackDelay);
                    }
                    catch (ModifiedException me) {
                        isdnLine = me.getMessage();
                        CBDELAY = true;
                        throw fie;
                    }

                    try {
                        isdnLine = replaceParamValue(isdnLine, "USERNAME", cs.getCsName());
                    }
                    catch (ModifiedException me) {
                        isdnLine = me.getMessage();
                        USERNAME = true;
                        throw fie;
                    }
                }
                else {
                    // Clear out APM sections entries for non-dialback
                    try {
                        // Without dial-back the outgoing number is cleared, CALLBACK is turned off
                        // and CBDELAY reset to 2.
                        isdnLine = replaceParamValue(isdnLine, "DIALOUT_REMOTENUMBER", "");
                    }
                    catch (ModifiedException me) {
                        isdnLine = me.getMessage();
                        DIALOUT_REMOTENUMBER = true;
                        throw fie;
                    }

                    try {
                        isdnLine = replaceParamValue(isdnLine, "CALLBACK", "off");
                    }
                    catch (ModifiedException me) {
                        isdnLine = me.getMessage();
                        CALLBACK = true;
                        throw fie;
                    }

                    try {
                        isdnLine = replaceParamValue(isdnLine, "CBDELAY", "2");
                    }
                    catch (ModifiedException me) {
                        isdnLine = me.getMessage();
                        CBDELAY = true;
                        throw fie;
                    }
                }

                // ipppd_options, only tell the options we're sure we have.
                // Let the isdn.opts know the ips we have
                if (!fixedAutoPPPLine && isdnLine.startsWith("ipppd_options=\"")) {
                    // Only the first ipppd_options line is replaced. With automatic addressing it
                    // gets `noipdefault`, otherwise the LOCALIP:REMOTEIP pair and the NETMASK
                    // value.
                    if (isAutoips && !disabled) {
                        isdnLine = "ipppd_options=\"noipdefault \"";
                    }
                    else {
                        isdnLine = "ipppd_options=\"$LOCALIP:$REMOTEIP netmask $NETMASK\"";
                    }
                    fixedAutoPPPLine = true;
                }

            }
            catch (FoundItException fe) {
            }
            // Every line is written, changed or not, and a newline is always added, so the result
            // ends with a newline even if the input did not.
            bw.write(isdnLine, 0, isdnLine.length());
            bw.write("\n");
        }

        br.close();
        bw.flush();
        bw.close();

        String _errMsg = null;
        // Each failed check overwrites the message, so only the last missing parameter in check
        // order is reported. For example, with LOCALNUMBER and NETMASK both missing, the error
        // names NETMASK. Nothing is uploaded in that case.
        if (!LOCALNUMBER) {
            _errMsg = "Couldn't set device parameter LOCALNUMBER in " + CS_ISDN_OPTS_FILE + ".";
        }
        
        
        if (cs.isIsdnSecureMode() && !DIALIN_REMOTENUMBER) {
            _errMsg = "Couldn't set device parameter DIALIN_REMOTENUMBER in " + CS_ISDN_OPTS_FILE + ".";
        }
        
        if (!DIALIN) {
            _errMsg = "Couldn't set device parameter DIALIN in " + CS_ISDN_OPTS_FILE + ".";
        }
        if (!DIALIN_AUTHENTICATION) {
            _errMsg = "Couldn't set device parameter DIALIN_AUTHENTICATION in " + CS_ISDN_OPTS_FILE + ".";
        }
        if (!SECURE) {
            _errMsg = "Couldn't set device parameter SECURE in " + CS_ISDN_OPTS_FILE + ".";
        }
        if (!LOCALIP) {
            _errMsg = "Couldn't set device parameter LOCALIP in " + CS_ISDN_OPTS_FILE + ".";
        }
        if (!REMOTEIP) {
            _errMsg = "Couldn't set device parameter REMOTEIP in " + CS_ISDN_OPTS_FILE + ".";
        }
        if (!NETMASK) {
            _errMsg = "Couldn't set device parameter NETMASK in " + CS_ISDN_OPTS_FILE + ".";
        }
        // With dial-back off, only CALLBACK is required among the callback settings, even though
        // DIALOUT_REMOTENUMBER and CBDELAY are also rewritten when present.
        if (dialBackEnabled) {
            if (!DIALOUT_REMOTENUMBER) {
                _errMsg = "Couldn't set device parameter DIALOUT_REMOTENUMBER in " + CS_ISDN_OPTS_FILE + ".";
            }
            if (!CALLBACK) {
                _errMsg = "Couldn't set device parameter CALLBACK in " + CS_ISDN_OPTS_FILE + ".";
            }
            if (!CBDELAY) {
                _errMsg = "Couldn't set device parameter CBDELAY in " + CS_ISDN_OPTS_FILE + ".";
            }
            if (!USERNAME) {
                _errMsg = "Couldn't set device parameter USERNAME in " + CS_ISDN_OPTS_FILE + ".";
            }
        }
        else {
            if (!CALLBACK) {
                _errMsg = "Couldn't set device parameter CALLBACK in " + CS_ISDN_OPTS_FILE + ".";
            }
        }

        if (_errMsg != null)
            throw new UploadException(_errMsg);

        // The file goes straight to its final path, then is added to the save list.
        boolean ret = csSession.uploadFileToAppliance(CS_ISDN_OPTS_FILE, outputStream, ModemConstants.FILE_UPLOAD_TIME_OUT);
        if (!ret)
            throw new UploadException("Error uploading " + CS_ISDN_OPTS_FILE);
        addFileIntoSaveList(CS_ISDN_OPTS_FILE);
    }

    private void fixISDNScript() throws UploadException, IOException, TimeoutException {
        // check if current 'for' loop exists, if it does dont try to fix it.
        if (!csSession.sendCommand(sudo + " grep  \"for num in $DIALOUT_REMOTENUMBER\" " + CS_ISDN_FILE)) {
            // Reached when the grep for the loop line reports no match or fails, in which case the
            // script is downloaded and rewritten.
            InputStream file = csSession.downloadFileFromAppliance(CS_ISDN_FILE, 10000L);
            BufferedReader br = new BufferedReader(new InputStreamReader(file));

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BufferedWriter bw = null;
            bw = new BufferedWriter(new OutputStreamWriter(outputStream));

            String isdnLine;
            boolean isModified = false;

            String commentMarker = "#";
            String initialSpacing = null;

            // `\Q...\E` makes the dollar signs literal. Only leading and trailing whitespace may
            // surround the original single-number addphone command.
            String[] regexPatternList = new String[] { "^\\s*\\Q/sbin/isdnctrl addphone $DEVICE in $DIALIN_REMOTENUMBER\\E\\s*$",
                    "^\\s*\\Q/sbin/isdnctrl addphone $DEVICE out $DIALOUT_REMOTENUMBER\\E\\s*$" };

            // The replacement runs addphone once per space-separated number held in the variable.
            String[] replaceStrList = new String[] { "for num in $DIALIN_REMOTENUMBER; do /sbin/isdnctrl addphone $DEVICE in $num; done",
                    "for num in $DIALOUT_REMOTENUMBER; do /sbin/isdnctrl addphone $DEVICE out $num; done" };

            line: while ((isdnLine = br.readLine()) != null) {

                for (int i = 0; i < regexPatternList.length; i++) {
                    if (isdnLine.matches(regexPatternList[i])) {
                        isModified = true;
                        int j;
                        // Counts the leading spaces and tabs so the inserted lines keep the
                        // original indentation.
                        for (j = 0; j < isdnLine.length()
                                && ((isdnLine.charAt(j) == ' ') || (isdnLine.charAt(j) == '\t')); j++)
                            ;
                        // detect and save initial spacings of current line, to be used to format the following orig line
                        initialSpacing = isdnLine.substring(0, j);
                        // A matching line such as `  /sbin/isdnctrl addphone $DEVICE in
                        // $DIALIN_REMOTENUMBER` becomes four lines at the same indentation:
                        // header, for-loop, tail, then the original prefixed with `# *** orig ***
                        // `.
                        String tmpLine = initialSpacing + apmHeader;
                        bw.write(tmpLine, 0, tmpLine.length());
                        bw.write("\n");
                        tmpLine = initialSpacing + replaceStrList[i];
                        bw.write(tmpLine, 0, tmpLine.length());
                        bw.write("\n");
                        tmpLine = initialSpacing + apmTail;
                        bw.write(tmpLine, 0, tmpLine.length());
                        bw.write("\n");
                        // comment out current line
                        tmpLine =  initialSpacing + commentMarker + " *** orig *** " + isdnLine.substring(j, isdnLine.length());
                        // `continue line` skips the plain copy at the bottom of the loop, so the
                        // original appears only in its commented form.
                        bw.write(tmpLine, 0, tmpLine.length());
                        bw.write("\n");
                        continue line;
                    }
                }

                bw.write(isdnLine, 0, isdnLine.length());
                bw.write("\n");

            }
            // The reader wraps an in-memory byte stream, so a close failure is ignored.
            try {
                br.close();
            }
            catch (IOException ex) {
            }
            ;

            try {
                bw.flush();
                bw.close();
            }
            catch (IOException ex) {
                log.log(Level.SEVERE, "IOException should not happen while writing file content into ByteStream", ex);
                throw ex;
            }

            // Nothing is uploaded or registered unless at least one line matched.
            if (isModified) {
                boolean ret = csSession.uploadFileToAppliance(CS_ISDN_FILE, outputStream, ModemConstants.FILE_UPLOAD_TIME_OUT);
                if (!ret) {
                    throw new UploadException("Error uploading " + CS_ISDN_FILE);
                }
                addFileIntoSaveList(CS_ISDN_FILE);
            }
        }
    }

    /**
     * Both secrets files are rewritten on every call. The one matching the auth type gets a fresh
     * block, and the other only loses its old block. `currenttime` makes the temp file names
     * unique.
     */
    public void updatePPPConfig(long currenttime) throws IOException, UploadException, TimeoutException {
        // update file /etc/ppp/pap-secrets or /etc/ppp/chap-secrets
        updatePapSecrets(currenttime);
        updateChapSecrets(currenttime);

        // update /etc/ppp/options
        updatePPPOptions(currenttime);
        String apmPhoneNum = cs.getAnalogDialBackPhoneNumber();
        updateLoginConfig(currenttime, apmPhoneNum);
        boolean disabled = cs.getModemMode().equals("disabled");
        // The callback config is only created when the modem is enabled, dial-back is on and an
        // analog dial-back number is set.
        if (!disabled && "Enable".equals(cs.getDialBackMode()) && (apmPhoneNum != null && !"".equals(apmPhoneNum))) {
            createCallbackConfiguration(currenttime);
        }
    }

    public void updateModemDialBackNumber(String dialBackNumber) throws UploadException, IOException, TimeoutException {

        // create new /etc/mgetty/login.config
        final String loginConfig = "/etc/mgetty/login.config";

        InputStream file = csSession.downloadFileFromAppliance(loginConfig, 10000L);
        BufferedReader br = new BufferedReader(new InputStreamReader(file));

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));

        String line_login = null;
        final String cbStr = "/sbin/callback -S ";
        int pos;
        boolean modified = false;

        while ((line_login = br.readLine()) != null) {
            // `> 0` requires text before the callback string, so a line that starts with it is
            // left alone. Example: `bob\t-\t-\t/sbin/callback -S 9555` becomes `.../sbin/callback
            // -S ` plus the new number, dropping everything after the string, including any old
            // prefix.
            if (((pos = line_login.indexOf(cbStr)) > 0)) {
                try {
                    line_login = line_login.substring(0, pos) + cbStr + dialBackNumber;
                    modified = true;
                }
                catch (IndexOutOfBoundsException iob) {
                }
            }

            bw.write(line_login);
            bw.write("\n");
        }

        br.close();
        bw.flush();
        bw.close();

        // If no callback line was found, nothing is uploaded.
        if (!modified) {
            throw new UploadException("Error updating dialback number in " + loginConfig + ". callback string not found");
        }

        boolean ret = csSession.uploadFileToAppliance(loginConfig, outputStream, ModemConstants.FILE_UPLOAD_TIME_OUT);
        if (!ret) {
            throw new UploadException("Error uploading " + loginConfig);
        }

    }

    private void updateLoginConfig(long currenttime, String apmPhoneNum) throws UploadException, IOException, TimeoutException {
        boolean secureCallback = "Enable".equals(cs.getDialBackMode());
        boolean disabled = cs.getModemMode().equals("disabled");

        // create new /etc/mgetty/login.config
        final String tmp_login_config = "/tmp/tmp_login_config." + currenttime;

        InputStream file = csSession.downloadFileFromAppliance("/etc/mgetty/login.config", 20000L);
        BufferedReader br = new BufferedReader(new InputStreamReader(file));

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));

        String line_login = null;

        // Copy old settings, dropping the previous apm section, commenting out AutoPPP and login lines and removing callback lines
        boolean isOldSection = false;
        // Drops the previous marker block entirely. Lines outside it are copied, except for the
        // cases below.
        while ((line_login = br.readLine()) != null) {
            if (line_login.indexOf(apmHeader) >= 0) {
                isOldSection = true;
                continue;
            }
            else if (isOldSection && line_login.indexOf(apmTail) >= 0) {
                isOldSection = false;
                continue;
            }
            else if (isOldSection) {
                continue;
            }

            // Existing AutoPPP lines and catch-all `*` lines that end in `login @` or mention
            // opielogin are commented out, each preceded by a notice line.
            if ((line_login.startsWith("/AutoPPP/") || (line_login.startsWith("*") && (line_login.trim().endsWith("login @") || line_login.indexOf("opielogin") >= 0)))) {
                bw.write("###Next line was commented by DsView");
                bw.write("\n");
                bw.write("#");
            }
            else if ((line_login.indexOf("/sbin/callback") != -1) || (line_login.indexOf("!version") != -1) || (line_login.indexOf("/bin/false") != -1)) {
                // Lines mentioning the callback binary, `!version` or /bin/false are replaced by a
                // notice line. The new block below writes its own versions of them.
                bw.write("###callback call removed by dsview.");
                bw.write("\n");
                continue;
            }
            bw.write(line_login);
            bw.write("\n");
        }

        // write line_login indicating apm config starts here
        bw.write(apmHeader, 0, apmHeader.length());
        bw.write("\n");
        // The `!version 2` line and the extra Y/N column in the lines below appear only in secure
        // callback mode.
        if (secureCallback) {
            bw.write("!version 2\n");
        }
        String CS_PPPD_PATH = null;
        // The AutoPPP entry is written only when OTP is off. With OTP on, logins go through
        // opielogin on the catch-all line instead.
        if (!cs.getOtpEnabled()) {
            if (!csSession.sendCommand("PATH=$PATH:/usr/local/sbin which pppd")) {
                throw new UploadException("Failed to find pppd login.config on device " + cs.getCsName() + ".");
            }

            // The `which` output is stripped of newlines and surrounding spaces so it can be
            // embedded in the entry.
            CS_PPPD_PATH = csSession.getConsoleOutput().replaceAll("\n", "").trim();
            if (secureCallback) {
                line_login = "/AutoPPP/\tY\t-\ta_ppp\t" + CS_PPPD_PATH + " auth login debug nobsdcomp nodeflate";
            }
            else {
                line_login = "/AutoPPP/\t-\ta_ppp\t" + CS_PPPD_PATH + " auth login debug nobsdcomp nodeflate";
            }
            bw.write(line_login, 0, line_login.length());
            bw.write("\n");
        }

        // if callback is enabled
        if (!disabled && "Enable".equals(cs.getDialBackMode()) && apmPhoneNum != null) {

            // Example in secure mode: user bob, prefix " 9" and number 5551 give
            // `bob\tN\t-\t-\t/sbin/callback -S 95551`. The prefix is trimmed before being joined
            // to the number.
            if (secureCallback) {
                line_login = cs.getPppUsername() + "\tN" + "\t-\t-\t" + "/sbin/callback -S "
                        + ((cs.getDialBackPrefix() == null) ? "" : cs.getDialBackPrefix().trim()) + apmPhoneNum;
            }
            else if (!disabled) {
                line_login = cs.getPppUsername() + "\t-\t-\t" + "/sbin/callback -S " + ((cs.getDialBackPrefix() == null) ? "" : cs.getDialBackPrefix().trim()) + apmPhoneNum;
            }
            bw.write(line_login, 0, line_login.length());
            bw.write("\n");
        }

        String CS_OPIELOGIN_PATH = null;
        // The final catch-all line is opielogin with OTP on and the modem enabled, /bin/false in
        // secure callback mode, and /bin/login otherwise.
        if (cs.getOtpEnabled() && !disabled) {
            if (!csSession.sendCommand("PATH=$PATH:/usr/local/bin:/usr/local/sbin which opielogin")) {
                throw new UploadException("Failed to find opielogin for login.config on device " + cs.getCsName() + ".");
            }

            CS_OPIELOGIN_PATH = csSession.getConsoleOutput().replaceAll("\n", "").trim();

            line_login = "*\t-\t-\t" + CS_OPIELOGIN_PATH + " @";
        }
        else {
            // if secure callback enabled close the Port for login purpose
            if (secureCallback)
                line_login = "*\t-\t-\t-\t/bin/false";
            else
                line_login = "*\t-\t-\t/bin/login @";
        }
        bw.write(line_login, 0, line_login.length());
        bw.write("\n");

        // write line_login indicating apm config ends here
        bw.write(apmTail, 0, apmTail.length());
        bw.write("\n");

        bw.flush();
        bw.close();

        // The temp file is created with sudo before the upload, and `&&` skips the upload when
        // that fails.
        boolean ret = csSession.sendCommand(sudo + " touch " + tmp_login_config, 5000) && csSession.uploadFileToAppliance(tmp_login_config, outputStream, ModemConstants.FILE_UPLOAD_TIME_OUT);

        if (!ret) {
            throw new UploadException("Error uploading /etc/mgetty/login.config");
        }

        /*
         * Save original file from replacement and copy new file in place
         */
        if (!csSession.sendCommand(sudo + "cp -f /etc/mgetty/login.config /etc/mgetty/login.config.bak", 10000)) {
            throw new UploadException(csSession.getConsoleOutput());
        }

        if (!csSession.sendCommand(sudo + "chmod 0600 " + tmp_login_config, 10000)) {
            throw new UploadException(csSession.getConsoleOutput());
        }

        // The trailing `*` in the rm also removes any other file whose name starts with this temp
        // name.
        if (!csSession.sendCommand(sudo + "cp -f " + tmp_login_config + " /etc/mgetty/login.config && " + sudo + " rm -rf " + " " + tmp_login_config + "*", 10000)) {
            throw new UploadException(csSession.getConsoleOutput());
        }
    }

    private void updatePPPOptions(long currenttime) throws UploadException, IOException, TimeoutException {
        final String tmp_options = "/tmp/tmp_options." + currenttime;

        InputStream file = csSession.downloadFileFromAppliance("/etc/ppp/options", 20000L);
        BufferedReader br = new BufferedReader(new InputStreamReader(file));

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));

        // Copies the existing options without the previous marker block.
        removeOldLines(br, bw);

        boolean disabled = cs.getModemMode().equals("disabled");

        String line_opt = null;
        // With the modem disabled, no block is written, so any earlier block simply disappears
        // from /etc/ppp/options.
        if (!disabled) {
            bw.write(apmHeader, 0, apmHeader.length());
            bw.write("\n");
            // The chosen method is required and the other refused, e.g. pap gives `+pap` and
            // `-chap`. Any other auth value writes neither line.
            if ("pap".equals(cs.getPppAuth())) {
                line_opt = "+pap";
                bw.write(line_opt, 0, line_opt.length());
                bw.write("\n");

                line_opt = "-chap";
                bw.write(line_opt, 0, line_opt.length());
                bw.write("\n");
            }
            else if ("chap".equals(cs.getPppAuth())) {
                line_opt = "+chap";
                bw.write(line_opt, 0, line_opt.length());
                bw.write("\n");

                line_opt = "-pap";
                bw.write(line_opt, 0, line_opt.length());
                bw.write("\n");
            }
            // The `user` line names the device, matching the device-name entry that
            // updateChapSecrets and updatePapSecrets add in dial-back mode.
            if ("Enable".equals(cs.getDialBackMode())) {
                line_opt = "user " + cs.getCsName();
                bw.write(line_opt, 0, line_opt.length());
                bw.write("\n");
            }

            if (!disabled) {
                bw.write("ipcp-accept-local\n");
                bw.write("ipcp-accept-remote\n");
            }

            bw.write(apmTail, 0, apmTail.length());
            bw.write("\n");

        }

        bw.flush();
        bw.close();

        // Uploaded to a temp file, then the live file is backed up to options.bak and replaced.
        boolean ret = csSession.uploadFileToAppliance(tmp_options, outputStream, ModemConstants.FILE_UPLOAD_TIME_OUT);
        if (!ret) {
            throw new UploadException("Error uploading /etc/ppp/options");
        }

        if (!csSession.sendCommand(sudo + "cp -f /etc/ppp/options /etc/ppp/options.bak", 10000)) {
            throw new UploadException(csSession.getConsoleOutput());
        }

        if (!csSession.sendCommand(sudo + "cp -f " + tmp_options + " /etc/ppp/options && " + sudo + " rm -rf " + " " + tmp_options + "*", 10000)) {
            throw new UploadException(csSession.getConsoleOutput());
        }

        // Both per-line options files are deleted first without checking the result. They are only
        // recreated below when the internal modem is used.
        csSession.sendCommand(sudo + " rm -rf /etc/ppp/options.ttyM1 /etc/ppp/options.modem");

        // Port 0 means the internal modem. Any other value removes both files from the save list
        // instead.
        if (cs.getExternalModemPort() == 0) {
            String cmd = "echo \"" + cs.getPppDeviceIP() + ":" + cs.getPppLocalIP() + "\" > /tmp/options.ttyM1 "
                    + "&& sudo cp -f /tmp/options.ttyM1 /etc/ppp/options.ttyM1 && "
                    + "sudo mv /tmp/options.ttyM1 /etc/ppp/options.modem && sudo chmod 0600 /etc/ppp/options.ttyM1 /etc/ppp/options.modem";

            if (!csSession.sendCommand(cmd)) {
                log.log(Level.SEVERE, cmd + ":  cmd failed error=" + csSession.getConsoleOutput());
                throw new UploadException("unable to push the ips to tty option file error =" + csSession.getConsoleOutput());
            }
            addFileIntoSaveList("/etc/ppp/options.ttyM1");
            addFileIntoSaveList("/etc/ppp/options.modem");
        }
        else {
            removeFilefromSaveList("/etc/ppp/options.ttyM1");
            removeFilefromSaveList("/etc/ppp/options.modem");
        }
    }

    private void removeOldLines(BufferedReader br, BufferedWriter bw) throws IOException {
        String line = null;
        // Copy old settings, except the previous apm section
        boolean isOldSection = false;
        while ((line = br.readLine()) != null) {

            // A header starts skipping and the next tail ends it, with both marker lines dropped.
            // A header without a tail drops the rest of the file, and a tail outside a block is
            // copied like any other line.
            if (line.indexOf(apmHeader) >= 0) {
                isOldSection = true;
                continue;
            }
            else if (isOldSection && line.indexOf(apmTail) >= 0) {
                isOldSection = false;
                continue;
            }
            else if (isOldSection) {
                continue;
            }
            bw.write(line);
            bw.write("\n");

        }
    }

    private void updateChapSecrets(long currenttime) throws IOException, UploadException, TimeoutException {
        final String tmp_chap_secrets = "/tmp/tmp_chap-secrets." + currenttime;
        InputStream file = csSession.downloadFileFromAppliance("/etc/ppp/chap-secrets", 20000L);
        BufferedReader br = new BufferedReader(new InputStreamReader(file));

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));

        removeOldLines(br, bw);

        String line_chap = null;

        boolean disabled = cs.getModemMode().equals("disabled");
        // The block is written only for CHAP with the modem enabled. Each entry has the form
        // `"name"\t*\t"secret"\t*`, e.g. user bob and password pw give `"bob"\t*\t"pw"\t*`.
        if ("chap".equals(cs.getPppAuth()) && !disabled) {
            bw.write(apmHeader, 0, apmHeader.length());
            bw.write("\n");

            if ("Enable".equals(cs.getDialBackMode())) {
                // In dial-back mode an extra entry for the device name with the same PPP password
                // comes first.
                line_chap = "\"" + cs.getCsName() + "\"\t*" + "\t\"" + cs.getPppPassword() + "\"\t*";
                bw.write(line_chap, 0, line_chap.length());
                bw.write("\n");
            }

            line_chap = "\"" + cs.getPppUsername() + "\"\t*" + "\t\"" + cs.getPppPassword() + "\"\t*";

            bw.write(line_chap, 0, line_chap.length());
            bw.write("\n");

            bw.write(apmTail, 0, apmTail.length());
            bw.write("\n");
        }

        bw.flush();
        bw.close();

        // Same sequence as the other secrets file: upload to temp, back up the live file, make the
        // temp file 0600, copy it over the live file, remove the temp file.
        boolean ret = csSession.uploadFileToAppliance(tmp_chap_secrets, outputStream, ModemConstants.FILE_UPLOAD_TIME_OUT);
        if (!ret) {
            throw new UploadException("Error uploading /etc/ppp/chap-secrets");
        }

        if (!csSession.sendCommand(sudo + "cp -f /etc/ppp/chap-secrets /etc/ppp/chap-secrets.bak", 10000)) {
            throw new UploadException(csSession.getConsoleOutput());
        }

        if (!csSession.sendCommand(sudo + "chmod 0600 " + tmp_chap_secrets, 10000)) {
            throw new UploadException(csSession.getConsoleOutput());
        }

        if (!csSession.sendCommand(sudo + "cp -f " + tmp_chap_secrets + " /etc/ppp/chap-secrets && " + sudo + " rm -rf " + " " + tmp_chap_secrets + "*", 10000)) {
            throw new UploadException(csSession.getConsoleOutput());
        }
    }

    private void updatePapSecrets(long currenttime) throws IOException, UploadException, TimeoutException {
        final String tmp_pap_secrets = "/tmp/tmp_pap-secrets." + currenttime;

        InputStream file = csSession.downloadFileFromAppliance("/etc/ppp/pap-secrets", 20000L);
        BufferedReader br = new BufferedReader(new InputStreamReader(file));

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));

        removeOldLines(br, bw);

        String line_pap = null;
        boolean disabled = cs.getModemMode().equals("disabled");
        // For PAP the block holds a wildcard entry with an empty secret instead of a per-user
        // password line, plus the device-name entry in dial-back mode.
        if ("pap".equals(cs.getPppAuth()) && !disabled) {
            bw.write(apmHeader, 0, apmHeader.length());
            bw.write("\n");

            if ("Enable".equals(cs.getDialBackMode())) {
                line_pap = "\"" + cs.getCsName() + "\"\t*" + "\t\"" + cs.getPppPassword() + "\"\t*";
                bw.write(line_pap, 0, line_pap.length());
                bw.write("\n");
            }

            line_pap = "*\t*\t\"\"\t*";
            bw.write(line_pap, 0, line_pap.length());
            bw.write("\n");

            bw.write(apmTail, 0, apmTail.length());
            bw.write("\n");
        }

        bw.flush();
        bw.close();

        boolean ret = csSession.uploadFileToAppliance(tmp_pap_secrets, outputStream, ModemConstants.FILE_UPLOAD_TIME_OUT);
        if (!ret) {
            throw new UploadException("Error uploading /etc/ppp/pap-secrets");
        }

        if (!csSession.sendCommand(sudo + "cp -f /etc/ppp/pap-secrets /etc/ppp/pap-secrets.bak", 10000)) {
            throw new UploadException(csSession.getConsoleOutput());
        }

        if (!csSession.sendCommand(sudo + "chmod 0600 " + tmp_pap_secrets, 10000)) {
            throw new UploadException(csSession.getConsoleOutput());
        }

        if (!csSession.sendCommand(sudo + "cp -f " + tmp_pap_secrets + " /etc/ppp/pap-secrets && " + sudo + " rm -rf " + " " + tmp_pap_secrets + "*", 10000)) {
            throw new UploadException(csSession.getConsoleOutput());
        }
    }

    private void createCallbackConfiguration(long currenttime) throws UploadException, IOException, TimeoutException {
        // check if we have a callback.config in CS; if not, create one
        if (!csSession.sendCommand("test -f /etc/mgetty/callback.config", 2000)) {
            // Runs only when `test -f` fails, so an existing callback.config is never overwritten.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));

            String line_callback = null;
            final String tmp_callback_config = "/tmp/tmp_callback_config." + currenttime;

            bw.write(apmHeader, 0, apmHeader.length());
            bw.write("\n");

            // The block sets delay 10, retry-time 30 and max-time 90.
            line_callback = "delay 10";
            bw.write(line_callback, 0, line_callback.length());
            bw.write("\n");

            line_callback = "retry-time 30";
            bw.write(line_callback, 0, line_callback.length());
            bw.write("\n");

            line_callback = "max-time 90";
            bw.write(line_callback, 0, line_callback.length());
            bw.write("\n");

            bw.write(apmTail, 0, apmTail.length());
            bw.write("\n");

            bw.flush();
            bw.close();

            csSession.sendCommand("touch " + tmp_callback_config, 2000);

            // Only this second touch decides whether the upload runs. The file is then made 0600,
            // moved to /etc/mgetty/callback.config and registered.
            boolean ret = csSession.sendCommand("touch " + tmp_callback_config, 2000) && csSession.uploadFileToAppliance(tmp_callback_config, outputStream, ModemConstants.FILE_UPLOAD_TIME_OUT);

            if (!ret) {
                throw new UploadException("Error uploading /etc/mgetty/callback.config");
            }

            if (!csSession.sendCommand(sudo + "chmod 0600 " + tmp_callback_config, 10000)) {
                throw new UploadException(csSession.getConsoleOutput());
            }

            if (!csSession.sendCommand(sudo + "mv " + tmp_callback_config + " /etc/mgetty/callback.config", 10000)) {
                throw new UploadException(csSession.getConsoleOutput());
            }

            addFileIntoSaveList("/etc/mgetty/callback.config");
        }
    }

    /**
     *          Configure CS for OTP (pppd, PAM config, /etc/sudoers, /etc/mgetty/login.config, the OTP login script,
     *          /mnt/opie/etc/opiekeys or /etc/opiekeys).
     */
    public void configureOTP(long currenttime) throws IOException, UploadException, TimeoutException {
        // Configures OTP when it is on now or was on before. It checks tools and storage, works
        // out what changed from the current and previous OTP fields, then calls enableOTP or
        // disableOTP and registers the touched files.
        if (cs.getOtpEnabled() || cs.getPrevOtpEnabled()) {
            if (cs.getOtpEnabled()) {
                // All three tools must be present before anything on the appliance is changed.
                if (!hasOtpInstalled()) {
                    throw new UploadException("No valid OTP environment on " + cs.getCsName() + ".");
                }

                // if OTP enabled create OTP DB if doesn't exist in opiekeys
                if (csSession.sendCommand(
                        "mntpoint=$(egrep MOUNT_POINT /etc/otp.conf | cut -d = -f 2); " + "test -e ${mntpoint}/etc/opiekeys", 3000) == false) {

                    // The key database is created only when opiekeys is missing under the
                    // MOUNT_POINT from /etc/otp.conf. The creation tool is interactive and gets
                    // "local" and then "yes", each after its `] :` prompt, with up to 90 seconds
                    // per prompt.
                    csSession.consoleInteractionStartCommand(sudo + " /bin/do_create_otpdb 2>&1");
                    if (!csSession.waitForConsoleOutput("] :", 90))
                        throw new UploadException("Creation of OTP database failed.");

                    // "Select a store for newly created otp databases"
                    csSession.getLastConsoleOutput();
                    csSession.sendString("local\n");
                    if (!csSession.waitForConsoleOutput("] :", 90))
                        throw new UploadException("Setting OTP database to local failed.");

                    csSession.sendString("yes\n");
                    if (!csSession.waitForConsoleOutput("opiekeys", 90))
                        throw new UploadException("Enabling OTP database failed.");
                }
            }

            // Check CS for presence of compact flash
            int rc = 0;
            String CS_OPIEKEYS_FILE = null;

            // -1 means no response at all. Exit 0 means the OTP flash card is mounted with an etc
            // directory, so the keys live there, and any other exit uses /etc/opiekeys.
            if ((rc = csSession.waitForCommand("mount|grep -q /mnt/opie && test -d /mnt/opie/etc", 30000)) == -1) {
                throw new UploadException("Failed to check for OTP prepared compact flash on device " + cs.getCsName() + ".");
            }

            if (rc == 0)
                CS_OPIEKEYS_FILE = "/mnt/opie/etc/opiekeys";
            else
                CS_OPIEKEYS_FILE = "/etc/opiekeys";

            String CS_PAM_CONF = null;
            String CS_PPPD_PATH = null;
            String CS_OPIEPASSWD_PATH = null;
            // The script path is the subclass directory plus file name joined without a separator,
            // so getOTPFileDir must end with one.
            String CS_SH_PPPD = getOTPFileDir() + getOTPFileName();
            
            final String CS_SH_PPPD_DIRECTORY = getOTPFileDir();
            // One temp path is reused by the filtering steps. Each step copies it over its target
            // and removes it before the next one writes to it again.
            String tmp = "/tmp/tmp." + currenttime;

            String otpPwd = null;
            String prevOtpPwd = null;

            if (cs.getOtpEnabled() == true && cs.getOtpPwd() != null) {
                otpPwd = cs.getOtpPwd();
            }

            if (cs.getPrevOtpEnabled() == true && cs.getPrevOtpPwd() != null) {
                prevOtpPwd = cs.getPrevOtpPwd();
            }

            // Example states: previously off, now on with no previous user gives isNewDevice and
            // otpSwitchedOn. On before and after gives otpEdited, which becomes otpUserChanged if
            // the user was renamed, or otpPwdChanged for the same user with a new passphrase.
            boolean otpUserChanged = false;
            boolean otpPwdChanged = false;
            boolean isNewDevice = (cs.getOtpEnabled() && !cs.getPrevOtpEnabled() && (cs.getPrevOtpUser() == null || cs.getPrevOtpUser().equals(""))) ? true : false;
            boolean otpSwitchedOn = (!cs.getPrevOtpEnabled() && cs.getOtpEnabled()) ? true : false;
            boolean otpSwitchedOff = (cs.getPrevOtpEnabled() && !cs.getOtpEnabled()) ? true : false;
            boolean otpEdited = (!isNewDevice && cs.getOtpEnabled() && cs.getPrevOtpEnabled()) ? true : false;
            boolean hasPrevOtpUser = (cs.getPrevOtpUser() != null && !cs.getPrevOtpUser().equals("")) ? true : false;
            boolean hasPrevOtpPwd = (cs.getPrevOtpPwd() != null && !cs.getPrevOtpPwd().equals("")) ? true : false;

            // Check for presence of new OTP user
            if (otpEdited == true) {
                if (hasPrevOtpUser && !cs.getOtpUser().equals(cs.getPrevOtpUser())) {
                    otpUserChanged = true;
                }
                else if (hasPrevOtpUser && hasPrevOtpPwd && cs.getOtpUser().equals(cs.getPrevOtpUser()) && !otpPwd.equals(prevOtpPwd)) {
                    otpPwdChanged = true;
                }
            }
            boolean pppConfChanged = false;
            // With OTP on, the pppd and opiepasswd paths are looked up because both go into the
            // login script and the sudoers entry.
            if (cs.getOtpEnabled()) {
                // Check CS for pppd
                if (!csSession.sendCommand("PATH=$PATH:/usr/local/bin:/usr/local/sbin which pppd")) {
                    throw new UploadException("Failed to find pppd on device " + cs.getCsName() + ".");
                }
                CS_PPPD_PATH = csSession.getConsoleOutput().replaceAll("\n", "").trim();
                // Check CS for opiepasswd
                if (!csSession.sendCommand("PATH=$PATH:/usr/local/bin:/usr/local/sbin which opiepasswd")) {
                    throw new UploadException("Failed to find opiepasswd on device " + cs.getCsName() + ".");
                }
                CS_OPIEPASSWD_PATH = csSession.getConsoleOutput().replaceAll("\n", "").trim();
                // Check CS for the OTP login script. If it exists, remove it as a new one is uploaded.
                boolean otp_login_script_exists = false;
                // `test -s` succeeds only for an existing, non-empty file. If the script is
                // absent, its directory is created with `mkdir -p`, and only a missing response
                // counts as failure.
                if ((rc = csSession.waitForCommand("test  -s " + CS_SH_PPPD, 3000)) == -1) {
                    throw new UploadException("Failed to check for " + CS_SH_PPPD + " on device " + cs.getCsName() + ".");
                }
                if (rc == 0) {
                    otp_login_script_exists = true;
                }
                else {
                    otp_login_script_exists = false;
                    // check if directory exists.
                    if ((rc = csSession.waitForCommand("test  -s " + CS_SH_PPPD_DIRECTORY, 3000)) == -1) {
                        throw new UploadException("Failed to check for " + CS_SH_PPPD_DIRECTORY + " directory on device " + cs.getCsName() + ".");
                    }
                    if (rc != 0) { // doesn't exists then create.
                        if ((rc = csSession.waitForCommand("mkdir -p " + CS_SH_PPPD_DIRECTORY, 3000)) == -1) {
                            throw new UploadException("Failed to create " + CS_SH_PPPD_DIRECTORY + " directory on device " + cs.getCsName() + ".");
                        }
                    }
                }

                // An existing script is removed, then prepareLoginScript uploads a new one. The
                // script must exist before enableOTP creates the OTP account with it as shell.
                if (otp_login_script_exists == true) {
                    if ((rc = csSession.waitForCommand("rm -rf " + CS_SH_PPPD, 3000)) == -1) {
                        throw new UploadException("Failed to remove " + CS_SH_PPPD + " on device " + cs.getCsName() + ".");
                    }
                }
                // Upload the new login script.
                prepareLoginScript(CS_OPIEPASSWD_PATH, CS_SH_PPPD, CS_PPPD_PATH, currenttime);
            }

            // /etc/pam.d/ppp is used when it exists, otherwise /etc/pam.conf. The choice only
            // matters for the save list below.
            if ((rc = csSession.waitForCommand("test -f /etc/pam.d/ppp", 30000)) == -1) {
                throw new UploadException("Failed to check for ppp PAM config on device " + cs.getCsName() + ".");
            }
            if (rc == 0)
                CS_PAM_CONF = "/etc/pam.d/ppp";
            else
                CS_PAM_CONF = "/etc/pam.conf";

            String oldPamConfName = "tmp_ppp_pam_conf_old";
            String newPamConfName = "tmp_ppp_pam_conf_new";
            String CS_PAM_COMMENT = "# *** orig *** ";

            // A pending refresh forces the enable path even when nothing changed. When OTP stays
            // on and nothing changed, neither branch runs.
            if (isNewDevice || otpSwitchedOn || otpUserChanged || otpPwdChanged || cs.getOtpPendingRefresh()) {
                enableOTP(CS_OPIEPASSWD_PATH, tmp, isNewDevice, CS_PAM_COMMENT, CS_SH_PPPD, CS_PAM_CONF, newPamConfName, otpUserChanged, CS_OPIEKEYS_FILE, otpSwitchedOn,
                        otpPwdChanged, hasPrevOtpUser, otpPwd, oldPamConfName, CS_PPPD_PATH);
            }
            else if (otpSwitchedOff) {
                disableOTP(newPamConfName, CS_OPIEKEYS_FILE, oldPamConfName, CS_PAM_CONF, tmp, CS_PAM_COMMENT);
            }

            // Tag files as dirty if otp is enabled or switched on
            if (isNewDevice || otpSwitchedOn) {
                // The keys file is registered only when it lives in /etc. Otherwise an empty path
                // is passed, and its egrep pattern `$` matches any line, so nothing is appended as
                // long as the list has a line.
                String opiekeys = "";
                if ("/etc/opiekeys".equals(CS_OPIEKEYS_FILE))
                    opiekeys = "/etc/opiekeys";

                addFileIntoSaveList(CS_PAM_CONF);
                addFileIntoSaveList("/etc/sudoers");
                addFileIntoSaveList("/etc/mgetty/login.config");
                addFileIntoSaveList(CS_SH_PPPD);
                addFileIntoSaveList(opiekeys);
            }

        }
    }

    /**
     * Creates or renames the OTP account, grants it sudo for pppd and opiepasswd, clears its old
     * key entries and registers fresh keys with opiepasswd.
     */
    private void enableOTP(String CS_OPIEPASSWD_PATH, String tmp, boolean isNewDevice, String CS_PAM_COMMENT, String CS_SH_PPPD, String CS_PAM_CONF, String newPamConfName,
            boolean otpUserChanged, String CS_OPIEKEYS_FILE, boolean otpSwitchedOn, boolean otpPwdChanged, boolean hasPrevOtpUser, String otpPwd, String oldPamConfName,
            String CS_PPPD_PATH) throws UploadException, IOException, TimeoutException {
        // Add OTP user to system if necessary
        if (isNewDevice || otpSwitchedOn || otpUserChanged) // add otp user to system if a diff user name specified
        {
            // If new otp user, remove the previous system user
            if (!isNewDevice && (otpUserChanged || (otpSwitchedOn && hasPrevOtpUser)) && !cs.getPrevOtpUser().equals(cs.getAdminUserName())
                    && !cs.getPrevOtpUser().equals("root")) {
                // The previous OTP account is deleted unless it is the admin account or root. The
                // exit code is ignored.
                csSession.waitForCommand(sudo + "deluser " + shellQuote(cs.getPrevOtpUser()), 30000); // may not return the expected exit code
            }

            // If new otp user name specified, add it
            if (!cs.getOtpUser().equals(cs.getAdminUserName()) && !cs.getOtpUser().equals("root") && !cs.getOtpUser().equals("admin")) {
                try {
                    // The account gets no password and the OTP login script as its shell, so
                    // logging in runs that script.
                    addRemoveSystemUserRemote(cs.getOtpUser(), null, CS_SH_PPPD, "/tmp/dsviewppp_otpUser", "add", cs.getPrevOtpUser());
                }
                catch (IOException e) {
                    throw new UploadException("Failed to add system user " + cs.getOtpUser() + " on device " + cs.getCsName() + ". " + e);
                }
            }
            // The login script calls sudo for pppd and opiepasswd, so the account needs a
            // passwordless sudoers entry for both.
            updateSudoers(otpUserChanged, hasPrevOtpUser, tmp, otpSwitchedOn, isNewDevice, CS_PPPD_PATH, CS_OPIEPASSWD_PATH);
        }

        // If opiekeys not present for some reason, create it
        if (csSession.waitForCommand(sudo + " touch " + CS_OPIEKEYS_FILE, 30000) != 0) {
            throw new UploadException("Failed to touch opiekeys database on device " + cs.getCsName() + ".");
        }

        // Delete previous otp user; Note that new user has to be deleted to avoid getting multiple entries
        if (!isNewDevice && (otpUserChanged || (otpSwitchedOn && hasPrevOtpUser))) // delete previous otp user if a diff user name specified or.. if new name and prev name empty
        {
            // After opiekeys is touched so that it exists, lines starting with the old or new user
            // name are filtered out into the temp file. Only a missing response is an error,
            // because grep exits 1 when no lines remain, which is a valid empty result.
            if (csSession.waitForCommand(sudo + "egrep -v " + shellQuote("^" + cs.getPrevOtpUser() + "|^" + cs.getOtpUser()) + " " + CS_OPIEKEYS_FILE + " > " + tmp, 30000) < 0)
                throw new UploadException("Failed to delete OTP users " + cs.getPrevOtpUser() + ", " + cs.getOtpUser() + " in opiekeys database on device " + cs.getCsName() + ".");
        }
        else {
            // When no rename happened, only the current user's lines are filtered out. This avoids
            // a duplicate entry when opiepasswd adds the user again.
            if (csSession.waitForCommand(sudo + "grep -v " + shellQuote("^" + cs.getOtpUser()) + " " + CS_OPIEKEYS_FILE + " > " + tmp, 30000) < 0)
                throw new UploadException("Failed to delete OTP user " + cs.getOtpUser() + " in opiekeys database on device " + cs.getCsName() + ".");
        }

        // Activate updated opiekeys file
        if (csSession.waitForCommand(sudo + "cp -f " + tmp + " " + CS_OPIEKEYS_FILE + "; " + sudo + " rm -f " + tmp, 30000) != 0) {
            // The filtered copy replaces the keys file and the temp file is removed.
            throw new UploadException("Failed to move updated file " + CS_OPIEKEYS_FILE + " for OTP in place on device " + cs.getCsName() + ".");
        }

        // Add OTP user to opiekeys database
        try {
            // Registers the user with the plain passphrase through addOtpUser's console or
            // challenge dialog.
            addOtpUser(CS_OPIEPASSWD_PATH, cs.getOtpUser(), otpPwd);
        }
        catch (IOException e) {
            throw new UploadException("Failed to add OTP user " + cs.getOtpUser() + " to opiekeys database on device " + cs.getCsName() + ". " + e.toString());
        }
    }

    private void updateSudoers(boolean otpUserChanged, boolean hasPrevOtpUser, String tmp, boolean otpSwitchedOn, boolean isNewDevice, String CS_PPPD_PATH,
            String CS_OPIEPASSWD_PATH) throws UploadException, IOException {
        // Check if /etc/sudoers file exists, create it otherwise
        int rc;
        try {
            // `test -f` gives 0 when sudoers exists and 1 when it is missing, in which case an
            // empty file with mode 0440 is created. -1 means no response.
            if ((rc = csSession.waitForCommand("test  -f /etc/sudoers", 30000)) == -1)
                throw new UploadException("Failed to check for OTP if /etc/sudoers exists on device " + cs.getCsName() + ".");
            if (rc == 1) {
                if (csSession.waitForCommand(sudo + "touch /etc/sudoers;" + sudo + " chmod 0440 /etc/sudoers", 30000) != 0)
                    throw new UploadException("Failed to create /etc/sudoers for OTP on device " + cs.getCsName() + ".");
            }
        }
        catch (IOException e) {
            log.log(Level.SEVERE, "error updating sudoers", e);
            throw new UploadException("Failed to check for OTP if /etc/sudoers exists on device " + cs.getCsName() + ". " + e.toString());
        }

        // File /etc/sudoers exists on CS
        if (rc == 0) {
            // Delete previous otp user from sudoers entries; Note that new user has to be deleted to avoid getting multiple entries
            if (!isNewDevice && (otpUserChanged || (otpSwitchedOn && hasPrevOtpUser))) // delete previous otp user if a diff user name specified or.. if new name and prev name
            // empty
            {
                // The filtering runs only when the file already existed. It removes lines that
                // start with the old or new name and mention pppd.
                if (csSession.waitForCommand(sudo + "egrep -v " + shellQuote("(^" + cs.getPrevOtpUser() + "|^" + cs.getOtpUser() + ").*pppd") + " /etc/sudoers >" + tmp, 30000) < 0)
                    throw new UploadException("Failed to remove OTP users " + cs.getPrevOtpUser() + ", " + cs.getOtpUser() + " from /etc/sudoers on device " + cs.getCsName()
                            + ".");
            }
            else {
                if (csSession.waitForCommand(sudo + "grep -v " + shellQuote("^" + cs.getOtpUser() + ".*pppd") + " /etc/sudoers >" + tmp, 30000) < 0)
                    throw new UploadException("Failed to remove OTP user " + cs.getOtpUser() + " in /etc/sudoers on device " + cs.getCsName() + ".");
            }

            // Activate updated sudoers file
            if (csSession.waitForCommand(sudo + "cp -f " + tmp + " /etc/sudoers; " + sudo + " rm -f " + tmp, 30000) != 0)
                throw new UploadException("Failed to move updated /etc/sudoers file for OTP in place on device " + cs.getCsName() + ".");
        }

        // Add OTP user entry in /etc/sudoers
        String cmd = "sudo egrep " + shellQuote("^" + cs.getOtpUser() + "$") + " /etc/sudoers || " + "(umask 077; set -C; rm -f " + tmp + " && sudo cat /etc/sudoers > " + tmp + " && "
                + "/bin/echo " + shellQuote(cs.getOtpUser() + " ALL=(ALL) NOPASSWD: " + CS_PPPD_PATH + ", " + CS_OPIEPASSWD_PATH) + " >> " + tmp + " && " + "sudo cp -f "
                + tmp + " /etc/sudoers && " + "rm -f " + tmp + ")";
        // Appends `user ALL=(ALL) NOPASSWD: <pppd>, <opiepasswd>`. umask 077 keeps the temp copy
        // private, and `set -C` makes the redirect fail on an existing file, which is why the temp
        // file is removed first. The egrep guard skips the append only when a line holds exactly
        // the user name.
        if (csSession.waitForCommand(cmd, 30000) != 0) {
            throw new UploadException("Failed to add " + cs.getOtpUser() + " in /etc/sudoers on device " + cs.getCsName() + ".");
        }
    }
        
    // Prepare the script that will be used to invoke pppd and handle the OTP sequence
    private void prepareLoginScript(String CS_OPIEPASSWD_PATH, String CS_SH_PPPD, String CS_PPPD_PATH, long currenttime) throws IOException, UploadException, TimeoutException {
        // Find out path for sudo on CS
        if (!csSession.sendCommand("PATH=$PATH:/usr/local/bin:/usr/local/sbin which sudo")) {
            throw new UploadException("Failed to find sudo on device " + cs.getCsName() + ".");
        }

        // The absolute sudo path goes into the script's final pppd line.
        final String CS_SUDO_PATH = csSession.getConsoleOutput().replaceAll("\n", "").trim();

        // `auth login` is passed to pppd only for pap or chap.
        String pppd_auth = "";
        if ("pap".equals(cs.getPppAuth()) || "chap".equals(cs.getPppAuth()))
            pppd_auth = "auth login ";

        /* Create the login script file on the CS */
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));

        // The generated script finds the key file, reads the user's sequence number, offers a
        // reset when it runs low, and finally starts pppd on /dev/modem through sudo.
        String bw_line = "#!/bin/sh";
        bw.write(bw_line, 0, bw_line.length());
        bw.write("\n");

        bw.write(apmHeader, 0, apmHeader.length());
        bw.write("\n");

        bw_line = "echo 'Start pppd...'";
        bw.write(bw_line, 0, bw_line.length());
        bw.write("\n");

        bw_line = "TTY=/dev/modem";
        bw.write(bw_line, 0, bw_line.length());
        bw.write("\n");

        bw_line = "OTP_SEQ_MIN=20";
        bw.write(bw_line, 0, bw_line.length());
        bw.write("\n");

        // Uses the same mount test as configureOTP, so the script reads the same key file that was
        // updated there.
        bw_line = "if mount|grep -q /mnt/opie && test -d /mnt/opie/etc; then OPIEKEYS=/mnt/opie/etc/opiekeys; else OPIEKEYS=/etc/opiekeys; fi";
        bw.write(bw_line, 0, bw_line.length());
        bw.write("\n");

        // Takes the second field of the user's line in the key file, the remaining sequence
        // number.
        bw_line = "SEQ_NO=$(egrep " + shellQuote("^" + cs.getOtpUser() + " ") + " $OPIEKEYS | awk '{print $2}')";
        bw.write(bw_line, 0, bw_line.length());
        bw.write("\n");

        // OTP_SEQ_MIN-1 is 19, so a sequence of 10 triggers the prompt while 19 does not.
        bw_line = "if [ \"$SEQ_NO\" -lt $((OTP_SEQ_MIN-1)) ]; then";
        bw.write(bw_line, 0, bw_line.length());
        bw.write("\n");

        bw_line = "\tread -p 'Reset OTP sequence (y/n)?' -n 1";
        bw.write(bw_line, 0, bw_line.length());
        bw.write("\n");

        bw_line = "\tif [ \"$REPLY\" = y ]; then";
        bw.write(bw_line, 0, bw_line.length());
        bw.write("\n");

        // The seed is the first two hostname characters plus four digits: printf pads $RANDOM to
        // five digits and cut keeps the last four. Example: host "host" and RANDOM 123 give
        // "00123", then "ho0123".
        bw_line = "\t\tSEED=$(hostname|cut -c1-2)$(printf %05i $RANDOM|cut -c2-5)";
        bw.write(bw_line, 0, bw_line.length());
        bw.write("\n");

        // The reset registers the user again with sequence 499 and the new seed.
        bw_line = "\t\tsudo " + CS_OPIEPASSWD_PATH + " -n 499 -s $SEED " + shellQuote(cs.getOtpUser());
        bw.write(bw_line, 0, bw_line.length());
        bw.write("\n");

        bw_line = "\tfi";
        bw.write(bw_line, 0, bw_line.length());
        bw.write("\n");

        bw_line = "fi";
        bw.write(bw_line, 0, bw_line.length());
        bw.write("\n");

        // pppd, the last command in script
        bw_line = CS_SUDO_PATH + " " + CS_PPPD_PATH + " $TTY " + pppd_auth + "nobsdcomp nodeflate";
        // pppd is the last command, so the connection runs for as long as the login session does.
        bw.write(bw_line, 0, bw_line.length());
        bw.write("\n");

        bw.write(apmTail, 0, apmTail.length());
        bw.write("\n");

        bw.flush();
        bw.close();
                // Uploaded to a temp file, copied over the script path with sudo, then made 755
                // because it serves as a login shell.
                final String tmp_sh_pppd_script =  "/tmp/tmp_sh_pppd_script." + currenttime;

        boolean ret = csSession.uploadFileToAppliance(tmp_sh_pppd_script, outputStream, ModemConstants.FILE_UPLOAD_TIME_OUT);
        if (!ret) {
            throw new UploadException("Error uploading " + CS_SH_PPPD);
        }

        if (!csSession.sendCommand(sudo + "cp -f " + tmp_sh_pppd_script + " " + CS_SH_PPPD + " && " + sudo + " rm -rf " + tmp_sh_pppd_script + "*", 10000)) {
            throw new UploadException("Failed ot move new " + CS_SH_PPPD + " in place on device " + cs.getCsName() + ".");
        }

        // Set permissions on CS for the login script
        if (csSession.waitForCommand(sudo + " " + "chmod 755 " + CS_SH_PPPD, 30000) != 0) {
            throw new UploadException("Failed to do chmod " + CS_SH_PPPD + " fdo_create_otpdbor OTP on device " + cs.getCsName() + ".");
        }
    }

    // Helper to get Modem dev line for OTP
    private String findModemDevice() throws IOException, UploadException {
        // Tries several sources in turn, each used only when the previous one yields nothing:
        // mgetty's tty, pppd's tty, the lock file holding pppd's PID, then a pslave.conf port set
        // up for OTP.
        String CS_MODEM_DEVICE;
        // The sed prints only the captured ttyS or ttyM name from matching ps lines and deletes
        // the rest, and tail keeps the last one.
        if (!csSession.sendCommand("ps|sed '/mgetty.*tty[SM]/s/.*mgetty.*\\(tty[SM][0-9]*\\).*/\\1/p;d;'|tail -1")) {
            throw new UploadException("Failed to find modem line for OTP by mgetty on appliance " + cs.getCsName() + ".");
        }
        CS_MODEM_DEVICE = csSession.getConsoleOutput().replaceAll("\n", "").trim();
        if (CS_MODEM_DEVICE == null || CS_MODEM_DEVICE.equals("")) {
            if (!csSession.sendCommand("ps|sed '/pppd.*tty[SM]/s/.*pppd.*\\(tty[SM][0-9]*\\).*/\\1/p;d;'|tail -1")) {
                throw new UploadException("Failed to find modem line for OTP by pppd on device " + cs.getCsName() + ".");
            }
            CS_MODEM_DEVICE = csSession.getConsoleOutput().replaceAll("\n", "").trim();
            if (CS_MODEM_DEVICE == null || CS_MODEM_DEVICE.equals("")) {
                // Takes the first column of the last pppd process line as its PID.
                if (!csSession.sendCommand("ps|grep '[p]ppd'|tail -1|awk '{print $1}'")) {
                    throw new UploadException("Failed to find modem line for OTP with pppd on device " + cs.getCsName() + ".");
                }
                String pppdPID = null;
                pppdPID = csSession.getConsoleOutput().replaceAll("\n", "").trim();
                if (pppdPID.length() > 0) {
                    // Lock files named /var/lock/LCK..ttyX hold the owning PID. Each match prints
                    // the name from "tty" onward.
                    if (!csSession.sendCommand("for f in /var/lock/LCK..tty*; do grep -q " + pppdPID + " $f && echo $f|sed 's/.*\\(tty.*\\)/\\1/'; done")) {
                        throw new UploadException("Failed to find modem line for OTP with pppd's lock file on device " + cs.getCsName() + ".");
                    }
                    CS_MODEM_DEVICE = csSession.getConsoleOutput().replaceAll("\n", "").trim();
                }
                else {
                    // Takes the port prefix of the first line whose authtype is otp, e.g.
                    // `s3.authtype otp` gives "s3".
                    if (!csSession.sendCommand("egrep '^s[0-9]{1,2}\\.authtype[ \\t]*otp' /etc/portslave/pslave.conf|head -1|cut -d. -f1")) {
                        throw new UploadException("Failed to check for serial port configured for OTP in pslave.conf on device " + cs.getCsName() + ".");
                    }
                    String CS_SERIAL_PORT = csSession.getConsoleOutput().replaceAll("\n", "").trim();
                    if (CS_SERIAL_PORT == null || CS_SERIAL_PORT.equals("")) {
                        throw new UploadException("Failed to find serial port in pslave.conf configured for OTP on device " + cs.getCsName() + ".");
                    }
                    if (csSession.waitForCommand("ps|grep -q [p]ortslave.*ttyS" + CS_SERIAL_PORT.substring(1), 30000) != 0) {
                        throw new UploadException("Failed to find portslave running on serial port configured for OTP on device " + cs.getCsName() + ".");
                    }
                    // Dropping the leading "s" maps "s3" to ttyS3, after a running portslave on
                    // that port has been confirmed.
                    CS_MODEM_DEVICE = "ttyS" + CS_SERIAL_PORT.substring(1);
                }
            }
        }
        return CS_MODEM_DEVICE;
    }

    private void disableOTP(String newPamConfName, String CS_OPIEKEYS_FILE, String oldPamConfName, String CS_PAM_CONF, String tmp, String CS_PAM_COMMENT) throws IOException,
            UploadException, TimeoutException {
        // Delete OTP user from system
        if (!"root".equalsIgnoreCase(cs.getOtpUser()) && !"admin".equalsIgnoreCase(cs.getOtpUser())) {
            csSession.sendCommand(sudo + "deluser " + shellQuote(cs.getOtpUser()) + " 2>/dev/null");
        }

        // The key file is filtered only when it exists and is non-empty. The sudoers filter below
        // always runs. Each filtered copy replaces the original and the temp file is removed.
        int rc;
        // If opiekeys file exists, delete OTP user from it
        if ((rc = csSession.waitForCommand("test  -s " + CS_OPIEKEYS_FILE, 30000)) == -1)
            throw new UploadException("Failed to check for " + CS_OPIEKEYS_FILE + " on device " + cs.getCsName() + ".");
        if (rc == 0) {
            if (csSession.waitForCommand(sudo + "grep -v " + shellQuote("^" + cs.getOtpUser()) + " " + CS_OPIEKEYS_FILE + " > " + tmp, 30000) < 0)
                throw new UploadException("Failed to delete OTP user " + cs.getOtpUser() + " in " + CS_OPIEKEYS_FILE + " on device " + cs.getCsName() + ".");

            // Copy updated temp file to replace opiekeys file
            if (csSession.waitForCommand(sudo + "cp " + tmp + " " + CS_OPIEKEYS_FILE + "; " + sudo + " rm -f " + tmp, 30000) != 0)
                throw new UploadException("Failed to move updated " + CS_OPIEKEYS_FILE + " in place on device " + cs.getCsName() + ".");
        }

        // Delete entry in sudoers
        if (csSession.waitForCommand(sudo + "grep -v " + shellQuote("^" + cs.getOtpUser() + ".*pppd") + " /etc/sudoers >" + tmp, 30000) < 0)
            throw new UploadException("Failed to remove OTP user " + cs.getOtpUser() + " in /etc/sudoers on device " + cs.getCsName() + ".");

        // Copy updated temp file to sudoers file
        if (csSession.waitForCommand(sudo + "cp " + tmp + " /etc/sudoers; " + sudo + " rm -f " + tmp, 30000) != 0)
            throw new UploadException("Failed to move updated /etc/sudoers for OTP in place on device " + cs.getCsName() + ".");

    }

    
    /**
     * @return get the ppp user home directory depending on the dial type.
     */
    private String getPPPUserHomeDirectory() {
        // Returns the same paths as ISDN_PPPUSER_HOME_DIR and ANALOG_PPPUSER_HOME_DIR. Any dial
        // type other than isdn gets the analog one.
        if ("isdn".equalsIgnoreCase(cs.getDialType())) {
            return "/tmp/dsviewppp_isdn";
        }
        return "/tmp/dsviewppp_analog";
    }

    public void fixSudoers() throws IOException, UploadException {
        BufferedReader reader = null;

        try {
            StringBuffer sb = new StringBuffer();

            // One `which` call resolves every listed command. A nonzero exit, when any of them is
            // missing, aborts before sudoers is read.
            sb.append("PATH=$PATH:/usr/local/bin:/usr/local/sbin:/bin/ which ");
            String sudoersCommands[] = getSudoersCommands();
            for (int i = 0; i < sudoersCommands.length; i++) {
                sb.append(sudoersCommands[i]).append(" ");
            }

            ExecResponse r = csSession.session.execute(sb.toString(), 10000L);
            if (r.getCode() != 0) {
                throw new UploadException("Unable to find all commands paths - " + r.getISO8859_1ErrString());
            }

            // Each output line is a resolved path, and a set removes duplicates.
            StringTokenizer outputLines = new StringTokenizer(r.getISO8859_1OutString(), "\n");
            Set commands = new HashSet();
            while (outputLines.hasMoreTokens()) {
                commands.add(outputLines.nextToken());
            }

            // These two paths are added without lookup.
            commands.add("/bin/do_create_otpdb");
            commands.add("/etc/dsview/dsviewModemInfo.sh");

            r = csSession.session.execute("sudo cat /etc/sudoers", 60000L);
            if (r.getCode() != 0) {
                throw new UploadException("Unable to read /etc/sudoers - " + r.getISO8859_1ErrString());
            }

            String sudoers = r.getISO8859_1OutString();
            // Comparison text without blank and comment lines, so a path that appears only in a
            // comment still counts as missing.
            String sudoersTmp = removeCommentsAndSpaces(sudoers);

            // A command counts as present when its path occurs anywhere in the remaining text,
            // including inside a longer path.
            filterExistingCommands(sudoersTmp, commands);
            if (!commands.isEmpty()) {
                // When commands are missing, the SH_CMDS alias is extended and the whole file is
                // uploaded straight over /etc/sudoers as ISO-8859-1.
                String newSudoers = updateSudoers(sudoers, commands);

                boolean ok = csSession.uploadFileToAppliance("/etc/sudoers", newSudoers.getBytes("ISO8859-1"), 20000L);
                if (!ok) {
                    throw new UploadException("Unable to upload file /etc/sudoers");
                }
            }
        }
        catch (TimeoutException ex) {
            throw new UploadException(ex.getMessage(), ex);
        }
    }

    private String updateSudoers(String sudoers, Set commands) throws IOException {
        StringReader sr = new StringReader(sudoers);
        BufferedReader br = new BufferedReader(sr);

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        boolean cmndAlias = false;

        String line;

        boolean shCmdsFound = false;
        int lastLineIndentation = 0;
        while ((line = br.readLine()) != null) {
            String trim = line.trim();
            // Blank and comment lines are copied unchanged and do not end a running alias.
            if (trim.length() == 0 || trim.startsWith("#")) {
                pw.print(line);
                pw.print("\n");
                continue;
            }
            // A Cmnd_Alias line starts an alias, which continues for as long as lines end with a
            // backslash.
            if (trim.startsWith("Cmnd_Alias")) {
                cmndAlias = true;
                shCmdsFound = false;
            }
            if (cmndAlias) {
                if (!shCmdsFound) {
                    // Looks for SH_CMDS in the alias lines until found, recording the column where
                    // its commands begin.
                    int idx = line.indexOf("SH_CMDS");
                    shCmdsFound = idx >= 0;
                    int indentIdx = line.indexOf("=", idx);

                    if (indentIdx >= 0) {
                        // Example: in `Cmnd_Alias SH_CMDS = /bin/ls`, SH_CMDS starts at column 11
                        // and `=` is at 19. The indent becomes 21, aligning new entries under
                        // `/bin/ls`.
                        lastLineIndentation = indentIdx + 2;
                    }
                    else {
                        // Without an `=` on the line, the indent is the SH_CMDS column plus 11.
                        lastLineIndentation = idx + 11;
                    }

                }
                // Continuation lines are copied as they are. New entries are added only after the
                // alias's last line.
                if (trim.endsWith("\\")) {
                    pw.print(line);
                    pw.print("\n");
                    continue;
                }
                cmndAlias = false;
                pw.print(line);

                // Each missing command is appended as `,\` plus a newline and the indented path,
                // in HashSet iteration order.
                if (shCmdsFound) {
                    Iterator i = commands.iterator();
                    while (i.hasNext()) {
                        String cmd = (String) i.next();
                        pw.print(",\\\n");
                        for (int j = 0; j < lastLineIndentation; j++)
                            pw.print(" ");

                        pw.print(cmd);
                    }
                }
                pw.print("\n");
                continue;
            }
            pw.print(line);
            pw.print("\n");
        }

        return sw.toString();
    }

    private void filterExistingCommands(String sudoersTmp, Set commands) {

        Iterator i = commands.iterator();
        while (i.hasNext()) {
            String str = (String) i.next();
            // Removal goes through the iterator so the set can be changed while it is walked.
            if (sudoersTmp.indexOf(str) >= 0) {
                i.remove();
            }
        }

    }

    private String removeCommentsAndSpaces(String sudoers) throws IOException {
        // remove all comments and spaces

        StringReader sr = new StringReader(sudoers);
        BufferedReader br = new BufferedReader(sr);

        StringBuffer sb = new StringBuffer();

        String line;
        while ((line = br.readLine()) != null) {
            // Only leading and trailing whitespace is trimmed. Spaces inside a line stay.
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;

            sb.append(line).append("\n");

        }
        return sb.toString();
    }

    private void addFileIntoSaveList(String filePath) throws UploadException, IOException {
        ExecResponse r;
        try {
            // egrep exits 0 when a line ends with the path, 1 when none does and above 1 on error.
            // The pattern is not anchored at the start and dots in the path match any character.
            r = csSession.session.execute(sudo + " egrep \"" + filePath + "$\" " + CS_CONFIG_FILES, 5000);
        }
        catch (TimeoutException ex) {
            throw new UploadException("Uanble to check if " + filePath + " is already in " + CS_CONFIG_FILES);
        }

        if (r.getCode() > 1) {
            throw new UploadException("Uanble to check if " + filePath + " is already in " + CS_CONFIG_FILES + " - " + r.getISO8859_1ErrString());
        }

        // Exit 1 means the path is not listed yet. The list is copied to a temp file, the path
        // appended, the copy put back with sudo and the temp file removed.
        if (r.getCode() == 1) {
            // need to add file into the save list
            try {

                // The timestamp keeps the temp name distinct between calls.
                String tempFile = "/tmp/config_files." + System.currentTimeMillis();

                r = csSession.session.execute(sudo + " cat " + CS_CONFIG_FILES + " > " + tempFile, 5000);
                if (r.getCode() != 0) {
                    throw new UploadException("Uanble to insert " + filePath + " into " + CS_CONFIG_FILES + " - " + r.getISO8859_1ErrString());
                }
                r = csSession.session.execute("echo \"" + filePath + "\" >> " + tempFile, 5000);
                if (r.getCode() != 0) {
                    throw new UploadException("Uanble to insert " + filePath + " into " + CS_CONFIG_FILES + " - " + r.getISO8859_1ErrString());
                }
                r = csSession.session.execute(sudo + "cp -f " + tempFile + " " + CS_CONFIG_FILES, 5000);
                if (r.getCode() != 0) {
                    throw new UploadException("Uanble to insert " + filePath + " into " + CS_CONFIG_FILES + " - " + r.getISO8859_1ErrString());
                }

                r = csSession.session.execute("rm -f " + tempFile, 5000);
                if (r.getCode() != 0) {
                    throw new UploadException("Uanble to insert " + filePath + " into " + CS_CONFIG_FILES + " - " + r.getISO8859_1ErrString());
                }

            }
            catch (TimeoutException ex) {
                throw new UploadException("Uanble to insert " + filePath + " into " + CS_CONFIG_FILES);
            }
        }
    }

    private void removeFilefromSaveList(String filePath) throws UploadException, IOException {
        ExecResponse r;

        try {
            // Same egrep check as addFileIntoSaveList. Only exit 0, meaning the path is listed,
            // leads to removal.
            r = csSession.session.execute(sudo + " egrep \"" + filePath + "$\" " + CS_CONFIG_FILES, 5000);
        }
        catch (TimeoutException ex) {
            throw new UploadException("Uanble to check if " + filePath + " is  in " + CS_CONFIG_FILES);
        }

        if (r.getCode() > 1) {
            throw new UploadException("Uanble to check if " + filePath + " is already in " + CS_CONFIG_FILES + " - " + r.getISO8859_1ErrString());
        }

        if (r.getCode() == 0) {// need to remove file from the save list
            try {
                String tempFile = "/tmp/config_files." + System.currentTimeMillis();

                // Keeps every line except one that is exactly the path, then copies the result
                // back and removes the temp file.
                r = csSession.session.execute(sudo + " egrep -v \"^" + filePath + "$\" " + CS_CONFIG_FILES + " > " + tempFile, 5000);
                if (r.getCode() != 0) {
                    throw new UploadException("Uanble to insert " + filePath + " into " + CS_CONFIG_FILES + " - " + r.getISO8859_1ErrString());
                }
                r = csSession.session.execute(sudo + "cp -f " + tempFile + " " + CS_CONFIG_FILES, 5000);
                if (r.getCode() != 0) {
                    throw new UploadException("Uanble to insert " + filePath + " into " + CS_CONFIG_FILES + " - " + r.getISO8859_1ErrString());
                }

                r = csSession.session.execute("rm -f " + tempFile, 5000);
                if (r.getCode() != 0) {
                    throw new UploadException("Uanble to insert " + filePath + " into " + CS_CONFIG_FILES + " - " + r.getISO8859_1ErrString());
                }

            }
            catch (TimeoutException ex) {
                throw new UploadException("Uanble to insert " + filePath + " into " + CS_CONFIG_FILES);
            }
        }
    }


    /**
     * Closes only the interactive reader and writer. The SSH session itself stays open.
     */
    public void closeSsh() {
        csSession.consoleInteractionClose();
    }

    // Deletes all users from the CS whose home directory is one of the DSView PPP directories
    private void deleteAllDsViewPPPUser() throws IOException {
        // Removes every account whose home field in /etc/passwd is one of the three PPP or OTP
        // home directories.
        csSession.sendCommand(
                "sudo " + "egrep \":/tmp/dsviewppp_(isdn|analog|otpUser):\" /etc/passwd | cut -d':' -f1 | while read line; do sudo deluser \"$line\"; done");
    }

    /**
     * Wraps an SSHSession with two modes: one-shot commands, whose last result sits in
     * resultStreams, and one interactive command whose output is read through reader and answered
     * through writer.
     */
    private static class SSHWrapper {
        SSHSession session;
        ExecStreams consoleInteractionStreams;
        /**
         * Holds the stdout of the command before the latest one, or the text collected so far in
         * the current interaction.
         */
        String lastconsoleOutput = ""; // output of the previous command or of the current console interaction
        BufferedReader reader;
        BufferedWriter writer;

        /**
         * Result of the latest one-shot command. It is null after a timeout, which makes
         * waitForCommand return -1.
         */
        ExecResponse resultStreams;

        SSHWrapper(SSHSession csSession) {
            session = csSession;
        }

        private boolean sendCommand(String cmd, long timeout) throws IOException {
            // The previous result's stdout is kept before it is overwritten, so
            // getLastConsoleOutput after a command returns the earlier command's output.
            if (resultStreams != null)
                lastconsoleOutput = resultStreams.getISO8859_1OutString();

            resultStreams = null;
            try {
                // A timeout returns false and leaves resultStreams null. A nonzero exit returns
                // false and logs both streams.
                resultStreams = session.execute(cmd, timeout);
            }
            catch (TimeoutException e) {
                log.log(Level.SEVERE, "##### COMMAND TIMEOUT #### CMD=" + cmd + "###TIMEOUT=" + timeout, e);
                return false;
            }

            if (resultStreams != null && resultStreams.getCode() == 0) {
                return true;
            }
            else {
                if (resultStreams != null)
                    log.severe("error executing '" + cmd + "' - " + resultStreams.getISO8859_1ErrString() + " - " + resultStreams.getISO8859_1OutString());
                return false;
            }

        }

        /**
         * An int overload so callers can pass int timeouts. It delegates to the long version.
         */
        private boolean sendCommand(String cmd, int timeout) throws IOException {
            return sendCommand(cmd,(long) timeout);
        }
        
        /**
         * Returns stdout after a successful command and stderr after a failed one. After a timeout
         * it returns an empty string.
         */
        private String getConsoleOutput() {
            String output = "";
            if (resultStreams != null) {
                if (resultStreams.getCode() == 0) {
                    output = resultStreams.getISO8859_1OutString();
                }
                else {
                    output = resultStreams.getISO8859_1ErrString();
                }
            }
            return output;
        }

        /**
         * Returns the exit code, or -1 when the command timed out. That is why callers test for -1
         * or below 0 to spot a missing answer and use 0 and 1 as test results.
         */
        private int waitForCommand(String cmd, int timeout) throws IOException {
            sendCommand(cmd, (long) timeout);
            return (resultStreams != null ? resultStreams.getCode() : -1);
        }

        private boolean receiveFile(String tempFile, String csConfigFile) throws IOException {

            try {
                session.receiveFile(tempFile, csConfigFile, false);
                return true;
            }
            catch (IOException e) {
                log.log(Level.SEVERE, "failed to download file=" + csConfigFile + " and ip=" + session.getRemoteAddress(), e);
                throw e;
            }

        }

        private boolean sendFile(String string, String csConfigFile) throws IOException {

            try {
                session.sendFile(string, csConfigFile, false);
                return true;
            }
            catch (IOException e) {
                log.log(Level.SEVERE, "failed to upload file=" + csConfigFile + " and ip=" + session.getRemoteAddress(), e);
                throw e;
            }

        }

        private String getLastConsoleOutput() {
            return lastconsoleOutput;
        }

        private boolean sendCommand(String cmd) throws IOException {
            return sendCommand(cmd, 10000);
        }

        /**
         * Any earlier interaction is closed and the collected output cleared first. If starting
         * fails, the error is only logged and reader stays null, so the next waitForConsoleOutput
         * throws IllegalAccessError.
         */
        private void consoleInteractionStartCommand(String cmd) {

            consoleInteractionClose();
            try {
                lastconsoleOutput = "";

                ExecStreams consoleInteractionStreams = session.start(cmd);
                reader = new BufferedReader(new InputStreamReader(consoleInteractionStreams.getOut()));
                writer = new BufferedWriter(new OutputStreamWriter(consoleInteractionStreams.getIn()));
            }
            catch (Exception e) {
                log.log(Level.SEVERE, "Console interaction failed with apopliance for command=" + cmd + " ip=" + session.getRemoteAddress(), e);

            }

        }

        /**
         * The finally block nulls both streams even when a close fails, marking the interaction as
         * ended.
         */
        private void consoleInteractionClose() {
            try {
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (Exception e) {
                        log.log(Level.SEVERE, "reader interaction close failed.", e);
                    }
                }
                if (writer != null) {
                    try {
                        writer.close();
                    }
                    catch (Exception e) {
                        log.log(Level.SEVERE, "writer interaction close failed.", e);
                    }
                }
            }
            finally {
                reader = null;
                writer = null;
            }
        }

        /**
         * Despite the parameter name, the match is a plain substring search. Output is read in
         * 512-character chunks while data is ready, with one-second sleeps between rounds, for at
         * most timeoutSeconds rounds. A count of 2 means about two seconds.
         */
        private boolean waitForConsoleOutput(String regExp, int timeoutSeconds) throws IOException, TimeoutException {
            if (reader == null)
                throw new IllegalAccessError("interaction DID NOT started. Reader is null.");

            if (regExp == null || regExp.length() == 0)
                throw new IllegalArgumentException("Pattern is null");

            boolean result = false;
            StringBuffer buffer = new StringBuffer();
            // Text already collected earlier in the same interaction counts as a match, so a
            // prompt seen by an earlier wait satisfies a later one too.
            result = lastconsoleOutput.indexOf(regExp) >= 0;

            try {
                for (int i = 0; i < timeoutSeconds; i++) {
                    char resp[] = new char[512];
                    while (reader.ready()) {
                        int count;
                        if ((count = reader.read(resp, 0, 512)) != -1) {
                            buffer.append(resp, 0, count);
                            if (buffer.indexOf(regExp) >= 0) {
                                result = true;
                            }

                        }
                    }
                    if (result)
                        break;
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ex) {
                    }
                    ;
                }
                // New output is appended to the collected text, which addOtpUser reads to parse
                // the challenge.
                lastconsoleOutput += buffer.toString();
                if (result == false)
                    result = lastconsoleOutput.indexOf(regExp) >= 0;
                return result;
            }
            catch (IOException ex) {
                log.log(Level.SEVERE, "Console interaction failed with apopliance for Console Output=" + regExp + "was not found ip=" + session.getRemoteAddress(), ex);
                throw ex;
            }
        }

        /**
         * Returns the exit code of the last executed command, or -1 if there is none.
         */
        private int getReturnCode() {
            return resultStreams == null ? -1 : resultStreams.getCode();
        }

        private void sendString(String string) throws IOException {
            if (writer == null)
                throw new IllegalAccessError("interaction DID NOT start. Writter is Null");
            writer.write(string);
            // Flushed at once so the remote program sees the answer without waiting for the buffer
            // to fill.
            writer.flush();

        }

        /**
         * Downloads by running `sudo cat` and returns the stdout as a stream. There are at most
         * two attempts: a first timeout doubles the timeout (10000 becomes 20000) and retries,
         * while a second timeout is rethrown.
         */
        public InputStream downloadFileFromAppliance(String fileName, long timeout) throws IOException, TimeoutException {
            int retries = 0;
            boolean done = false;
            int numberOfRetries = 2;
            byte[] data = new byte[0];
            ExecResponse response;

            log.fine("dowloadFileFromAppliance() fileName=" + fileName);

            while (!done && retries < numberOfRetries) {
                try {
                    retries++;
                    response = session.execute("sudo cat " + fileName, timeout);
                    // The counter is set to its limit before the exit code is checked, so a
                    // nonzero exit throws at once without a retry.
                    retries = numberOfRetries;
                    data = response.getOut();
                    if (response.getCode() != 0) {
                        log.log(Level.SEVERE, fileName + " cannot be found on remote device");
                        throw new IOException("Failed to downlaod the file from appliance");
                    }
                }
                catch (TimeoutException exp) {
                    log.log(Level.WARNING, "Timeout error occured while getting the file from remote machine", exp);
                    if (retries > 1) {
                        log.log(Level.SEVERE, "Timeout Error occured again while getting the file from remote machine", exp);
                        throw exp;
                    }
                    timeout *= 2;
                }

            }

            log.fine("dowloadFileFromAppliance() fileName=" + fileName + " done");

            return new ByteArrayInputStream(data);
        }

        public boolean uploadFileToAppliance(String fileName, ByteArrayOutputStream output, long timeout) throws IOException, TimeoutException {
            return uploadFileToAppliance(fileName, output.toByteArray(), timeout);
        }

        /**
         * Same two-attempt scheme for uploads. A first timeout doubles the timeout and retries,
         * the second is rethrown, and otherwise the sendFile result is returned.
         */
        public boolean uploadFileToAppliance(String fileName, byte[] data, long timeout) throws IOException, TimeoutException {
            int retries = 0;
            int numberOfRetries = 2;

            log.info("getFileFromAppliance()");

            boolean result = false;
            while (retries < numberOfRetries) {
                try {
                    retries++;
                    result = session.sendFile(new ByteArrayInputStream(data), fileName, timeout);
                    retries = numberOfRetries;
                }
                catch (TimeoutException exp) {
                    log.log(Level.WARNING, "Timeout error occured while uploading file to remote machine", exp);
                    if (retries > 1) {
                        log.log(Level.SEVERE, "Timeout Error occured again uploading file to remote machine", exp);
                    }
                    timeout *= 2;
                    if (retries == numberOfRetries) {
                        throw exp;
                    }
                }
            }
            return result;
        }

        private String getErrorMessage() {
            String output = "";
            if (resultStreams != null) {
                if (resultStreams.getCode() != 0) {
                    output = resultStreams.getISO8859_1ErrString();
                }
            }
            return output;
        }

        
    }

    /**
     * Base version always throws, so only subclasses that override it support the pslave modem
     * setup.
     */
    public void modemSupportInPslave(int dsviewModemPortNumber, Map portProperty, String pamAuthType, UnitUCTO unit) throws IOException, TimeoutException, UploadException {
        throw new RuntimeException("this method must be implemented in the derived class");
    }

    
}
