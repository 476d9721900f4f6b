package com.valtarex.alterpath.nmm.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.DSViewListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens for syslog notifications sent from an appliance to the DSView server.
 *
 */
public class NmmSyslogNotificationListener implements DSViewListener
{
	static private Logger logger = LoggerUtil.getLogger();
	private String m_szName;
	private DSViewInterface m_dsviewInterface;

	public NmmSyslogNotificationListener(String szName, DSViewInterface dsviewInterface)
	{
		m_szName = szName;
		m_dsviewInterface = dsviewInterface;
	}

	/**
	 * Reacts on notifications for syslog events that are forwarded from
	 * appliances managed by this DSView NMM Addon. On each syslog notification
	 * from DSView, the appropriate event is declared on the DSView event bus.
	 * The intent behind declaring this new even on the event bus is to allow
	 * other interested NMM Addons to catch this event and act upon it. The new
	 * event name is built from this listener's name and the original event id.
	 *
	 * @param notificationMap
	 *                Notification map containing all necessary information to
	 *                deduce the legacy event ID and populate the corresponding
	 *                relevant argument values
	 */
	public void notification(Map notificationMap)
	{
		logger.log(Level.FINE, "Syslog listener for " + m_szName + " received " + notificationMap);
		Map unitMap = (Map) notificationMap.get("AvctUnit");
		String[] args = null;
		Integer evtId = (Integer) notificationMap.get("AvctEventId");
		String timeStamp = (String) notificationMap.get("AvctTimeStamp");
		String evtMessage = (String) notificationMap.get("AvctMessage");
		// Holds one entry keyed by this notification's event id. It is passed to the event handler
		// before the loop below declares one event per entry.
		Map<Integer, Map> eventIdsMap = new HashMap<Integer, Map>();

		eventIdsMap.put(evtId, unitMap);
		// before calling the syslog hookup method, strip the syslog prefix up to
		// "]: " and any trailing line breaks from the message

		if (evtMessage != null)
		{
			// Example: "host sshd[12]: Login ok\r\n" becomes "Login ok". With no text after "]: ",
			// args stay null and the event carries no AvctEventArgs.
			int argIndex = evtMessage.indexOf("]: ");
			if (argIndex != -1 && evtMessage.length() > (argIndex + 3))
			{
				evtMessage = evtMessage.substring(argIndex + 3);
				int endIndex = evtMessage.length() - 1;
				while (endIndex >= 0 && (evtMessage.charAt(endIndex) == '\r' || evtMessage.charAt(endIndex) == '\n'))
				{
					endIndex--;
				}
				evtMessage = evtMessage.substring(0, endIndex + 1);
				args = ListenerHelper.getInstance().getNmmEventHandler().getArgsFromSyslog(evtId, evtMessage, eventIdsMap);
			}
		}
		// assemble the data needed for us to properly declare an event
		Map eventMap = new HashMap();
		eventMap.put("AvctClassification", "avctEvent");
		if (args != null) eventMap.put("AvctEventArgs", args);
		Iterator<Map.Entry<Integer, Map>> i = eventIdsMap.entrySet().iterator();

		while (i.hasNext())
		{
			Map.Entry<Integer, Map> entry = i.next();

			// The name is the listener name followed by the id; a null id gives the suffix "null".
			eventMap.put("AvctEventName", m_szName + entry.getKey());
			eventMap.put("AvctEventUnit", entry.getValue());

			try
			{
				// The same eventMap is reused per entry with its name and unit overwritten. A
				// failed add is logged and not retried.
				m_dsviewInterface.getRepositoryService().addElement(eventMap);
			} catch (DSViewException dsviewException)
			{
				logger.log(Level.SEVERE, "Encountered problem adding event", dsviewException);
			}
		}
	}
}
