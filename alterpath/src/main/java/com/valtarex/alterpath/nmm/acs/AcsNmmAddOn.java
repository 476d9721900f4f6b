/*
 * Serves as the entry point the DSView host uses to get the ACS plug-in's management interfaces.
 * setup must run first. It takes the DSView interface from the setup map, builds one
 * implementation for each of the six supported interfaces, and hands the repository service to
 * RepositoryHandler. When INFO logging is enabled, each implementation is wrapped in a JDK dynamic
 * proxy with a TimerInvocationHandler; otherwise the bare objects are stored. The getters return
 * those fields, so they give null until setup has completed, and no web-request interface is
 * offered.
 */
package com.valtarex.alterpath.nmm.acs;

import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.RepositoryHandler;
import com.valtarex.alterpath.nmm.common.TimerInvocationHandler;
import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.DialupManagementInterface;
import com.valtarex.dsview.external.nmmapi.FaultManagementInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;
import com.valtarex.dsview.external.nmmapi.OperationInterface;
import com.valtarex.dsview.external.nmmapi.ToolInterface;
import com.valtarex.dsview.external.nmmapi.WebRequestInterface;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AcsNmmAddOn implements NmmAddOnInterface
{
    private static Logger logger = LoggerUtil.getLogger();

    /**
     * Assigned from the setup map before any implementation is built, because
     * AcsNmmManagementImpl's constructor reads it back through getDSViewInterface.
     */
    private DSViewInterface m_dsview;
    private NmmManagementInterface m_nmmMgmt;
    private FaultManagementInterface m_faultManagement;
    private ConfigManagementInterface m_configManagement;
    private OperationInterface m_operationInterface;
    private ToolInterface m_tool;
    private DialupManagementInterface m_dialupInterface;

    public void setup(Map setupMap) throws DSViewException
    {
        m_dsview = (DSViewInterface) setupMap.get("dsviewInterface");
        // A missing dsviewInterface entry aborts setup before any other field is assigned.
        if (m_dsview == null)
        {
            throw new DSViewException();
        }
        // The choice is made once per setup call, so changing the log level later does not wrap or
        // unwrap the stored implementations.
        if (logger.isLoggable(Level.INFO))
        {
            // Each proxy implements only the single interface listed, so callers cannot cast it to
            // the implementation class. The handler receives every call made through that
            // interface.
            m_nmmMgmt = (NmmManagementInterface) Proxy
                    .newProxyInstance(this.getClass().getClassLoader(),
                            new Class[] { NmmManagementInterface.class },
                            new TimerInvocationHandler(
                                    new AcsNmmManagementImpl(this)));
            m_faultManagement = (FaultManagementInterface) Proxy
                    .newProxyInstance(
                            this.getClass().getClassLoader(),
                            new Class[] { FaultManagementInterface.class },
                            new TimerInvocationHandler(new AcsFaultManagementImpl(
                                    this)));
            m_configManagement = (ConfigManagementInterface) Proxy
                    .newProxyInstance(this.getClass().getClassLoader(),
                            new Class[] { ConfigManagementInterface.class },
                            new TimerInvocationHandler(
                                    new AcsNmmConfigManagementImpl(this)));
            m_operationInterface = (OperationInterface) Proxy.newProxyInstance(
                    this.getClass().getClassLoader(),
                    new Class[] { OperationInterface.class },
                    new TimerInvocationHandler(new AcsNmmOperationImpl(this)));
            m_tool = (ToolInterface) Proxy.newProxyInstance(this.getClass()
                    .getClassLoader(), new Class[] { ToolInterface.class },
                    new TimerInvocationHandler(new AcsNmmToolImpl(this)));
            m_dialupInterface = (DialupManagementInterface) Proxy
                    .newProxyInstance(
                            this.getClass().getClassLoader(),
                            new Class[] { DialupManagementInterface.class },
                            new TimerInvocationHandler(
                                    new AcsDialupManagementImpl(this)));
            // Runs in both branches, after all six implementations are created.
            RepositoryHandler.createHandler(m_dsview.getRepositoryService());
        }
        else
        {
            // Same construction order as the proxied branch, with each implementation stored
            // directly.
            m_nmmMgmt = new AcsNmmManagementImpl(this);
            m_faultManagement = new AcsFaultManagementImpl(this);
            m_configManagement = new AcsNmmConfigManagementImpl(this);
            m_operationInterface = new AcsNmmOperationImpl(this);
            m_tool = new AcsNmmToolImpl(this);
            m_dialupInterface = new AcsDialupManagementImpl(this);
            RepositoryHandler.createHandler(m_dsview.getRepositoryService());
        }
    }

    public DSViewInterface getDSViewInterface()
    {
        return m_dsview;
    }

    public FaultManagementInterface getFaultManagementInterface()
    {
        return m_faultManagement;
    }

    public ConfigManagementInterface getConfigManagementInterface()
    {
        return m_configManagement;
    }

    public OperationInterface getOperationInterface()
    {
        return m_operationInterface;
    }

    public ToolInterface getToolInterface()
    {
        return m_tool;
    }

    public NmmManagementInterface getNmmManagementInterface()
    {
        return m_nmmMgmt;
    }

    public WebRequestInterface getWebRequestInterface() throws DSViewException
    {
        // Always throws, so the host can never obtain a web-request handler from this add-on.
        throw new DSViewException("NOT SUPPORTED");
    }

    public DialupManagementInterface getDialupManagementInterface()
            throws DSViewException
    {
        // Returns whatever setup stored: either a proxy or the plain AcsDialupManagementImpl.
        return m_dialupInterface;
    }
}
