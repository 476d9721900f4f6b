package com.valtarex.alterpath.common.controller;

import com.valtarex.alterpath.common.business.CycUnitFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.event.EventNotificationTypeTO;
import com.valtarex.alterpath.common.to.base.event.EventTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Snmp event Controller, contains the basic logic to show/manager events on the snmp or syslog
 * forms
 */
public abstract class AbsTrapsAndEventsController extends BaseController {
	
    private static Logger logger = LoggerUtil.getLogger();	

    /**
     * The event is enabled and sends SNMP traps, but no syslog messages.
     */
    public static final String NOTIFICATION_SNMP_MODE_KEY =
        "form.snmp.traps.modetype.snmp";

    /**
     * The event is enabled and sends syslog messages, but no SNMP traps.
     */
    public static final String NOTIFICATION_SYSLOG_MODE_KEY =
        "form.snmp.trap.modetype.syslog";

    /**
     * The event is enabled and sends both SNMP traps and syslog messages.
     */
    public static final String NOTIFICATION_SYSLOG_AND_SNMP_MODE_KEY =
        "form.snmp.trap.modetype.bothmode";

    /**
     * The event is disabled.
     */
    public static final String NOTIFICATION_DISABLED_KEY =
        "form.snmp.trap.modetype.disabled";

    public AbsTrapsAndEventsController() {
        super();
    }

    /**
     * <pre>
     *  method called by DSView
     *  will be called when the user click on save while the events are on SNMP trap mode.
     * </pre>
     */
    public void executeEnableSnmpTrapMode() {
        logger.info("executeEnableSnmpTrapMode...");
        saveEventsImp(NOTIFICATION_SNMP_MODE_KEY);
    }

    /**
     * <pre>
     *   method called by DSView
     *   will be called when the user click on save while the events are on syslog mode.
     * </pre>
     */
    public void executeEnableSyslogEventMode() {
        logger.info("executeEnableSyslogEventMode...");
        saveEventsImp(NOTIFICATION_SYSLOG_MODE_KEY);
    }

    /**
     * method called by DS View
     */
    public void executeEnableBothMode() {
        logger.info("executeEnableBothMode...");
        saveEventsImp(NOTIFICATION_SYSLOG_AND_SNMP_MODE_KEY);
    }

    public void executeDisableEvent() {
        logger.info("executeDisableEvent...");
        saveEventsImp(NOTIFICATION_DISABLED_KEY);
    }

    /**
     * Replaces every option of "applianceEventList" with the unit's events, keyed by appliance
     * event id as text. The list is cleared only after the facade call succeeds.
     */
    @Override
    protected void populateCardImpl() {

        logger.info(this.getClass().getName() + " populate card()...");
        setCardId("snmpTraps");
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        Map values = fd.getPropertyOptionsMap("applianceEventList");
        CycUnitFacade facade = getUnitFacade();
        UnitUCTO ucto = null;
        try {

            ucto = getUnit();
            facade.getEventList(ucto);
            values.clear();
            // Subclasses fill in event names before rows are built from them.
            loadEventNames(ucto.getEventList());
            EventTO to;
            for (ListIterator events = ucto.getEventList().listIterator(); events.hasNext();) {
                to = (EventTO) events.next();
                values.put("" + to.getApplianceEventId(), convertEventTOIntoRow(to));
            }
        } catch(ApplicationException ex) {
            logger.log(Level.SEVERE, "unable to populate form", ex);
            addErrorMesssage("error.unable.to.getconfiguration", ex);
        }
    }

    /**
     * Transforms a EventTO into a row of notification mode and event name, using this order, to be
     * showed on the appliance event list of snmpTraps page
     */
    protected List convertEventTOIntoRow(EventTO to) {
        // Column order is fixed: localized mode first, event name second.
        List row = new ArrayList();
        row.add(getNotificationMode(to));
        row.add(to.getEventName());
        return row;
    }

    /**
     * Transforms the event is enable/is monitored and the mode of the event to be showed on the
     * dialog properly
     */
    private String getNotificationMode(EventTO to) {
        // A disabled event, or one without a notification type, shows as disabled. So does an
        // enabled event with both message kinds off. The localized label is returned, not the key.
        String resultKey = NOTIFICATION_DISABLED_KEY;
        if(to.getStatus() && (to.getEventNotificationType() != null)) {
            boolean isSNMPMsgEnable = to.getEventNotificationType().getIsSNMPTrapMsgEnable();
            boolean isSyslogMsgEnable = to.getEventNotificationType().getIsSysLogMsgEnabled();
            if(isSNMPMsgEnable && isSyslogMsgEnable) {
                resultKey = NOTIFICATION_SYSLOG_AND_SNMP_MODE_KEY;
            } else if(isSNMPMsgEnable) {
                resultKey = NOTIFICATION_SNMP_MODE_KEY;
            } else if(isSyslogMsgEnable) {
                resultKey = NOTIFICATION_SYSLOG_MODE_KEY;
            }
        }
        return super.loadKeyFromNNMProperty(resultKey);
    }

    /**
     * Creates an EventTO list using the EventTOs id as stored on selectedData and the mode to set
     * the app monitor event and notifications mode
     */
    private List createEventTOsList(Collection selectedData, String mode) {

        // Any other mode, the disabled key included, leaves all three flags false. A single
        // EventNotificationTypeTO instance is shared by every event built here.
        List eventList = new ArrayList();
        EventNotificationTypeTO eventNotifTo = new EventNotificationTypeTO();
        boolean isEventEnable = false;
        boolean isSNMPEnable = false;
        boolean isSyslogEnable = false;
        if(NOTIFICATION_SYSLOG_AND_SNMP_MODE_KEY.equals(mode)) {
            isEventEnable = true;
            isSNMPEnable = true;
            isSyslogEnable = true;
        } else if(NOTIFICATION_SNMP_MODE_KEY.equals(mode)) {
            isEventEnable = true;
            isSNMPEnable = true;
            isSyslogEnable = false;
        } else if(NOTIFICATION_SYSLOG_MODE_KEY.equals(mode)) {
            isEventEnable = true;
            isSNMPEnable = false;
            isSyslogEnable = true;
        }
        eventNotifTo.setIsSNMPTrapMsgEnable(isSNMPEnable);
        eventNotifTo.setIsSysLogMsgEnabled(isSyslogEnable);
        String eventId = null;
        EventTO event = null;
        Iterator iter = selectedData.iterator();
        while(iter.hasNext()) {
            eventId = (String) iter.next();
            if(eventId != null) {
                event = new EventTO();
                // Ids are the option keys set in populateCardImpl. A non-numeric id throws
                // NumberFormatException, which reaches the Throwable handler in saveEventsImp.
                event.setApplianceEventId(Integer.parseInt(eventId));
                event.setStatus(isEventEnable);
                event.setEventNotificationType(eventNotifTo);
                eventList.add(event);
            }
        }
        return eventList;
    }

    protected CycUnitFacade getUnitFacade() {
        return CycUnitFacade.getInstance();
    }

    protected void saveEvents(List selectedEvents) throws ApplicationException {
        CycUnitFacade facade = getUnitFacade();
        UnitUCTO unit = getUnit();
        // The unit's event list is replaced by the selected events only.
        unit.setEventList(selectedEvents);        
        facade.saveEventList(unit);
    }

    private void saveEventsImp(String mode) {
        ControllerData cd = getControllerData();
        try {
            if(logger.isLoggable(Level.INFO)) {
                logger.entering(this.getClass().getName(), "saveEvents()...with mode=" + mode);
            }
            FormData fd = cd.getCardForm();
            Collection selectedData = fd.getPropertyValues("applianceEventList");
            List selectedEventList = createEventTOsList(selectedData, mode);
            saveEvents(selectedEventList);
        } catch(Throwable th) {
            logger.log(
                Level.SEVERE,
                "unable to save events. " + this.getClass().getName() + " saveEventsImp() method failed",
                th);
            addErrorMesssage("error.unable.to.save", th);
        }
    }

    public abstract void loadEventNames(List eventList);
}
