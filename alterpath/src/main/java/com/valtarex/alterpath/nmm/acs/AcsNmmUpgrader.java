/*
 * Runs as a separate thread whose whole job is to mark the plug-in inactive through the status
 * interface given at construction; nothing happens until the thread is started.
 */
package com.valtarex.alterpath.nmm.acs;

import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.OperationalStatusInterface;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;

import java.util.logging.Logger;

/**
 * 
 * Sets the operational status of the AlterPath Console Server (ACS) plug-in to inactive.
 * 
 */
public class AcsNmmUpgrader extends Thread
{

    private static Logger logger = LoggerUtil.getLogger();

    private DSViewInterface m_dsviewInterface;

    private OperationalStatusInterface m_statusInterf;

    public AcsNmmUpgrader(DSViewInterface dsviewInterface,
        OperationalStatusInterface statusInterf)
    {
        // The thread takes the class's full name, so it can be told apart in logs and thread
        // dumps.
        setName(this.getClass().getName());
        m_dsviewInterface = dsviewInterface;
        m_statusInterf = statusInterf;
    }

    public void run()
    {
        // This is the same status string AcsNmmStopper writes, but no listeners, SSH sessions or
        // config files are shut down here.
        m_statusInterf.setOperationalStatus("avctNmmInactive");
    }
}
