/*
 * Thread that brings the ACS plug-in to an active or inactive state. The constructor reaches the
 * concrete management and tool objects, unwrapping them when the add-on hands out Proxy objects
 * backed by a TimerInvocationHandler. run calls doStart, which sets up SSH sessions, config files,
 * event handlers and listeners, and the plug-in version, each setup step in its own try so a
 * failure marks the plug-in inactive but later steps still run. Once any step has failed, or an
 * exception escapes doStart, the status moves to shutting down and an AcsNmmStopper thread is
 * started.
 */
package com.valtarex.alterpath.nmm.acs;

import com.valtarex.alterpath.common.configfile.ConfigFileManager;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.nmm.acs.common.NMMProperties;
import com.valtarex.alterpath.nmm.acs.configfile.AcsConfigFileIntfFactory;
import com.valtarex.alterpath.nmm.common.DSViewHelper;
import com.valtarex.alterpath.nmm.common.ListenerHelper;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.NmmCertificateAndKeyProvider;
import com.valtarex.alterpath.nmm.common.NmmServerPropertiesHandler;
import com.valtarex.alterpath.nmm.common.TimerInvocationHandler;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;

import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AcsNmmStarter extends Thread
{
    private static Logger logger=LoggerUtil.getLogger();
    private DSViewInterface m_dsviewInterface;
    private AcsNmmAddOn m_addOnIntf;
    private AcsNmmToolImpl m_acsToolIntf;
    private AcsNmmManagementImpl m_managementIntf;
    
    /**
     * An object that is neither the concrete class nor a Proxy makes getInvocationHandler throw
     * IllegalArgumentException; a Proxy whose handler is not a TimerInvocationHandler throws
     * ClassCastException.
     */
    public AcsNmmStarter(AcsNmmAddOn addOnIntf)
    {
        super();
        setName(getClass().getName());
        m_addOnIntf = addOnIntf;
        m_dsviewInterface = m_addOnIntf.getDSViewInterface();
        Object obj = m_addOnIntf.getNmmManagementInterface();
        if (obj instanceof AcsNmmManagementImpl) {
            m_managementIntf = (AcsNmmManagementImpl) obj;
        }
        else {
            TimerInvocationHandler ih = (TimerInvocationHandler) Proxy.getInvocationHandler(obj);
            m_managementIntf = (AcsNmmManagementImpl) ih.getTarget();
        }
        obj = m_addOnIntf.getToolInterface();
        if (obj instanceof AcsNmmToolImpl) {
            m_acsToolIntf = (AcsNmmToolImpl) obj;
        }
        else {
            TimerInvocationHandler ih = (TimerInvocationHandler) Proxy.getInvocationHandler(obj);
            m_acsToolIntf = (AcsNmmToolImpl) ih.getTarget();
        }
    }

    private void doStart()
        throws Exception
    {
        // Starts as active; any failed step below sets it to inactive, and it is applied once at
        // the end.
        String finalStatus = "avctNmmActive";
        // Without the DSView interface no setup step runs at all.
        if (m_dsviewInterface == null) {
            logger.severe("No DSViewInterface provided. The ACS plug-in is inactive.");
            finalStatus = "avctNmmInactive";
        }
        else {
            try {
                // The factory is initialized with the provider's class name before the certificate
                // and dial-up settings are applied to it.
                SSHSessionFactory.getInstance().initialize(NmmCertificateAndKeyProvider.class.getName());
                SSHSessionFactory.getInstance().setAlwaysUseCertificates();
                SSHSessionFactory.getInstance().setUseDialUp(true);
                logger.info("SSHSessionFactory initialized");
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "error starting SSHSessionFactory", ex);
                finalStatus = "avctNmmInactive";
            }
    
            try {
                ConfigFileManager.getInstance().initialize(AcsConfigFileIntfFactory.getInstance());
                logger.info("ConfigFileManager initialized");
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "error starting ConfigFileManager", ex);
                finalStatus = "avctNmmInactive";
            }
            
            try
            {
                // The event handler is initialized before ListenerHelper receives it, then
                // listeners for the "acsEvent" kind are registered for six appliance type ids.
                AcsEventHandler.getInstance().initialize();
                ListenerHelper.getInstance().setNmmEventHandler(AcsEventHandler.getInstance());
                ListenerHelper.getInstance().setNmmServerHandler(NmmServerPropertiesHandler.getInstance());
                m_managementIntf.getNotifications().registerListeners("acsEvent", "avctAcs1");
                m_managementIntf.getNotifications().registerListeners("acsEvent", "avctAcs4");
                m_managementIntf.getNotifications().registerListeners("acsEvent", "avctAcs8");
                m_managementIntf.getNotifications().registerListeners("acsEvent", "avctAcs16");
                m_managementIntf.getNotifications().registerListeners("acsEvent", "avctAcs32");
                m_managementIntf.getNotifications().registerListeners("acsEvent", "avctAcs48");
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "Error initializing the ACS notification listeners. ", ex);
                finalStatus = "avctNmmInactive";
            }
            
            // Outside any try, so a failure here escapes doStart and is handled by run.
            String pluginVersion = NMMProperties.getInstance().getProperty("Dsview.plugin.version");
            DSViewHelper.setDSPluginVersion(pluginVersion);
        }
        // On failure the status is set twice, inactive then shutting down, before the stopper
        // thread is started.
        m_managementIntf.setOperationalStatus(finalStatus);
        if ("avctNmmInactive".equals(finalStatus)) {
            m_managementIntf.setOperationalStatus("avctNmmShuttingDown");
            AcsNmmStopper stopper = new AcsNmmStopper(m_addOnIntf);
            stopper.start();
        }
    }

    @Override
    public void run()
    {
        try
        {
            doStart();
        }
        catch (Exception ex)
        {
            // An exception escaping doStart marks the plug-in inactive and, like doStart's own
            // failure path, starts the stopper.
            logger.log(Level.SEVERE, "error starting AcsNmm", ex);
            m_managementIntf.setOperationalStatus("avctNmmInactive");
            m_managementIntf.setOperationalStatus("avctNmmShuttingDown");
            AcsNmmStopper stopper = new AcsNmmStopper(m_addOnIntf);
            stopper.start();
        }
        finally
        {
            // Logged in both outcomes, using the logger's name as the source class.
            logger.exiting(logger.getName(), "start-up finished"); 
        }
    }
}
