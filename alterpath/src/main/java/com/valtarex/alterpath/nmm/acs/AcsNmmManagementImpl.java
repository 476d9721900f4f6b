/*
 * Tracks the plug-in's operational status as one string and answers the host's lifecycle calls.
 * start, stop and upgrade each set a transitional status, create a starter, stopper or upgrader
 * object and call its start method. Each then returns the status map as it stands at that moment.
 * The upgrader receives this object as its OperationalStatusInterface, which gives it access to
 * setOperationalStatus.
 */
package com.valtarex.alterpath.nmm.acs;

import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.Notifications;
import com.valtarex.alterpath.nmm.common.OperationalStatusInterface;
import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AcsNmmManagementImpl implements
        NmmManagementInterface, DSViewConstantsInterface,
        OperationalStatusInterface
{
    private static Logger logger = LoggerUtil.getLogger();

    private AcsNmmAddOn m_acsAddOn;
    /**
     * Stays at inactive until a lifecycle call or setOperationalStatus replaces it.
     */
    private String m_status = "avctNmmInactive";
    private Notifications notifications;

    public AcsNmmManagementImpl(AcsNmmAddOn acsAddOn)
    {     
        // This local logger hides the static field. If the package logger has no level of its own,
        // it is forced to SEVERE, so messages below SEVERE on it are dropped, and so are those on
        // child loggers that inherit its level.
        Logger logger = Logger.getLogger("com.valtarex.alterpath");
        if (logger.getLevel() == null)
        {
            logger.warning("setting log level of com.valtarex.alterpath to SEVERE");
            logger.setLevel(Level.SEVERE);
        }
        
        m_acsAddOn = acsAddOn;
        // Relies on AcsNmmAddOn.setup having stored the DSView interface before it creates this
        // object.
        this.notifications = new Notifications(m_acsAddOn.getDSViewInterface());
    }

    public Map getOperationalStatus()
    {
        // A fresh map is built on each call, so callers can change it without affecting m_status.
        Map map = new HashMap();
        map.put("AvctNmmOperationalStatus", m_status);
        return map;
    }

    /**
     * Implementation of NmmManagementInterface
     * 
     * @see com.valtarex.dsview.external.nmmapi.NmmManagementInterface#start()
     */
    public Map start() throws DSViewException
    {
        logger.info("plug-in class loader "
                + AcsNmmManagementImpl.this.getClass().getClassLoader());
        logger.entering(logger.getName(), "start");
        
        setOperationalStatus("avctNmmInitializing");
        AcsNmmStarter starter = new AcsNmmStarter(m_acsAddOn);
        // The returned status is whatever m_status holds once starter.start() returns.
        starter.start();
        return getOperationalStatus();
    }

    public Map stop() throws DSViewException
    {
        logger.entering(logger.getName(), "stop");
        setOperationalStatus("avctNmmShuttingDown");
        AcsNmmStopper stopper = new AcsNmmStopper(m_acsAddOn);
        stopper.start();
        return getOperationalStatus();
    }

    public Map upgrade(Map upgradeDataMap) throws DSViewException
    {
        logger.entering(logger.getName(), "upgrade");
        setOperationalStatus("avctNmmUpgrading");
        // Unlike the starter and stopper, the upgrader gets the DSView interface and this status
        // holder instead of the add-on.
        AcsNmmUpgrader upgrader = new AcsNmmUpgrader(m_acsAddOn.getDSViewInterface(), this);
        upgrader.start();
        return getOperationalStatus();
    }

    public Map consolidate(Map consolidateDataMap) throws DSViewException
    {
        throw new RuntimeException("method not implemented");
    }

    /**
     * Implementation of OperationalStatusInterface
     * 
     * @see com.valtarex.alterpath.nmm.common.OperationalStatusInterface#setOperationalStatus(java.lang.String)
     */
    public void setOperationalStatus(String status)
    {
        m_status = status;
    }     
    
    public Notifications getNotifications()
    {
        return notifications;
    }
}
