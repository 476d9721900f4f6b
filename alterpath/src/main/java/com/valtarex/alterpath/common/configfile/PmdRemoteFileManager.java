/*
 * Works over one caller-supplied SSH connection to read, write and apply the PMD configuration on
 * a unit. The read methods either parse a given stream or download /etc/pmd.conf or
 * /etc/pmdgrp.conf, and return an empty map when there is nothing to parse. Writing needs
 * setOutput to be called first with the new pmd.conf bytes, after which uploadRemoteFile sends
 * them and by default restarts the PMD daemon. The connection is never opened or closed here; its
 * lifetime belongs to the caller.
 */
package com.valtarex.alterpath.common.configfile;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.FileNotFoundException;
import com.valtarex.alterpath.common.exception.ResourceException;
import com.valtarex.alterpath.common.ssh.SSHUtils;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.Environment;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class PmdRemoteFileManager {
    private SSHUtils sshUtils;
    private ByteArrayOutputStream output;

    public PmdRemoteFileManager(SSHUtils sshUtils) {
        this.sshUtils = sshUtils;
    }

    /**
     * Parses a stream the caller already has; a null stream yields an empty map without
     * downloading anything.
     */
    public Map retrieveRemoteFile(InputStream is) throws IOException, TimeoutException, ParseException,
            ResourceException {
        return retrieveRemoteFile(is, false);
    }

    /**
     * When readfile is set, the given stream is replaced by a download of /etc/pmd.conf with a
     * 60-second timeout; a missing file is swallowed and leaves the stream null, so an empty map
     * is returned instead of an error.
     */
    private Map retrieveRemoteFile(InputStream is, boolean readfile) throws IOException, TimeoutException,
            ParseException, ResourceException {
        int timeout = 60000;
        Map configurationFileMap = new HashMap();

        try {
            if (readfile) {
                is = sshUtils.dowloadFileFromAppliance("/etc/pmd.conf", timeout);
            }
        }
        catch (FileNotFoundException ex) {
        }

        if (is != null) {
            PmdConfigParser pmdConfigParser = new PmdConfigParser();
            configurationFileMap = pmdConfigParser.parse(is);
        }
        
        return configurationFileMap;
    }

    public Map retrieveRemoteFile() throws IOException, TimeoutException, ParseException, ResourceException {
        return retrieveRemoteFile(null, true);
    }

    public Map retrievePmdGroupFile() throws IOException, TimeoutException, ResourceException, ParseException {
        int timeout = 60000;
        Map configurationFileMap = new HashMap();

        // Exit code zero from ls means the group file exists; otherwise an empty map is returned
        // and nothing is downloaded.
        sshUtils.sendCommand("ls -l /etc/pmdgrp.conf");
        boolean hasPmdConfFile = sshUtils.getExecResponse().getCode() == 0;

        if (hasPmdConfFile) {
            InputStream is = sshUtils.dowloadFileFromAppliance("/etc/pmdgrp.conf", timeout);
            PmdGroupConfigParser pmdConfigParser = new PmdGroupConfigParser();
            configurationFileMap = pmdConfigParser.parse(is);
        }

        return configurationFileMap;
    }

    /**
     * Restarts PMD through sudo with a 120-second timeout, then runs listIpdus with an empty
     * IpduTO on the same session and discards its result.
     */
    public void pmdDaemonRestart() throws ApplicationException {
        String cmd = "sudo daemon.sh restart PMD";
        sshUtils.sendCommand(cmd, 120000L);
            IpduFacade ipduFacade = IpduFactory.createIpdu();
            IpduTO ipduTO = new IpduTO();
            ipduFacade.listIpdus(ipduTO, sshUtils.getSession());
    }

    /**
     * Defaults to restarting the daemon after a successful upload.
     */
    public boolean uploadRemoteFile() throws ApplicationException {
        return uploadRemoteFile(true);
    }

    /**
     * Uploads the bytes given to setOutput as /etc/pmd.conf with a 60-second timeout; after a
     * successful upload on a filesystem held in RAM, /tmp/.changedByDSView is written. Failures of
     * that marker or the restart are swallowed, so true is still returned, and only an upload
     * failure becomes ApplicationException.
     */
    public boolean uploadRemoteFile(boolean daemonRestart) throws ApplicationException {
        boolean result = false;

        int DEFAULT_TIMEOUT = 60000;

        try {
            result = sshUtils.uploadFileToAppliance("/etc/pmd.conf", getOutput(), 60000L);

            try {
                if (result && Environment.isFilesystemInRAM()) {
                    String cmd = "echo > /tmp/.changedByDSView";
                    sshUtils.sendCommand(cmd, 60000L);
                }

                if (result && daemonRestart) {
                    pmdDaemonRestart();
                }
            }
            catch (Exception e) {
            }
        }
        catch (Exception e) {
            throw new ApplicationException("Error: uploading", e);
        }

        return result;
    }

    public ByteArrayOutputStream getOutput() {
        return output;
    }

    public void setOutput(ByteArrayOutputStream output) {
        this.output = output;
    }
}
