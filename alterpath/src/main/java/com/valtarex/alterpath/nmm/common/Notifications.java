/*
 * Manages three DSView notification registrations: SNMP traps, syslog and server properties. Each
 * registration builds a filter map, creates the matching listener and keeps the filter id returned
 * by the notification service so it can be unregistered later. A null filter id means not
 * registered, which makes each register call a no-op when repeated and lets a registration be made
 * again after it is removed. registerListeners stores the event name and unit type that the
 * listeners are built from, so it should run before any direct register call.
 */
package com.valtarex.alterpath.nmm.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.DSViewListener;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class Notifications
{

    private static Logger logger = LoggerUtil.getLogger();

    /**
     * Ids returned by register, one per filter; each stays null while its filter is not
     * registered.
     */
    private String m_szSnmpTrapsFilterId;

    private String m_szSyslogFilterId;

    private String m_szServerPropertiesFilterId;

    private DSViewInterface m_dsviewInterface;

    private String m_szEvent;
    
    private String m_szUnitType;


    public Notifications(DSViewInterface dsviewInterface)
    {
        m_dsviewInterface = dsviewInterface;
    }

    /**
     * Registers the notifications (smmp traps, syslog, server properties)
     * receiver. Registrations already in place are kept.
     * 
     * @param szEvent
     *            the event type that the listener will receive
     * @param szUnitType
     *            the unit type passed to the server properties listener
     * @throws DSViewException
     */
    public void registerListeners(String szEvent, String szUnitType) throws DSViewException
    {
        // A later call with different values does not change listeners already registered, because
        // the null checks skip those registrations.
        m_szEvent = szEvent;
        m_szUnitType = szUnitType;

        logger.info("registerListeners for " + szEvent + " " + szUnitType);

        // Registrations run in this order; if one throws DSViewException, the ones after it are
        // not attempted.
        registerNotificationsSnmpTraps();
        registerNotificationsSyslog();
        registerNotificationsServerProperties();
    }

    /**
     * Removes only the trap and syslog registrations; the server properties one stays until
     * unregisterNotificationsServerChanges is called.
     */
    public void unregisterListeners() throws DSViewException
    {
        unregisterNotificationsSnmpTraps();
        unregisterNotificationsSyslog();
    }

    private void registerNotificationsSnmpTraps() throws DSViewException
    {
        if (m_szSnmpTrapsFilterId == null)
        {
            DSViewListener listener = new NmmTrapNotificationListener(
                    m_szEvent, m_dsviewInterface);

            @SuppressWarnings("rawtypes")
            Map registrationMap = new HashMap();
            registrationMap.put(
                    "AvctClassification",
                    "avctSnmpTrapFilter");

            m_szSnmpTrapsFilterId = m_dsviewInterface.getNotificationService()
                    .register(registrationMap, listener);
        }
    }

    private void unregisterNotificationsSnmpTraps() throws DSViewException
    {
        if (m_szSnmpTrapsFilterId != null)
        {
            m_dsviewInterface.getNotificationService().unregister(
                    m_szSnmpTrapsFilterId);
            // Clearing the id lets a later register call create and register a fresh listener.
            m_szSnmpTrapsFilterId = null;
        }
    }

    public void registerNotificationsSyslog() throws DSViewException
    {
        if (m_szSyslogFilterId == null)
        {
            DSViewListener listener = new NmmSyslogNotificationListener(
                    m_szEvent, m_dsviewInterface);

            @SuppressWarnings("rawtypes")
            Map registrationMap = new HashMap();
            registrationMap.put(
                    "AvctClassification",
                    "avctSyslogFilter");

            m_szSyslogFilterId = m_dsviewInterface.getNotificationService()
                    .register(registrationMap, listener);
        }
    }

    public void unregisterNotificationsSyslog() throws DSViewException
    {
        if (m_szSyslogFilterId != null)
        {
            m_dsviewInterface.getNotificationService().unregister(
                    m_szSyslogFilterId);
            m_szSyslogFilterId = null;
        }
    }

    public void registerNotificationsServerProperties() throws DSViewException
    {
        if (m_szServerPropertiesFilterId == null)
        {
            // This listener is built from the unit type, whereas the trap and syslog listeners are
            // built from the event name.
            DSViewListener listener = new NmmServerPropertiesListener(m_szUnitType,
                    m_dsviewInterface);

            @SuppressWarnings("rawtypes")
            Map registrationMap = new HashMap();
            registrationMap
                    .put(
                            "AvctClassification",
                            "avctServerPropertiesFilter");

            @SuppressWarnings("rawtypes")
            Map serverFilterMap = new HashMap();
            serverFilterMap
                    .put(
                            "AvctClassification",
                            "avctServerProperties");
            serverFilterMap.put(
                    "AvctAddress",
                    "localhost");
            registrationMap
                    .put(
                            "AvctServerProperties",
                            serverFilterMap);

            m_szServerPropertiesFilterId = m_dsviewInterface
                    .getNotificationService().register(registrationMap,
                            listener);
        }
    }

    public void unregisterNotificationsServerChanges() throws DSViewException
    {
        if (m_szServerPropertiesFilterId != null)
        {
            m_dsviewInterface.getNotificationService().unregister(
                    m_szServerPropertiesFilterId);
            m_szServerPropertiesFilterId = null;
        }
    }
}
