package com.valtarex.alterpath.nmm.acs;

import com.valtarex.alterpath.common.configfile.ConfigFileManager;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.TimerInvocationHandler;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;

import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Responsible for releasing all AlterPath Console Server (ACS) resources. For example: unregister
 * notifications listeners, shut down the SSH sessions and the config file manager.
 * 
 */
public class AcsNmmStopper extends Thread
{

    private static Logger logger = LoggerUtil.getLogger();

    private AcsNmmAddOn m_acsNmmAddOn;

    private DSViewInterface m_dsviewInterface;

    private AcsNmmManagementImpl m_managementIntf;

    private AcsNmmToolImpl m_acsToolIntf;

    public AcsNmmStopper(AcsNmmAddOn acsNmmAddOn)
    {
        // Named after the class so the thread can be identified by name.
        setName(this.getClass().getName());
        m_acsNmmAddOn = acsNmmAddOn;

        // get the raw dsview interface implementation
        m_dsviewInterface = m_acsNmmAddOn.getDSViewInterface();

        // set the management interface
        Object obj = m_acsNmmAddOn.getNmmManagementInterface();
        // The add-on may hand back the implementation itself or a dynamic proxy around it. In the
        // proxy case the handler must be a TimerInvocationHandler, or the cast throws
        // ClassCastException.
        if (obj instanceof AcsNmmManagementImpl) {
            m_managementIntf = (AcsNmmManagementImpl) obj;
        } else {
            // get the real implementation out of the proxy
            TimerInvocationHandler ih = (TimerInvocationHandler) Proxy.getInvocationHandler(obj);
            m_managementIntf = (AcsNmmManagementImpl) ih.getTarget();
        }

        // set the tool interface
        obj = m_acsNmmAddOn.getToolInterface();
        if (obj instanceof AcsNmmToolImpl) {
            m_acsToolIntf = (AcsNmmToolImpl) obj;
        } else {
            // get the real implementation out of the proxy
            TimerInvocationHandler ih = (TimerInvocationHandler) Proxy.getInvocationHandler(obj);
            m_acsToolIntf = (AcsNmmToolImpl) ih.getTarget();
        }
    }

    /**
     * Each release step has its own try block, so a failure in one still lets the later steps run.
     * The status change comes last and is outside any try, so an exception there ends run.
     */
    public void run()
    {
        // stop every independent object
        try {
            m_managementIntf.getNotifications().unregisterListeners();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error stopping ACS plug-in", ex);
        }

        try {
            SSHSessionFactory.getInstance().shutdown();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error stopping ACS plug-in", ex);
        }

        try {
            ConfigFileManager.getInstance().shutDown();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error stopping ACS plug-in", ex);
        }

        m_managementIntf.setOperationalStatus("avctNmmInactive");
    }
}
