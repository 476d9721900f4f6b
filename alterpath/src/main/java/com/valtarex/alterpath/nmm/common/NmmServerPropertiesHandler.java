package com.valtarex.alterpath.nmm.common;

import com.valtarex.alterpath.common.business.CycUnitBO;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.dls.DLSCommunicationTO;

import java.util.logging.Logger;

/**
 * NMM implementation of an interface meant to handle
 * pushing server property changes down to appliances which have
 * this DSView set as their log pipe destination.
 */
public class NmmServerPropertiesHandler implements NmmServerHandlerInterface {
    private static NmmServerPropertiesHandler instance;
    private static Logger logger = LoggerUtil.getLogger();
    private static CycUnitBO bo = CycUnitBO.getInstance();

    /**
     * Created on the first call and reused afterwards.
     */
    public static NmmServerPropertiesHandler getInstance() {
        if (instance == null) {
            instance = new NmmServerPropertiesHandler();
        }
        return instance;
    }

    /**
     * Pushes down server property changes to an appliance.
     * If the dsviewIP is null or matches the appliance's log pipe destination then this
     * will send down the new ssh server and/or syslog port if they are not null values.
     */
    @Override
    public void pushServerPropertiesIfServerMatches(String applianceIP, String dsviewIP,
            String sshPort, String syslogPort) {
        UnitUCTO unit = new UnitUCTO();
        unit.setAddress(applianceIP);
        try {
            // The current log pipe configuration is read in first, so the save writes back
            // everything else unchanged apart from the two ports.
            bo.getDLSConfiguration(unit);
            DLSCommunicationTO logPipeTO = unit.getDlsCommConfiguration();
            // A null dsviewIP pushes to the appliance regardless of its configured syslog server.
            if (dsviewIP == null || dsviewIP.equals(logPipeTO.getSyslogServerIP())) {
                if (sshPort != null) {
                    // A non-numeric port throws NumberFormatException, which the catch below does
                    // not handle.
                    logPipeTO.setRemoteServerSSHDport(Integer.parseInt(sshPort));
                }
                if (syslogPort != null) {
                    logPipeTO.setRemoteServerSyslogPort(Integer.parseInt(syslogPort));
                }
                bo.saveDLSConfigucation(unit);
            }
        } catch (ApplicationException ex) {
            // Failures are only logged, so one appliance's error does not stop the caller's loop
            // over the others.
            logger.severe("Error when trying to update appliance with Server changes. " + ex);
        }
    }
}
