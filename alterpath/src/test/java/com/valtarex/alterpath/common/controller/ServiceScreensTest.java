/*
 * Opens the web service and data-logging cards on one appliance and checks, after each save, the
 * files, the list of running daemons and the flash archive. The web test covers the two-step flow:
 * a plain save switches the card to its SaveToFlash variant, and executeSaveToFlash returns it to
 * the plain card. The syslog test checks the ssh tunnel command built from the typed fields, the
 * NFS path in pslave.conf, and that a host and path separated by a space are refused.
 */
package com.valtarex.alterpath.common.controller;

import static com.valtarex.alterpath.common.controller.Cards.file;
import static com.valtarex.alterpath.common.controller.Cards.open;
import static com.valtarex.alterpath.common.controller.Cards.save;
import static com.valtarex.alterpath.common.controller.Cards.show;
import static com.valtarex.alterpath.common.controller.Cards.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.nmm.acs.StandIns;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

/**
 * J19 the web service, J20 the data-logging server and NFS path, and J32's save to flash from a
 * screen, against an appliance stand-in.
 */
public class ServiceScreensTest {

    private static final String IP = "127.0.0.103";
    private static ApplianceStandIn appliance;

    @BeforeAll
    static void start() throws Exception {
        StandIns.addOn();
        appliance = StandIns.appliance(IP);
    }

    @AfterAll
    static void stop() {
        appliance.stop();
    }

    @Test
    public void webServiceOffAndOnThenSavedToFlash() throws Exception {
        BaseController web = open("daemonService", IP);
        ControllerData cd = show(web);
        assertEquals("true", value(cd, "enable"));
        // Turning the service off changes both the setting and the running state: ENABLE=NO goes
        // into webui.sh and /bin/webs leaves the daemons list.
        save(web, "enable", "false");
        assertTrue(file(appliance, "etc/daemon.d/webui.sh").contains("ENABLE=NO"));
        assertFalse(file(appliance, "var/run/standin/daemons").contains("/bin/webs"));
        show(web);
        assertEquals("daemonServiceSaveToFlash", cd.getCardId());
        assertEquals("false", value(cd, "enable"));

        // save to flash saves the card first, then packs /etc into flash and clears the mark
        cd.beginRequest("saveToFlash");
        cd.getCardForm().setPropertyValue("enable", "true");
        web.executeSaveToFlash();
        assertTrue(file(appliance, "var/run/standin/daemons").contains("/bin/webs"));
        assertFalse(new File(appliance.getRoot(), "tmp/.changedByDSView").exists());
        // config.tgz must exist and have content; a missing file reports length 0 and fails the
        // check.
        assertTrue(new File(appliance.getRoot(), "mnt/flash/config.tgz").length() > 0);
        show(web);
        assertEquals("daemonService", cd.getCardId());
        assertEquals("true", value(cd, "enable"));
    }

    @Test
    public void dataLoggingServerAndNfsPath() throws Exception {
        BaseController syslog = open("syslog", IP);
        ControllerData cd = show(syslog);
        assertEquals("127.0.0.1", value(cd, "serverIP"));
        assertEquals("", value(cd, "nfsDestination"));
        // sshServerPort, sshTimeout and bufferSize feed -p, tunnel_timeout and max_buf. The fixed
        // parts of the command stay as they were.
        save(syslog, "sshServerPort", "4122", "sshTimeout", "30", "bufferSize", "1024", "nfsDestination", "nas01:/export/logs");
        assertEquals(0, cd.getErrorCount());
        String logpipe = file(appliance, "etc/logpipe/logpipe.conf");
        // The -b argument is the unit's own address, 127.0.0.103.
        assertTrue(logpipe.contains("tunnel_cmd: ssh -N -p 4122 -L 5140:127.0.0.1:4514 -i /etc/CA/ssh_appliance_key -b " + IP + " @127.0.0.1\n"), logpipe);
        assertTrue(logpipe.contains("tunnel_timeout: 30\n") && logpipe.contains("max_buf: 1024\n"), logpipe);
        assertTrue(file(appliance, "etc/portslave/pslave.conf").endsWith("\nconf.nfs_data_buffering nas01:/export/logs\n"));
        // known_hosts gets an entry in the bracketed host:port form for port 4122.
        assertTrue(file(appliance, "root/.ssh/known_hosts").startsWith("[127.0.0.1]:4122 ssh-rsa "));

        // shown again and saved unchanged, the NFS path passes its check
        syslog = open("syslog", IP);
        cd = show(syslog);
        assertEquals("nas01:/export/logs", value(cd, "nfsDestination"));
        assertEquals("4122", value(cd, "sshServerPort"));
        // A save with no values sends back exactly what was shown, and that must pass every check,
        // the NFS path included.
        assertEquals(0, save(syslog).getErrorCount());

        // A space in place of the colon is refused, and conf.nfs_data_buffering keeps the earlier
        // path.
        cd = save(syslog, "nfsDestination", "nas01 /export");
        assertEquals(1, cd.getErrors("nfsDestination").size());
        assertTrue(file(appliance, "etc/portslave/pslave.conf").endsWith("\nconf.nfs_data_buffering nas01:/export/logs\n"));
    }
}
