package com.valtarex.alterpath.nmm.acs;

import com.valtarex.alterpath.common.business.ConnectionFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.modem.DialUpManager;
import com.valtarex.alterpath.common.to.Environment;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.acs.business.SessionFacade;
import com.valtarex.alterpath.nmm.acs.to.AcsConnectionUCTO;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.acs.to.session.SessionUCTO;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
import com.valtarex.alterpath.nmm.pm.resource.IpduCommandHelper;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.alterpath.nmm.pm.to.base.OutletTO;
import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.FaultManagementInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Responsible to bring the status and the session information of ds view targets/controlers
 */
public class AcsFaultManagementImpl implements FaultManagementInterface, DSViewConstantsInterface {

	/* Logger */
	private static Logger log = LoggerUtil.getLogger();

	private AcsNmmAddOn m_acsNmmAddOn;

	/** Constructor will take AddOn as an argument */
	public AcsFaultManagementImpl(AcsNmmAddOn myFirstAddOn) {
		m_acsNmmAddOn = myFirstAddOn;
	}

	/**
	 * Returns the status of the unit and its connections, or the status derived from an event.
	 */
	public Map getStatusInformation(Map entityMap) throws DSViewException {
		// A null map is rejected before the try block, so it is not logged.
		if (entityMap == null) {
			throw new IllegalArgumentException("getStatusInformation got a null entityMap");
		}
		try {
			return getStatusInformationImpl(entityMap);
		} catch (RuntimeException ex) {
			log.log(Level.SEVERE, "error in getStatusInformationImpl", ex);
			throw ex;
		} catch (DSViewException ex) {
			log.log(Level.SEVERE, "error in getStatusInformationImpl", ex);
			throw ex;
		}
	}

	/**
	 * Returns the status of targets and controlers, either from an event (trap) or by polling the unit.
	 * @param entityMap:represents targets or controlers.
	 * @return Map containing the status of targets and controlers including session and owner ,power status, operation status.
	 */
	private Map getStatusInformationImpl(Map entityMap) throws DSViewException {
		Map statusData = new HashMap();
		// 1. The status is for events (map is of type avctTrap)
		String classification = (String) entityMap.get("AvctClassification");
		// Trap maps are handled before AvctAddress is read, because their status comes from the
		// event and not from polling.
		if ("avctTrap".equals(classification)) {
			log.info("FaultManagement.getStatusInformation() for event");
			return getStatusFromEvent(entityMap);
		}

		// 2. The status is for the unit (map is of type avctUnit)
		String pollingUnitIP = (String) entityMap.get("AvctAddress");
		log.info("FaultManagement.getStatusInformation() entry " + pollingUnitIP);
		AcsFacade acsFacade = AcsFacade.getInstanceAcs();
		boolean isFirmwareNg330 = false;
		try {
			isFirmwareNg330 = acsFacade.isMinimumVersionRequired(
					new AcsUnitUCTO(NmmHelper.convertUnitEntityMapShallow(entityMap)),
					"3.3.0");
		} catch (ApplicationException e) {
			e.printStackTrace();
		}
		// A failed version check leaves this flag false, so the unit is polled with the pre-3.3.0
		// path.
		if (isFirmwareNg330) {
			statusData = getStatusInformationImpl_330(entityMap);
			log.fine("getStatusInformation " + pollingUnitIP
					+ " returning " + statusData);
			log.info("FaultManagement.getStatusInformation() exit " + pollingUnitIP);
			return statusData;
		}
		// during discovery or the wizard, the last status map saved for this unit is reused
		if (Environment.isInsideDiscovery(pollingUnitIP) || Environment.isInsideWizardProcess(pollingUnitIP)) {
			Map lastStatusMap = Environment.getLastStatusMap(pollingUnitIP);
			if (lastStatusMap != null) {
				return lastStatusMap;
			}
		}

		// The inside-get-status flag is cleared in the finally block, so it is reset even when
		// polling throws. The result is saved there as well, which feeds the early return above.
		try {
			// Lets set a flag that this thread is inside getStatusInformationImpl
			Environment.setInsideGetStatus(pollingUnitIP);

			// the status is for the unit itself
			acsFacade = AcsFacade.getInstanceAcs();
			AcsUnitUCTO acsUnit = null;
			try {
				acsUnit = acsFacade.getStatus(new AcsUnitUCTO(NmmHelper.convertUnitEntityMapShallow(entityMap)));
			} catch (ApplicationException e) {
				throw new DSViewException("Unable to get status for unit " + entityMap.get("AvctAddress"), e);
			}
			// get the unit operational/power status
			String operationalStatus = null;
			// Only codes 10 and 11 map to an operational status, and only 14 and 15 to a power
			// status. Any other code leaves the value null in the avctRoot entry.
			if (acsUnit.getOperationalStatus() == 10) {
				operationalStatus = "avctResponding";
			} else if (acsUnit.getOperationalStatus() == 11) {
				operationalStatus = "avctNotResponding";
			}
			String powerStatus = null;
			if (acsUnit.getPowerStatus() == 14) {
				powerStatus = "avctOn";
			} else if (acsUnit.getPowerStatus() == 15) {
				powerStatus = "avctOff";
			}

			SessionFacade sessFacade = SessionFacade.getInstance();
			Map activeSessions = new HashMap();
			try {
				activeSessions = sessFacade.getConnectionIDToInUse(acsUnit);
			} catch (ApplicationException e) {
				throw new DSViewException("Unable to get active sessions list for " + acsUnit.getAddress(), e);
			}
			String szClassification = (String) entityMap.get("AvctClassification");
			// AvctClassification must be non-null here. For any classification other than avctUnit
			// the result is an empty map.
			if (szClassification.equals("avctUnit")) {
				statusData.put("avctRoot", getStatusMap(operationalStatus, null, powerStatus));
				// get the status of each connection
				// Put each status in map acucording DSView instructions
				// e.g: Map.put(avctRoot|1)=status(1)
				// Map.put(avctRoot|2)=status(2)
				if (acsUnit.getConnectionList().size() == 0) {
					// no connections
					return statusData;
				}

				// Only enabled ports go into this map of connection id to protocol, which is
				// written to the DSView database after the loop. A unit with no connections
				// returns before that update.
				Map ports = new HashMap();
				List conns = acsUnit.getConnectionList();
				for (Iterator i = conns.iterator(); i.hasNext();) {
					AcsConnectionUCTO conn = (AcsConnectionUCTO) i.next();
					// A null target type stays null and appears as "null" in the outlet keys. Any
					// non-null type other than avctGenericPmdServerTech is reported as avctSpc.
					String powerConnType = conn.getTargetType();
					if (powerConnType != null) {
						if (powerConnType.equals("avctGenericPmdServerTech")) {
							powerConnType = "avctPmd";
						} else {
							powerConnType = "avctSpc";
						}
					}
					String connId = conn.getId();
					ProfileUCTO acsProfileUCTO = conn.getProfile();

					if (conn.getPortEnabled() == true)
						ports.put(connId, acsProfileUCTO.getProtocol());

					String port = Integer.toString(conn.getAEndPort());
					// Ready for dasy chain
					String parentPortID = conn.getId();
					if ("ipdu".equals(acsProfileUCTO.getProtocol())) {
						conn.getConnectionList();
						for (Iterator outlets = conn.getConnectionList().listIterator(); outlets.hasNext();) {
							AcsConnectionUCTO outlet = (AcsConnectionUCTO) outlets.next();
							if ("avctPower".equals(outlet.getConnectionType())) {
								Map mapSessionStatusByType = new HashMap();
								// Example: port 2, type avctPmd, parent "p2" and outlet "5" give
								// "avctRoot|2,avctPmd,p2|5,avctPower,5".
								String outletRelationShip = "avctRoot" + "|" + port + "," + powerConnType + "," + parentPortID + "|" + outlet.getId() + ","
										+ "avctPower" + "," + outlet.getId();
								String connPowerStatus = null;
								if (outlet.getPowerStatus() == 20) {
									connPowerStatus = "avctOn";
								} else if (outlet.getPowerStatus() == 21) {
									connPowerStatus = "avctOff";
								} else if (outlet.getPowerStatus() == 23) {
									connPowerStatus = "avctLockedOn";
								} else if (outlet.getPowerStatus() == 24) {
									connPowerStatus = "avctLockedOff";
								} else {
									// In this branch any power code other than 20, 21, 23 and 24
									// becomes avctUnknown. The serial branch below leaves
									// unmatched codes null.
									connPowerStatus = "avctUnknown";
								}
								log.info("====>status info ======>outletRelationShip==" + outletRelationShip + "===>PowerStatus==" + connPowerStatus);

								statusData.put(outletRelationShip, getStatusMap("avctResponding", mapSessionStatusByType, connPowerStatus));
							}

						}

					} else {
						String connOperationalStatus = null;
						if (conn.getOperationalStatus() == 10) {
							connOperationalStatus = "avctResponding";
						} else if (conn.getOperationalStatus() == 12) {
							connOperationalStatus = "avctNotAvailable";
						} else if (conn.getOperationalStatus() == 11) {
							connOperationalStatus = "avctNotResponding";
						}

						String connPowerStatus = null;
						if (conn.getPowerStatus() == 20) {
							connPowerStatus = "avctOn";
						} else if (conn.getPowerStatus() == 21) {
							connPowerStatus = "avctOff";
						} else if (conn.getPowerStatus() == 23) {
							connPowerStatus = "avctLockedOn";
						} else if (conn.getPowerStatus() == 24) {
							connPowerStatus = "avctLockedOff";
						} else if (conn.getPowerStatus() == 22) {
							connPowerStatus = "avctUnknown";
						}

						String sessionStatus = null;
						// A port counts as active when its id is a key of the map returned by
						// SessionFacade.
						if (activeSessions.containsKey(connId)) {
							sessionStatus = "avctActive";
						} else {
							sessionStatus = "avctIdle";
						}
						Map mapSessionStatusByType = new HashMap();
						mapSessionStatusByType.put("avctSerial", sessionStatus);
						// Example: A-end port 3 gives "avctRoot|3,avctSerial,<connection id>".
						String relationShip = "avctRoot" + "|" + port + "," + "avctSerial" + "," + connId;
						statusData.put(relationShip, getStatusMap(connOperationalStatus, mapSessionStatusByType, connPowerStatus));
						log.finer("====>status info ======>SerialrelationShip==" + relationShip + "===>PowerStatus==" + connPowerStatus + "====>connOperationalStatus==" + connOperationalStatus);
					}
				}
				updateDSViewDB(entityMap, ports);
			}
		} finally {
			Environment.unSetInsideGetStatus(pollingUnitIP);
			// the data is saved for later calls during discovery or the wizard
			if (statusData != null) {
				Environment.saveLastStatusMap((String) entityMap.get("AvctAddress"), statusData);
			}

		}
		log.fine("getStatusInformation " + pollingUnitIP + " returning " + statusData);
		log.info("FaultManagement.getStatusInformation() exit " + pollingUnitIP);
		return statusData;

	}

	/**
	 * Same contract as getStatusInformationImpl, but for 3.3.0 firmware. IPDU ports are not read
	 * from the connection list; their outlet status comes from one IpduCommandHelper call after
	 * the loop.
	 */
	private Map getStatusInformationImpl_330(Map entityMap) throws DSViewException {

		Map statusData = new HashMap();
		String pollingUnitIP = (String) entityMap.get("AvctAddress");
		if (Environment.isInsideDiscovery(pollingUnitIP) || Environment.isInsideWizardProcess(pollingUnitIP)) {
			Map lastStatusMap = Environment.getLastStatusMap(pollingUnitIP);
			if (lastStatusMap != null) {
				return lastStatusMap;
			}
		}

		try {
			// Lets set a flag that this thread is inside getStatusInformationImpl
			Environment.setInsideGetStatus(pollingUnitIP);

			// the status is for the unit itself
			AcsFacade acsFacade = AcsFacade.getInstanceAcs();
			AcsUnitUCTO acsUnit = null;
			try {
				acsUnit = acsFacade.getSerialStatus(new AcsUnitUCTO(NmmHelper
						.convertUnitEntityMapShallow(entityMap)));
			} catch (ApplicationException e) {
				throw new DSViewException("Unable to get status for unit "
						+ entityMap.get("AvctAddress"), e);
			}
			// get the unit operational/power status
			String operationalStatus = null;
			if (acsUnit.getOperationalStatus() == 10) {
				operationalStatus = "avctResponding";
			} else if (acsUnit.getOperationalStatus() == 11) {
				operationalStatus = "avctNotResponding";
			}
			String powerStatus = null;
			if (acsUnit.getPowerStatus() == 14) {
				powerStatus = "avctOn";
			} else if (acsUnit.getPowerStatus() == 15) {
				powerStatus = "avctOff";
			}
			// adding serial connection status
			SessionFacade sessFacade = SessionFacade.getInstance();
			Map activeSessions = new HashMap();
			try {
				activeSessions = sessFacade.getConnectionIDToInUse(acsUnit);
			} catch (ApplicationException e) {
				throw new DSViewException("Unable to get active sessions list for "
						+ acsUnit.getAddress(), e);
			}
			String szClassification = (String) entityMap.get("AvctClassification");
			// Non-unit maps get an empty result, which is still saved in the finally block.
			if (!szClassification.equals("avctUnit")) {
				return statusData;
			}
			statusData.put("avctRoot", getStatusMap(operationalStatus, null, powerStatus));
			if (acsUnit.getConnectionList().size() == 0) {
				// no connections
				return statusData;
			}

			Map ports = new HashMap();
			List conns = acsUnit.getConnectionList();
			Iterator i = conns.iterator();
			while (i.hasNext()) {
				AcsConnectionUCTO conn = (AcsConnectionUCTO) i.next();
				String powerConnType = conn.getTargetType();
				if (powerConnType != null) {
					if (powerConnType.equals("avctGenericPmdServerTech")) {
						powerConnType = "avctPmd";
					} else {
						powerConnType = "avctSpc";
					}
				}
				String connId = conn.getId();
				ProfileUCTO acsProfileUCTO = conn.getProfile();

				if (conn.getPortEnabled() == true)
					ports.put(connId, acsProfileUCTO.getProtocol());

				String port = Integer.toString(conn.getAEndPort());
				conn.getId();
				// IPDU ports are reported by the IPDU status command below
				if ("ipdu".equals(acsProfileUCTO.getProtocol())) {
					continue;
				}
				// serial port profiles
				String connOperationalStatus = null;
				if (conn.getOperationalStatus() == 10) {
					connOperationalStatus = "avctResponding";
				} else if (conn.getOperationalStatus() == 12) {
					connOperationalStatus = "avctNotAvailable";
				} else if (conn.getOperationalStatus() == 11) {
					connOperationalStatus = "avctNotResponding";
				}

				String connPowerStatus = null;
				if (conn.getPowerStatus() == 20) {
					connPowerStatus = "avctOn";
				} else if (conn.getPowerStatus() == 21) {
					connPowerStatus = "avctOff";
				} else if (conn.getPowerStatus() == 23) {
					connPowerStatus = "avctLockedOn";
				} else if (conn.getPowerStatus() == 24) {
					connPowerStatus = "avctLockedOff";
				} else if (conn.getPowerStatus() == 22) {
					connPowerStatus = "avctUnknown";
				}

				String sessionStatus = null;
				if (activeSessions.containsKey(connId)) {
					sessionStatus = "avctActive";
				} else {
					sessionStatus = "avctIdle";
				}
				Map mapSessionStatusByType = new HashMap();
				mapSessionStatusByType.put("avctSerial", sessionStatus);
				String relationShip = "avctRoot" + "|" + port + "," + "avctSerial"
						+ "," + connId;
				statusData.put(relationShip, getStatusMap(connOperationalStatus,
						mapSessionStatusByType, connPowerStatus));
				log.finer("====>status info ======>SerialrelationShip==" + relationShip
						+ "===>PowerStatus==" + connPowerStatus + "====>connOperationalStatus=="
						+ connOperationalStatus);

			}

			// put the IPDU status command
			IpduCommandHelper ich = null;
			try {
				ich = new IpduCommandHelper(pollingUnitIP, entityMap);
				Map ipduStatusMap = ich.getIpduStatus(entityMap);
				if (ipduStatusMap != null) {
					// putAll overwrites any serial entry that has the same key. An
					// ApplicationException from the helper leaves the serial statuses in place.
					statusData.putAll(ipduStatusMap);
				}
			} catch (ApplicationException e) {
				e.printStackTrace();
			} finally {
				if (ich != null) {
					// Once constructed, the helper is closed on every path.
					ich.close();
				}
			}

			updateDSViewDB(entityMap, ports);
		} finally {
			Environment.unSetInsideGetStatus(pollingUnitIP);
			// the data is saved for later calls during discovery or the wizard
			if (statusData != null) {
				Environment.saveLastStatusMap((String) entityMap.get("AvctAddress"), statusData);
			}

		}
		return statusData;
	}

	/**
	 * Updates the ports' configuration of the controller in the DSView database asynchronously.
	 * @param entityMap: represents the controller
	 * @param ports: ports' configurations
	 */
	private void updateDSViewDB(final Map entityMap, final Map ports) {
		// The database write runs on a new low-priority thread for each call and is never joined.
		// The status result is therefore returned without waiting, and a failure in that thread
		// does not reach the caller. The thread keeps using both maps after this method returns.
		Thread th = new Thread() {

			@Override
			public void run() {
				AcsNmmToolImpl.setPortsMap(entityMap, ports);
				log.log(Level.FINE, "finish update");
			}
		};
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}

	/**
	 * Builds one status entry. The session map may be null, which stores a null avctSessionStatus.
	 */
	private Map getStatusMap(String szOperationalStatus, Map mapSessionStatusByType, String szPowerStatus) {
		Map map = new HashMap();
		map.put("AvctOperationalStatus", szOperationalStatus);
		map.put("avctSessionStatus", mapSessionStatusByType);
		map.put("AvctPowerStatus", szPowerStatus);
		return map;
	}

	/**
	 * @param controllerMap: The map for controller, target with type avtctUnit (controller) or avctTarget
	 * @param targetMap:The map for target, in case that target type is a element from controller
	 * @return sessionMap :map of array which represents the all sessions found to controller
	 *         or sessionMap which represents the all session found fro the list of connection
	 *         found from target map
	 * @throws DSViewException
	 */
	public Map getSessionInformation(Map controllerMap, Map targetMap) throws DSViewException {

		log.log(Level.INFO, "FaultManagement.getSessionInformation entry");
		if (controllerMap == null) {
			log.log(Level.SEVERE, "controllerMap map is nulll");
			throw new DSViewException("Dsview core passed null controller map");
		}
		if (targetMap == null) {
			log.log(Level.SEVERE, "targetMap map is nulll");
			throw new DSViewException("Dsview core passed null target map");
		}
		Map sessionsMap = new HashMap();
		String szClassification = (String) controllerMap.get("AvctClassification");
		Long oid_controller = (Long) controllerMap.get("AvctOid");
		Long oid_target = (Long) targetMap.get("AvctOid");
		SessionFacade acsSessionFacade = SessionFacade.getInstance();
		try {
			// The controller's own sessions are listed only when it is an avctUnit and both maps
			// carry the same AvctOid. In that case controllerMap's AvctOid must be non-null.
			AcsUnitUCTO acsUnit = new AcsUnitUCTO(NmmHelper.convertUnitEntityMap(controllerMap));

			// the controller itself was asked: get all its sessions
			if ("avctUnit".equals(szClassification) && oid_controller.equals(oid_target)) {
				// get all sessions for controller
				log.log(Level.INFO, "getSessionInformation for " + controllerMap.get("AvctName") + " " + controllerMap.get("AvctAddress"));
				List allActiveSessions = acsSessionFacade.getSessions(acsUnit);
				sessionsMap = createSessionMap(allActiveSessions);
			} else {
				ConnectionFacade connectionFacade = ConnectionFacade.getInstance();
				// we are searching the connections for the target map
				log.log(Level.INFO, "getSessionInformation for targets");
				List connections = (List) targetMap.get("AvctAConnections");
				// Connections missing from the target map are looked up in the DSView database
				// instead.
				if (connections == null || connections.size() == 0) {
					// the A end connections were not set in the target map, so search the connection database
					log.log(Level.SEVERE, "DSView core did not return the connections to for "
							+ targetMap.get("AvctName") + " and acs device " + controllerMap.get("AvctName"));
					log.log(Level.WARNING, "Trying to get the connections from DSVIEW database");
					connections = connectionFacade.getTargetConnections(targetMap, controllerMap);
				}
				// When no connections are found at all, an empty map without AvctList is returned.
				// createSessionMap, by contrast, always sets AvctList.
				if (connections != null && connections.size() > 0) {
					List connectionUCTOlist = new ArrayList();
					for (ListIterator iter = connections.listIterator(); iter.hasNext();) {
						Map connectionMap = (Map) iter.next();
						if (connectionMap != null) {
							// only serial, SPC and PMD connections are used
							String connType = (String) connectionMap.get("AvctType");
							// Only serial, SPC and PMD connections are passed on; all other types
							// are dropped.
							if ("avctSerial".equals(connType)
									|| "avctSpc".equals(connType)
									|| "avctPmd".equals(connType)) {
								connectionUCTOlist.add(NmmHelper.convertConnectionMap(connectionMap));
							}
						}

					}

					List portSessions;
					if (connectionUCTOlist.size() > 0) {
						portSessions = acsSessionFacade.getListSessionForConnection(connectionUCTOlist, acsUnit);
					} else {
						portSessions = new ArrayList();
					}

					sessionsMap = createSessionMap(portSessions);
				}
			}
		} catch (ApplicationException e) {
			log.log(Level.SEVERE, "Error ocured while getting the session information -->", e);
			throw new DSViewException("Error ocured while getting the session information", e);
		}
		log.log(Level.INFO, "FaultManagement.getSessionInformation exit");
		return sessionsMap;
	}

	/**
	 * disconnectSession. Kills the session by its process id.
	 * @param: Map controllerMap
	 * @param: Map targetMap
	 * @param: Map sessionMap to disconnect
	 * @throw DSViewException
	 */
	public void disconnectSession(Map controllerMap, Map targetMap, Map sessionMap) throws DSViewException {
		List listofSessionsTodisconnect = new ArrayList();
		SessionFacade acsSessionFacade = SessionFacade.getInstance();
		try {
			AcsUnitUCTO acsUnit = new AcsUnitUCTO(NmmHelper.convertUnitEntityMap(controllerMap));
			String processId = (String) sessionMap.get("AvctId");
			// Only an all-digit AvctId is killed, which matches the String.valueOf(pid) written by
			// createSessionMap. Any other id returns without doing anything. A digit string above
			// Integer.MAX_VALUE makes parseInt throw, and that is reported as a DSViewException.
			if (processId != null && processId.matches("\\d++")) {
				SessionUCTO session = new SessionUCTO();
				session.setPid(Integer.parseInt(processId));
				listofSessionsTodisconnect.add(session);
				acsSessionFacade.killSession(listofSessionsTodisconnect, acsUnit);
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Fail to kill session");
			log.log(Level.SEVERE, "controllerMap unit ip=" + controllerMap.get("AvctAddress"));
			log.log(Level.SEVERE, "controllerMap unit name=" + controllerMap.get("AvctName"));
			throw new DSViewException("fail to kill session", e);
		}

	}

	/**
	 * create the map of sessions
	 * @param sessions:List of sessions
	 * @return Map which represents the list of sessions
	 */
	private Map createSessionMap(List sessions) {
		// Mode and type are declared outside the loop. A session whose type is neither "Serial"
		// nor "Power Device" therefore takes the values of the previous session. Before the first
		// match they stay null, and their keys are left out.
		String sessionMode = null;
		String sessionType = null;
		List listSessions = new ArrayList();
		Map mapTestData = new HashMap();
		for (ListIterator iter = sessions.listIterator(); iter.hasNext();) {
			SessionUCTO session = (SessionUCTO) iter.next();
			Map mapSessionInfo = new HashMap();
			Map mapSession = new HashMap();
			if ("Serial".equalsIgnoreCase(session.getSessionType())) {
				sessionMode = "avctSerial";
				sessionType = "avctSerial";
			} else if ("Power Device".equalsIgnoreCase(session.getSessionType())) {
				// power device sessions are reported as serial sessions
				sessionMode = "avctSerial";
				sessionType = "avctSerial";
			}
			// Example: port 4 gives "avctRoot|4,avctSerial,<device>".
			String connPath = "avctRoot" + "|" + session.getPort() + "," + "avctSerial" + "," + session.getDevice();
			mapSession.put("avctId", connPath);
			if (sessionMode != null) {
				mapSessionInfo.put("AvctMode", sessionMode);
			}
			if (sessionType != null) {
				mapSessionInfo.put("AvctType", sessionType);
			}
			mapSessionInfo.put("AvctIpAddress", session.getIp());
			mapSessionInfo.put("AvctPort", (Object) (new Integer(session.getPort())));
			mapSessionInfo.put("AvctUser", session.getUser());
			mapSessionInfo.put("AvctOwner", session.getUser());
			// AvctId holds the pid as text; disconnectSession reads it back and parses it.
			mapSessionInfo.put("AvctId", String.valueOf(session.getPid()));
			mapSessionInfo.put("AvctStartTime", new Long(session.getSessionStartTime()));
			mapSession.put("AvctAttributes", mapSessionInfo);
			listSessions.add(mapSession);
		}

		// The result is always {"AvctList": list}, and the list is empty when there are no
		// sessions.
		mapTestData.put("AvctList", listSessions);

		return mapTestData;
	}

	/**
	 * Get Status from Event. The event is translated into the status equivalent to the unit or connection.
	 * The event can be for: unit reboot, idle sessions, sessions started and ended, unit ping results,
	 * outlets turned on or off.
	 * @param trapMap
	 * @return
	 * @throws DSViewException
	 */
	private Map getStatusFromEvent(Map trapMap) throws DSViewException {
		Map statusData = new HashMap();
		// AvctSpecificId must be present. Its intValue selects the branch, and any unmatched id
		// only gets the default unit entry at the end.
		Integer eventid = (Integer) trapMap.get("AvctSpecificId");
		ConnectionFacade connectionFacade = ConnectionFacade.getInstance();
		Map unit = (Map) trapMap.get("AvctUnit");
		if (unit == null) {
			throw new DSViewException("Unable to get data from the unit ");
		}
		DialUpManager.getInstance().primaryNetworkUp(unit);

		log.info("FaultManagement.getStatusInformation returning unit status for event  "
				+ eventid.intValue());
		String connectionIDprefix = "ttyS";
		boolean unitStatusUpdated = false;
		// Every branch that reads a port needs these bindings to be present. The toString of the
		// bound value is used as the port number.
		Map varBindings = (Map) trapMap.get("AvctSnmpVarBindings");
		if (eventid.intValue() == 1) {
			// Unit reboots.
			log.info("FaultManagement.getStatusInformation() processing event 1");
			Map mapSessionStatusByType = new HashMap();
			mapSessionStatusByType.put("avctSerial", "avctIdle");
			statusData.put("avctRoot", getStatusMap("avctNotResponding",
					mapSessionStatusByType, "avctOff"));
			unitStatusUpdated = true;

			// mark every port as not available
			Map unitMap = (Map) trapMap.get("AvctUnit");
			Map map = (Map) trapMap.get("AvctExtendedProperties");
			if (map != null) {
				String maxPort = (String) map.get("maxPort");
				if (maxPort != null) {
					int maxConnections = Integer.parseInt(maxPort);
					// Marks ports 1 to maxPort as not available, e.g. maxPort "4" gives keys
					// ending in ttyS1 to ttyS4. All these entries share one session map instance.
					// maxPort must be a decimal string.
					for (int i = 1; i <= maxConnections; i++) {
						statusData.put("avctRoot" + "|" + i + "," + "avctSerial" + "," + connectionIDprefix + i,
								getStatusMap("avctNotAvailable",
										mapSessionStatusByType, "avctUnknown"));
					}

				}
			}

		} else if (eventid.intValue() == 2) {
			log.info("FaultManagement.getStatusInformation() processing event 2");
			Map mapSessionStatusByType = new HashMap();
			mapSessionStatusByType.put("avctSerial", "avctActive");
			statusData.put("avctRoot", getStatusMap("avctResponding",
					mapSessionStatusByType, "avctOn"));
			unitStatusUpdated = true;

		} else if (eventid.intValue() == 3) {
			// An idle session was detected.
			log.info("FaultManagement.getStatusInformation() processing event 3");
			Map mapSessionStatusByType = new HashMap();
			mapSessionStatusByType.put("avctSerial", "avctIdle");
			statusData.put("avctRoot", getStatusMap("avctResponding",
					mapSessionStatusByType, "avctOn"));
			unitStatusUpdated = true;

		} else if (eventid.intValue() == 5) {
			// A session on a port starts.
			log.info("FaultManagement.getStatusInformation() processing event 5");
			String portNumber = varBindings.get(".1.3.6.1.4.1.2925.4.6.3").toString();
			Map mapSessionStatusByType = new HashMap();
			mapSessionStatusByType.put("avctSerial", "avctActive");
			// Example: a port binding of 2 gives "avctRoot|2,avctSerial,ttyS2".
			statusData.put("avctRoot" + "|" + portNumber + "," + "avctSerial" + ","
					+ connectionIDprefix + portNumber, getStatusMap("avctResponding",
					mapSessionStatusByType, "avctOn"));

		} else if (eventid.intValue() == 6) {
			// A session on a port ended.
			log.info("FaultManagement.getStatusInformation() processing event 6");
			String portNumber = varBindings.get(".1.3.6.1.4.1.2925.4.6.3").toString();
			Map mapSessionStatusByType = new HashMap();
			mapSessionStatusByType.put("avctSerial", "avctIdle");
			statusData.put("avctRoot" + "|" + portNumber + "," + "avctSerial" + ","
					+ connectionIDprefix + portNumber, getStatusMap("avctResponding",
					mapSessionStatusByType, "avctOn"));

		} else if (eventid.intValue() == 9) {
			// UnitPingAlertSatisfied.
			log.info("FaultManagement.getStatusInformation() processing event 9");
			String portNumber = varBindings.get(".1.3.6.1.4.1.2925.4.6.3").toString();
			statusData.put("avctRoot" + "|" + portNumber + "," + "avctSerial" + ","
					+ connectionIDprefix + portNumber, getStatusMap("avctResponding",
					null, "avctOn"));

		} else if (eventid.intValue() == 10) {
			// UnitPingAlertFailed.
			log.info("FaultManagement.getStatusInformation() processing event 10");
			String portNumber = varBindings.get(".1.3.6.1.4.1.2925.4.6.3").toString();
			statusData.put("avctRoot" + "|" + portNumber + "," + "avctSerial" + ","
					+ connectionIDprefix + portNumber, getStatusMap("avctNotResponding",
					null, "avctOff"));

		} else if (eventid.intValue() == 23) {
			// no status change
		} else if (eventid.intValue() == 36) {
			// An outlet has been turned on.
			log.info("FaultManagement.getStatusInformation() processing event 36 - Outlet turned on");
			String portNumber = varBindings.get(".1.3.6.1.4.1.2925.4.6.3").toString();
			String ipduNumber = varBindings.get(".1.3.6.1.4.1.2925.4.6.10").toString();
			String socketNumber = varBindings.get(".1.3.6.1.4.1.2925.4.6.11").toString();
			// the IPDUs connected in daisy chain on the port
			List connectedIPDUS = connectionFacade.getConnectedIpduAppliances(portNumber, unit);
			String outletRelationShip;
			try {
				outletRelationShip = buildConnectionPathBySocket(
						convertConnectionListIntoOrderedMap(connectedIPDUS), portNumber,
						socketNumber, ipduNumber, unit);
			} catch (ApplicationException e) {
				throw new DSViewException("Event "
						+ eventid.intValue() + " - Unable to get status for unit "
						+ unit.get("AvctAddress"), e);
			}
			// If no PM in the chain matches, the key is null, which HashMap accepts.
			statusData.put(outletRelationShip, getStatusMap("avctResponding", null,
					"avctOn"));

		} else if (eventid.intValue() == 37) {
			// An outlet has been turned off.
			log.info("FaultManagement.getStatusInformation() processing event 37 - Outlet turned off");
			String portNumber = varBindings.get(".1.3.6.1.4.1.2925.4.6.3").toString();
			String ipduNumber = varBindings.get(".1.3.6.1.4.1.2925.4.6.10").toString();
			String socketNumber = varBindings.get(".1.3.6.1.4.1.2925.4.6.11").toString();

			List connectedIPDUS = connectionFacade.getConnectedIpduAppliances(portNumber, unit);
			String outletRelationShip;
			try {
				outletRelationShip = buildConnectionPathBySocket(
						convertConnectionListIntoOrderedMap(connectedIPDUS), portNumber,
						socketNumber, ipduNumber, unit);
			} catch (ApplicationException e) {
				throw new DSViewException("Event "
						+ eventid.intValue() + " - Unable to get status for unit "
						+ unit.get("AvctAddress"), e);

			}
			statusData.put(outletRelationShip, getStatusMap("avctNotResponding",
					null, "avctOff"));

		}
		// we set the map for unit in any case
		if (!unitStatusUpdated) {
			statusData.put("avctRoot", getStatusMap("avctResponding", null,
					"avctOn"));

		}
		return statusData;
	}

	/**
	 * convertConnectionListIntoOrderedMap will convert the List of connections into a map
	 * ordered by the PM number in the daisy chain. Identifiers starting with ttyS get the key 1,
	 * the others use the number following "__PM" in the identifier.
	 * @param connectionList: List of details about all connections
	 * @return map: Map which will arrange all the PM components by ttyS or PM order
	 */
	private Map convertConnectionListIntoOrderedMap(List connectionList) {
		final String ATTR_POWER_CONNECTION_TYPE_PREFIX_WTHOUT_FEWAMILY = "__PM";
		// sorted by keys
		Map orderedMap = new TreeMap();
		String connectionIdentifier;
		Map connectionMap;
		for (int i = 0; i < connectionList.size(); i++) {
			connectionMap = (Map) connectionList.get(i);
			connectionIdentifier = (String) connectionMap.get("AvctIdentifier");
			// Any identifier starting with "ttyS" is taken as the first PM in the chain.
			// AvctIdentifier must be non-null here.
			if (connectionIdentifier.startsWith("ttyS")) {
				orderedMap.put(new Integer(1), connectionMap);
			} else {
				int pmStrPos = connectionIdentifier.indexOf(ATTR_POWER_CONNECTION_TYPE_PREFIX_WTHOUT_FEWAMILY);
				// The text after "__PM" becomes the key, e.g. "...__SerialPort1__PM3" gives 3. A
				// non-numeric remainder makes new Integer throw NumberFormatException.
				String key = connectionIdentifier.substring(pmStrPos
						+ ATTR_POWER_CONNECTION_TYPE_PREFIX_WTHOUT_FEWAMILY.length(),
						connectionIdentifier.length());
				orderedMap.put(new Integer(key), connectionMap);
			}
		}
		return orderedMap;
	}

	/**
	 * buildConnectionPathBySocket it will calculate the Outlet connection identifier from relation "ipdu port. pmNumer and socket"
	 * @param orderedConnectionMap: Ordered map for all Pm components, indexed by the place in the daisy chain
	 * @param auxPort: the port where the PM is connected
	 * @param socket: socket number. It is converted to the overall socket by adding the outlets
	 * of the previous PMs in the daisy chain
	 * @param pmNumber: PM order in the daisy chain
	 * @param unitMap: map cotaining the data for Valtarex contoller
	 * @return outletRelationShip:relation map key used by dsview for correlate the on or off action with appropriated outlet
	 * @throws ApplicationException
	 */
	private String buildConnectionPathBySocket(Map orderedConnectionMap, String auxPort,
			String socket, String pmNumber, Map unitMap) throws ApplicationException, DSViewException {
		Iterator it = orderedConnectionMap.entrySet().iterator();
		String outletRelationShip = null;
		int currentReadOutlets = 0;
		int socketNumber = Integer.valueOf(socket).intValue();
		ConnectionFacade connectionFacade = ConnectionFacade.getInstance();
		Map.Entry entry;
		int pmNumberInTheRow;
		int targetPmNumber;
		Map connectionMap;
		Map zend;
		String ipduType;
		List targets;
		int outletsInThisPM;
		int calculatedSocketNumber;
		// Walks the PMs in ascending daisy-chain order and adds up the outlets of every PM placed
		// before the first one whose position is at or past pmNumber. That sum turns a per-PM
		// socket into a chain-wide outlet number. Example: PM1 and PM2 have 8 outlets each,
		// pmNumber is "3" and socket is "2", so 8 + 8 + 2 = 18. With auxPort "1" this gives
		// "avctRoot|1,<type>,pmsInDaisyChain__SerialPort1__PM3|18,avctPower,18".
		while (it.hasNext()) {
				entry = (Map.Entry) it.next();
				pmNumberInTheRow = ((Integer) entry.getKey()).intValue();
				targetPmNumber = (Integer.parseInt(pmNumber));
				connectionMap = (Map) entry.getValue();
				zend = (Map) connectionMap.get("AvctZEnd");
				ipduType = (String) connectionMap.get("AvctType");
				targets = connectionFacade.getConnectedTargets(zend);
				outletsInThisPM = targets.size();

				calculatedSocketNumber = 0;
				outletsInThisPM = targets.size();
				if (pmNumberInTheRow >= targetPmNumber) {
					// add all outlets from the previous PMs in order to calculate the correct socket
					calculatedSocketNumber = currentReadOutlets
							+ socketNumber;
					// connectionPath be like :-
					// avctRoot|1,avctPM,pmsInDaisyChain__SerialPort1__PM1|3,avctPower,3
					outletRelationShip = "avctRoot" + "|" + auxPort + ","
							+ ipduType + ","
							+ "pmsInDaisyChain__SerialPort" + auxPort
							+ "__PM" + pmNumber
							+ "|" + calculatedSocketNumber + ","
							+ "avctPower" + ","
							+ calculatedSocketNumber;
					break;
				}
			currentReadOutlets = currentReadOutlets + outletsInThisPM;
		}
		// Null when the map is empty or when no PM position reaches pmNumber.
		return outletRelationShip;
	}

	/**
	 * Get status for the specific connections. Each connection is a comma separated string; the port
	 * follows the last '|' of the first field and the fifth field is the outlet number.
	 * 
	 * @param 			unit (controler)
	 * @param 			connections
	 * @return 			Map		the connections' information
	 * @throws 			DSViewException
	 */
	public Map getStatusInformation(Map unit, List connections) throws DSViewException {
		log.info("FaultManagement.getStatusInformation() for connections of "
				+ unit.get("AvctAddress") + " entry");
		Map statusData = new HashMap();
		try {
			// check firmware
			AcsFacade acsFacade = AcsFacade.getInstanceAcs();
			UnitUCTO unitUCTO = NmmHelper.convertUnitEntityMapShallow(unit);
			// Units at firmware 3.3.0 or later get all connection statuses from one
			// IpduCommandHelper command. Older units are queried port by port through IpduFacade.
			if (acsFacade.isMinimumVersionRequired(unitUCTO, "3.3.0")) {
				IpduCommandHelper ich = null;
				try {
					ich = new IpduCommandHelper((String) unit.get("AvctAddress"), unit);
					statusData = ich.getStatusCommand(unit, connections);
					log.fine("getStatusInformation connections "
							+ unit.get("AvctAddress") + " returning " + statusData);
				} catch (ApplicationException e) {
					throw new DSViewException("Unable to get power status for unit "
							+ unit.get("AvctAddress"), e);
				} finally {
					if (ich != null) {
						ich.close();
					}
				}
			} else {
				// port and outlet number are the keys used to find
				// the relation between connection and outlet
				Map outletsByIPDU = new HashMap();
				Map connectionsMap = new HashMap();

				Iterator iterator = connections.iterator();
				while (iterator.hasNext()) {
					String connection = (String) iterator.next();
					String[] col = Utils.stringParseByAnyChar(connection, ',');
					// The port is the text after the last '|' of field 0, and the outlet number is
					// field 4. For example, "avctRoot|1,avctPmd,x|3,avctPower,3" gives port "1"
					// and outlet "3".
					String port = col[0].substring(col[0].lastIndexOf("|") + 1);
					String outletNumber = col[4];
					// The "port#outlet" key lets each returned outlet be matched back to the exact
					// connection string the caller sent.
					connectionsMap.put(port + "#" + outletNumber, connection);
					OutletTO outlet = new OutletTO();
					outlet.setOutletNumber(Integer.parseInt(outletNumber));
					// Outlets are grouped by port so that the IPDU is queried only once per port.
					if (outletsByIPDU.containsKey(port)) {
						List outletList = (List) outletsByIPDU.get(port);
						outletList.add(outlet);
						outletsByIPDU.remove(port);
						outletsByIPDU.put(port, outletList);
					} else {
						List outletList = new ArrayList();
						outletList.add(outlet);
						outletsByIPDU.put(port, outletList);
					}
				}
				IpduTO ipdu = new IpduTO();
				ipdu.setIp((String) unit.get("AvctAddress"));
				ipdu.setControllerMap(unit);
				try {
					IpduFacade ipduFacade = IpduFactory.createIpdu();
					Iterator iterator1 = outletsByIPDU.entrySet().iterator();
					while (iterator1.hasNext()) {
						Map.Entry outletsIPDU = (Map.Entry) iterator1.next();
						int port = Integer.parseInt((String) outletsIPDU.getKey());
						List outletstList = (List) outletsIPDU.getValue();
						ipdu.setPort(port);
						// The same IpduTO is reused for every port. The port is set before the
						// call, and the outlet list is read back from it after the call. An outlet
						// returned without a matching request maps to a null connection key.
						ipduFacade.getIpduInformation(ipdu, outletstList);
						outletstList = ipdu.getOutletList();
						Iterator iterator2 = outletstList.iterator();
						while (iterator2.hasNext()) {
							OutletTO outlet = (OutletTO) iterator2.next();
							Map mapElemStatus = new HashMap();
							mapElemStatus.put("AvctPowerStatus", getPowerStatus(outlet));
							mapElemStatus.put("avctSessionStatus", new HashMap());
							mapElemStatus.put("AvctOperationalStatus", "avctResponding");
							String connection = (String) connectionsMap.get(port + "#"
									+ outlet.getOutletNumber());
							statusData.put(connection, mapElemStatus);
						}
					}
					log.fine("getStatusInformation connections "
							+ unit.get("AvctAddress") + " returning " + statusData);
				} catch (ApplicationException e) {
					throw new DSViewException("Unable to get power status for unit "
							+ unit.get("AvctAddress"), e);
				}
			}
		} catch (ApplicationException e) {
			throw new DSViewException("Unable to get power status for unit "
					+ unit.get("AvctAddress"), e);
		}
		log.info("FaultManagement.getStatusInformation() for connections of "
				+ unit.get("AvctAddress") + " exit");
		return statusData;
	}

	/**
	 * Returns the list of configurable traps; this unit has none.
	 * @param 	controllerMap 	the Map representing the appliance.
	 * @return 	List of Map 	the list of configurable traps.
	 * @throws 	DSViewException
	 */
	public List getConfigurableTraps(Map controllerMap) throws DSViewException {
		ArrayList ar = new ArrayList();
		return ar;
	}

	/**
	 * Configures the traps described.
	 * @param controllerMap 	the Map representing the appliance.
	 * @param trapConfigList 	the List of Map describing the traps to configure.
	 * @throws 					DSViewException
	 */
	public void configureTraps(Map controllerMap, List trapConfigList) throws DSViewException {
		// not needed in ACS
	}

	/**
	 * Both fields are compared ignoring case. Any other pair, including nulls, is avctUnknown.
	 */
	private String getPowerStatus(OutletTO outlet) {
		String powerStatus = "avctUnknown";
		if ("on".equalsIgnoreCase(outlet.getTurn()) && "unlocked".equalsIgnoreCase(outlet.getState())) {
			powerStatus = "avctOn";
		}
		else if ("on".equalsIgnoreCase(outlet.getTurn()) && "locked".equalsIgnoreCase(outlet.getState())) {
			powerStatus = "avctLockedOn";
		}
		else if ("off".equalsIgnoreCase(outlet.getTurn()) && "unlocked".equalsIgnoreCase(outlet.getState())) {
			powerStatus = "avctOff";
		}
		else if ("off".equalsIgnoreCase(outlet.getTurn()) && "locked".equalsIgnoreCase(outlet.getState())) {
			powerStatus = "avctLockedOff";
		}
		return powerStatus;
	}
	
	private void generateEvent(Map unitMap, String eventId, String[] args) {
		try {
			Map eventMap = new HashMap();
			eventMap.put("AvctClassification", "avctEvent");
			eventMap.put("AvctEventName", eventId);
			eventMap.put("AvctEventUnit", unitMap);
			if (args != null) {
				eventMap.put("AvctEventArgs", args);
			}
			DSViewHelperFactory.getInstance().getDSViewInterface().getRepositoryService().addElement(eventMap);
		} catch (DSViewException dsviewException) {
			log.log(Level.SEVERE, "Encountered problem adding event", dsviewException);
		} catch (Throwable ex) {
			log.log(Level.SEVERE, "Encountered problem adding event", ex);
		}
	}
}
