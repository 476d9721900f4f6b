/*
 * Implements the ConfigManagementInterface callbacks for appliance units: single-address and IPv6
 * range discovery, change indicators, renaming ports and IPDU outlets, enrollment and
 * de-enrollment, configuration and firmware file transfer, and version and power data. Each call
 * arrives as untyped maps keyed by Avct attribute names, which are converted into unit transfer
 * objects for AcsFacade, CycUnitFacade, AcsConnectionFacade or the IPDU facades, and the results
 * are turned back into maps. Per-address state is kept in the static Environment flags (inside
 * discovery, wizard, status and a cached indicator MD5) and in a thread-local appliance
 * certificate on SSHSessionFactory, which enroll and deenroll set before contacting the unit and
 * clear in finally blocks. Discovery must accept a unit before configured discovery queries it,
 * and pushing a configuration file runs discovery again to refresh the repository topology.
 */
package com.valtarex.alterpath.nmm.acs;

import com.valtarex.alterpath.common.business.CycUnitFacade;
import com.valtarex.alterpath.common.configfile.PmdLicensesConfigFileHandler;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.modem.DialUpManager;
import com.valtarex.alterpath.common.ssh.CertificatesAndKeysCache;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.to.DiscoveryInfoTO;
import com.valtarex.alterpath.common.to.Environment;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.VersionInfoUCTO;
import com.valtarex.alterpath.common.utils.IPAddressValidation;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.business.AcsConnectionFacade;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.acs.to.AcsConnectionUCTO;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.AidpException;
import com.valtarex.alterpath.nmm.common.AidpHelper;
import com.valtarex.alterpath.nmm.common.DSViewHelper;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.alterpath.nmm.common.TmpFileInputStream;
import com.valtarex.alterpath.nmm.common.discovery.NNMDiscoveryHelper;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
import com.valtarex.alterpath.nmm.pm.resource.CycladesIpduOperationDAO;
import com.valtarex.alterpath.nmm.pm.resource.IpduCommandHelper;
import com.valtarex.alterpath.nmm.pm.resource.IpduSessionFactory;
import com.valtarex.alterpath.nmm.pm.to.base.IpduCascadeTO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.alterpath.nmm.pm.to.base.OutletTO;
import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.protocols.aidp.AidpDiscoverInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AcsNmmConfigManagementImpl implements ConfigManagementInterface {
	private static Logger logger = LoggerUtil.getLogger();
	/**
	 * Add-on that created this object; enroll asks it for the DSViewInterface used while preparing
	 * certificates.
	 */
	private AcsNmmAddOn m_acsNmmAddOn;
	private static Integer m_UnitSyncCounter = new Integer(0);
	private static Boolean m_bUseUnitSyncDefaultInfo = Boolean.TRUE;
	private static Boolean m_bAddConn = Boolean.FALSE;

	/**
	 * Set only by pushConfigurationFile, which fetches the interface and its repository service
	 * before each topology update; no other method reads them.
	 */
	private DSViewInterface dsviewInterface = null;
	private RepositoryService repositoryService = null;

	/**
	 * Task that discoveryByRange runs on its thread pool for one address: it calls discovery with
	 * a fresh, empty info map and yields the first discovered map, or null when nothing was found,
	 * so that address is dropped from the range result.
	 */
	private class DiscoveryCaller implements Callable<Map> {

		private Map map;

		public DiscoveryCaller(Map map) {
			this.map = map;
		}

		public Map call() throws DSViewException {
			Map info = new HashMap();
			List subDiscovery = discovery(map, info);
			if ((subDiscovery == null) || (subDiscovery.isEmpty())) {
				return null;
			}

			Map ret = (Map) subDiscovery.get(0);

			// Only the first map is kept; any further maps are logged and discarded.
			if (subDiscovery.size() > 1) {
				logger
						.warning("returned discovery map contains more then one element");
			}
			return ret;
		}
	}

	public AcsNmmConfigManagementImpl(AcsNmmAddOn myFirstAddOn) {
		m_acsNmmAddOn = myFirstAddOn;

	}

	/**
	 * Fixed family string that discoveryImpl passes to isSupportedModelbyPlugin together with the
	 * model list.
	 */
	private String getProductInfoFromNmmProperty() {
		return "ACS";
	}

	/**
	 * Public entry point: marks the address as inside discovery, runs discoveryImpl without retry,
	 * and logs and rethrows every failure. A DSViewException whose message contains
	 * SSHSessionFactory.MINDTERM_UNKNOWN_ERROR_MSG gets exactly one more attempt with retry set;
	 * that attempt runs inside the catch block, so the address stays marked until it ends and the
	 * finally clears the mark. entityMap must hold AvctAddress as a String.
	 */
	public List discovery(Map entityMap, Map info) throws DSViewException {
		try {
			logger.info("ConfigManagement.discovery entry "
					+ entityMap.get("AvctAddress"));
			Environment.setInsideDiscovery((String) entityMap
					.get("AvctAddress"));
			List list = discoveryImpl(entityMap, info, false);
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("discovery " + entityMap.get("AvctAddress")
						+ " returning " + list);
			}
			return list;
		} catch (RuntimeException ex) {
			logger.log(Level.SEVERE,
					"error in discovery for " + entityMap.get("AvctAddress"), ex);
			throw ex;
		} catch (Error ex) {
			logger.log(Level.SEVERE,
					"error in discovery for " + entityMap.get("AvctAddress"), ex);
			throw ex;
		} catch (DSViewException ex) {
			logger.log(Level.SEVERE,
					"error in discovery for " + entityMap.get("AvctAddress"), ex);
			if ((ex.getMessage() != null)
					&& (ex.getMessage().indexOf(
							SSHSessionFactory.MINDTERM_UNKNOWN_ERROR_MSG) >= 0)) {

				return discoveryImpl(entityMap, info, true);
			}
			throw ex;
		} finally {
			Environment.unSetInsideDiscovery((String) entityMap
					.get("AvctAddress"));
			logger.info("ConfigManagement.discovery exit "
					+ entityMap.get("AvctAddress"));
		}
	}

	/**
	 * Decides whether the unit belongs to this plug-in and, if so, returns configuredDiscovery's
	 * map list; an empty list means the unit is not this plug-in's or could not be reached. The
	 * retry flag only changes what is stored in info when the initial discovery fails.
	 */
	private List discoveryImpl(Map entityMap, Map info, boolean retry)
			throws DSViewException {

		// Models accepted by isSupportedModelbyPlugin; a unit reporting any other model yields an
		// empty list.
		String[] nnmModels = { "ACS1", "ACS4", "ACS8", "ACS16", "ACS32",
				"ACS48" };

		String nnmFamily = getProductInfoFromNmmProperty();

		boolean initialDiscoveryMade = false;

		// Retrieving APIs from NNMDiscoveryHelper, which is a singleton object
		NNMDiscoveryHelper discoveryHelper = NNMDiscoveryHelper.getInstance();// obtaining
																				// interface

		try {
			List list = new ArrayList();
			// pick the oid that is provided by SNMP or ASMP
			String avctSysObjectIdViaAsmp = (String) info
					.get("AvctSysObjectIdViaAsmp");
			String snmpSysoid = (String) info
					.get("AvctSysObjectId");
			// A unit reporting either OID outside this fixed prefix belongs to another product
			// line and gets an empty list; when both OIDs are null the check passes and discovery
			// continues.
			if ((avctSysObjectIdViaAsmp != null && !avctSysObjectIdViaAsmp
					.startsWith(".1.3.6.1.4.1.2925.4"))
					|| (snmpSysoid != null && !snmpSysoid
							.startsWith(".1.3.6.1.4.1.2925.4"))) {
				logger.finest("ASMP OID=" + avctSysObjectIdViaAsmp);
				logger.finest("SNMP OID=" + snmpSysoid);
				logger
						.log(
								Level.INFO,
								"Found ASNMP compliance device and it does not part of ACS so do not do ACS discovery");
				return list;

			}
			// no foreign OID reported, so try to discover the unit on the
			// given ip address
			String szClassification = (String) entityMap
					.get("AvctClassification");
			// Classification is required; error code 1001 is also used below for conversion
			// failures and unsupported classifications.
			if (szClassification == null) {
				throw new DSViewException(1001);
			}

			// True means the checked ports could not be reached; discovery then ends quietly with
			// an empty list instead of an exception.
			boolean connectionFailed = NNMDiscoveryHelper.checkADSAP2andSSHPorts(
					entityMap, info);
			if (connectionFailed == true) {
				return list;
			}
			UnitUCTO unit = null;
			try {
				unit = NmmHelper.convertUnitEntityMapShallow(entityMap);
			} catch (ApplicationException e) {
				String msg = "unable to convert enty map into UNIT";
				logger.log(Level.SEVERE, msg, e);
				throw new DSViewException(msg, 1001, e);
			}
			// At FINER every entity entry is logged except the unit certificate.
			if (logger.isLoggable(Level.FINER)) {
				Iterator iter = entityMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry mapEntry = (Map.Entry) iter.next();
					if (mapEntry.getKey()
							.equals("AvctUnitCertificate"))
						continue;
					logger.finer("[" + mapEntry.getKey() + "]=["
							+ mapEntry.getValue() + "]");
				}
			}
			CycUnitFacade facade = CycUnitFacade.getInstance();
			DiscoveryInfoTO infoDiscovery = null;

			// The first plug-in to probe an address runs the initial discovery and stores the
			// result in info, so later plug-ins reuse it through getAlterpathDiscoveryInfoTO.
			// initialDiscoveryMade records that this call opened the connections, and only then
			// does the unsupported-model branch close them.
			if (!discoveryHelper.hasAlterPathProductDiscoveryMadeOnce(info)) {
				try {
					initialDiscoveryMade = true;
					infoDiscovery = facade.getInitialDiscoveryinfo(unit);
					infoDiscovery = discoveryHelper
							.afterInitialDiscoveryConverintoDiscoveryInfoTO(infoDiscovery);
				} catch (ApplicationException e) {
					logger.log(Level.INFO,
							"Error occured while Try to discover ACS with ip address ="
									+ unit.getAddress(), e);
					// A failure record is built unless this is the first attempt and the message
					// contains the unknown-error constant, in which case info gets no record at
					// all. In both cases every connection to the address is closed and an empty
					// list returned.
					if (retry || e.getMessage() == null
							|| e.getMessage().indexOf(
									SSHSessionFactory.MINDTERM_UNKNOWN_ERROR_MSG) == -1) {
						infoDiscovery = discoveryHelper
								.createFailureCommunicationDiscoveryInfoTO(unit
										.getAddress());
					}
					discoveryHelper.closeAllConnections(unit.getAddress());
					return list;
				} finally {
					// Runs on success and on failure, so info receives whichever DiscoveryInfoTO
					// was produced, if any.
					if (infoDiscovery != null) {
						discoveryHelper.insertDiscoveryInfoMap(info,
								infoDiscovery);
					}
				}
			} else {
				infoDiscovery = discoveryHelper
						.getAlterpathDiscoveryInfoTO(info);
			}
			// Here we check to see if the following product is supported by
			// this Plugin.
			if (discoveryHelper.isSupportedModelbyPlugin(infoDiscovery,
					nnmFamily, nnmModels) == false) {
				logger.info("Unit with ip =" + unit.getAddress() + " is not "
						+ nnmFamily);
				if (initialDiscoveryMade == true) {
					discoveryHelper.closeAllConnections(unit
							.getAddress());
				}
				return list;
			}

			logger.info("It is  an ACS " + infoDiscovery.getProductModel()
					+ " " + unit.getAddress());

			// Only configured discovery is handled here; any other classification is rejected with
			// 1001 even after the model matched.
			if (!(szClassification
					.equals("avctConfiguredDiscovery") || szClassification
					.equals("avctUnit"))) {
				throw new DSViewException(1001);
			}
			return configuredDiscovery(entityMap, info);

		} catch (Throwable e) {
			throw e;
		}
	}

	/*
	 * ACS already added: retrieve the unit information
	 */
	public List configuredDiscovery(Map entityMap, Map info)
			throws DSViewException {
		// Queries the live unit and builds the repository map list; both helpers below write into
		// the first map's extended properties, so they must run after convertUnitUCTO.
		AcsFacade acsFacade = AcsFacade.getInstanceAcs();

		List list = new ArrayList();

		try {
			AcsUnitUCTO acsUnit = null;
			acsUnit = new AcsUnitUCTO(NmmHelper
					.convertUnitEntityMapShallow(entityMap));

			// The address is normalised by IPAddressValidation and written back before the facade
			// query, so the query and the resulting maps use that form.
			IPAddressValidation aip = new IPAddressValidation(acsUnit
					.getAddress(), true);
			acsUnit.setAddress(aip.getAddress());

			UnitUCTO unit = acsFacade.getUnitInformation(acsUnit);

			list = NmmHelper.convertUnitUCTO(unit);

			addPortsProtocolEntry(list, unit, entityMap);

			addIPv6SupportFlag(list, unit, entityMap, acsUnit
					.getFirmwareVersion());
		} catch (ApplicationException ex) {
			// Facade failures become DSViewException with the original as cause, which discovery
			// then checks for the unknown-error message.
			throw new DSViewException(ex);
		}
		NmmHelper.dumpDsViewList(list,
				"AcsNmmConfigManagement configuredDiscovery List Dump");
		return list;
	}

	public List unConfiguredDiscovery(Map entityMap, Map info)
			throws DSViewException {

		// Unconfigured discovery is not supported by this plug-in; the empty list means no units
		// are reported.
		logger.info("ConfigManagement.unconfiguredDiscovery called. Shouldnt be !!!");

		return new ArrayList();
	}

	public List updateDiscoveredUnits(Map controllerMap) throws DSViewException {

		// Likewise nothing is updated for discovered units and an empty list is returned.
		logger.info("ConfigManagement.updateDiscoveredUnits() called. Shouldnt be !!!");

		List list = new ArrayList();
		return list;
	}

	public Map getIndicators(Map entityMap) throws DSViewException {
		Map indicatorsMap = new HashMap();
		String cassification = (String) entityMap.get("AvctClassification");

		// Trap notifications are answered with an empty indicator map; AvctSpecificId must then be
		// an Integer, since intValue is called on it for the log.
		if ("avctTrap".equals(cassification)) {

			Integer eventid = (Integer) entityMap
					.get("AvctSpecificId");
			logger.info("ConfigManagement.getIndicators for event " + eventid);
			logger.info("ConfigManagement.getIndicators returning unit getIndicators for event  "
					+ eventid.intValue());
			return indicatorsMap;

		}

		logger.info("ConfigManagement.getIndicators entry for "
				+ entityMap.get("AvctAddress"));

		// Marks the coming unit access as non-interactive for the dial-up manager before anything
		// contacts the unit.
		DialUpManager.getInstance().willPerformNonInteractiveOperation(
				entityMap);// change nonInterective operation

		String addr = (String) entityMap.get("AvctAddress");

		// While the address is inside a wizard process, the MD5 cached by the last real query is
		// returned instead of contacting the unit.
		if (Environment.isInsideWizardProcess(addr)) {
			String configFileMd5 = Environment.getIndicatorsMD5(addr);
			Map mapSyncInfo = new HashMap();
			mapSyncInfo.put("AvctNameChange", configFileMd5);
			mapSyncInfo.put("avctTopologyChange", configFileMd5);
			indicatorsMap.put("avctRoot", mapSyncInfo);
		} else {
			try {
				AcsFacade acsFacade = AcsFacade.getInstanceAcs();
				AcsUnitUCTO unit = new AcsUnitUCTO(NmmHelper
						.convertUnitEntityMapShallow(entityMap));
				// The same MD5 of the port configuration file serves as both the name and the
				// topology indicator, so any change to that file changes both values at once.
				String configFileMd5 = acsFacade.getPortConfigFileMd5(unit);

				Map mapSyncInfo = new HashMap();
				mapSyncInfo.put("AvctNameChange", configFileMd5);
				mapSyncInfo.put("avctTopologyChange",
						configFileMd5);
				indicatorsMap.put("avctRoot", mapSyncInfo);

				// Cached so calls made later during a wizard process can answer without reaching
				// the unit.
				Environment.setIndicatorsMD5(addr, configFileMd5);
			} catch (ApplicationException ex) {
				throw new DSViewException(
						"Unable to get indicator of topology changes", ex);
			}
		}
		logger.info("ConfigManagement.getIndicators exit for "
				+ entityMap.get("AvctAddress"));
		return indicatorsMap;
	}

	/**
	 * Applies renamed connections to the unit. Keys are connection paths whose second field, split
	 * on '|' and ',', is the port; values are the new names. Serial port names are validated,
	 * gathered in namesList and pushed in one pushPullNames call, while IPDU outlet names are
	 * written one by one through the IPDU DAO. The result maps keys to avctSuccess or avctFailed;
	 * any classification other than avctUnit returns an empty map.
	 */
	public Map pushNames(Map entityMap, Map namesMap) throws DSViewException {
		logger.info("ConfigManagementInterface.pushNames entry");
		Map mapPushNameResults = new HashMap();
		Map invalidNames = new HashMap();
		String szClassification = (String) entityMap
				.get("AvctClassification");
		// AvctClassification must be present, since equals is called on it directly.
		if (szClassification.equals("avctUnit")) {
			try {
				AcsFacade acsFacade = AcsFacade.getInstanceAcs();
				AcsUnitUCTO dsviewUnit = new AcsUnitUCTO(NmmHelper
						.convertUnitEntityMap(entityMap));

				// Converting DsViewList into Alterpath List
				Map namesList = new HashMap();
				Iterator iter = namesMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry mapEntry = (Map.Entry) iter.next();
					String key = (String) mapEntry.getKey();

					// check if this is a power connection
					if (isPowerPort(key)) {
						if (isIPDUOutletPort(key)) {
							CycladesIpduOperationDAO dao = new CycladesIpduOperationDAO();

							dao.setSession(IpduSessionFactory
									.createIpduSession(0));

							IpduTO ipduTO = new IpduTO();

							String ip = (String) entityMap
									.get("AvctAddress");

							ipduTO.setIp(ip);
							ipduTO.setControllerMap(entityMap);
							ipduTO.setPort(Integer.parseInt(getPort(key)));

							OutletTO outletTO = new OutletTO();
							// The outlet number is the text after avctPower plus one separator
							// character; e.g. a key ending in avctPower|3 gives 3. A non-numeric
							// tail throws NumberFormatException, which no catch here handles, so
							// it leaves pushNames.
							String outletNumber = key.substring(key
									.indexOf("avctPower") + "avctPower".length()
									+ 1);
							outletTO.setOutletNumber(Integer
									.parseInt(outletNumber));

							List outlets = new ArrayList();
							outlets.add(outletTO);
							ipduTO.setOutletList(outlets);

							try {
								IpduFacade ipduFacade = IpduFactory
										.createIpdu();
								
								String newOutletName = (String) mapEntry.getValue();
								
								// The IPDU's own entry is the key up to its last '|', and
								// namesMap's value for it supplies the IPDU name; e.g. for P|Q|R
								// the IPDU key is P|Q.
								String ipduKey = key.substring(0, key.lastIndexOf('|'));
								String ipduName = (String) namesMap.get(ipduKey);
								
								ipduTO.setName(ipduName);

								ipduTO = ipduFacade.getIpduInformation(ipduTO,
										outlets);

								// The outlet list is read back from the IpduTO returned by the
								// facade, and its first outlet gets the requested number and new
								// name before the DAO writes it.
								outlets = (ArrayList) ipduTO.getOutletList();
								outletTO = (OutletTO) outlets.get(0);

								outletTO.setOutletNumber(Integer
										.parseInt(outletNumber));
								outletTO.setName(newOutletName);

								IpduCascadeTO ipduCascade = new IpduCascadeTO();

								dao.setOutletName(ipduTO, ipduCascade,
										outletTO);
							} catch (ApplicationException e) {
								// Only an "outlet locked" failure is rethrown, and the outer catch
								// then marks every entry failed. Other outlet errors are reported
								// as failed for that key.
								if (e.getMessage() != null && e.getMessage().indexOf("outlet locked") > 0) {
									e.setErrorKey("box.error.ipdu.outlet.locked.interval");
									throw e;
								}
								// Only failures are recorded for outlets; a successful outlet
								// rename leaves no entry for its key.
								mapPushNameResults.put(key, "avctFailed");
							}

						}

						continue;
					}

					// getPort throws ApplicationException for a malformed key, which the outer
					// catch turns into avctFailed for every key.
					String port = getPort(key);
					String newName = (String) mapEntry.getValue();
					// Empty names and names with characters outside letters, digits, underscore,
					// hyphen and dot go to invalidNames; e.g. srv-01.lab is accepted while my
					// server fails on the space.
					if ((newName == null)
							|| (newName.length() == 0)
							|| (newName
									.matches("^[0-9-a-zA-Z_][0-9a-zA-Z_\\-\\.]*$") == false)) {
						invalidNames.put(key, "avctFailed");
						continue;
					}

					// Each entry is a three-element list of port, an empty middle field and the
					// new name, keyed by port, so two keys naming the same port keep only the one
					// iterated last.
					ArrayList data = new ArrayList();
					data.add(port);
					data.add("");
					data.add(newName);
					namesList.put(port, data); // Service port
					// Success is recorded before anything is pushed; if pushPullNames fails, the
					// outer catch replaces every result with avctFailed.
					mapPushNameResults.put(key, "avctSuccess");
				}

				// The unit is contacted only when at least one serial name passed validation;
				// newUnit carries just address, name, MAC address, controller map and appliance
				// type for the push.
				if (namesList.size() != 0) {
					AcsUnitUCTO newUnit = new AcsUnitUCTO();
					newUnit.setAddress(dsviewUnit.getAddress());
					newUnit.setName(dsviewUnit.getName());
					newUnit.setMacAddress(dsviewUnit.getMacAddress());
					newUnit.setControllerMap(entityMap);
					newUnit.setApplianceType("ACS");
					acsFacade.pushPullNames(dsviewUnit, newUnit, namesList,
							true);
				}
			} catch (ApplicationException ex) {
				// Set a failed flag for all the connections
				mapPushNameResults.clear();
				Iterator iter = namesMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry mapEntry = (Map.Entry) iter.next();
					String key = (String) mapEntry.getKey();
					mapPushNameResults.put(key, "avctFailed");
				}
			}
		}

		// Names that failed validation are reported back to DSView as failed
		mapPushNameResults.putAll(invalidNames);

		return mapPushNameResults;
	}

	/**
	 * Returns the fourth field of a connection path split on '|' and ','; e.g. a|b,c|d gives d.
	 * Paths with fewer than two fields fail the count check and paths with two or three fields run
	 * out of tokens; both end as ApplicationException.
	 */
	private String getIdentifier(String connectionPath)
			throws ApplicationException {
		String id = null;

		try {
			StringTokenizer st = new StringTokenizer(connectionPath, "|,");

			if (st.countTokens() < 2)
				throw new ApplicationException(
						"Error in connection path, connection path missing attributes path= "
								+ connectionPath);

			st.nextToken();
			st.nextToken();
			st.nextToken();
			id = st.nextToken();

			return id;

		} catch (NoSuchElementException e) {
			throw new ApplicationException(
					"Error in connection path, unable to find connection identifier = "
							+ connectionPath);
		}
	}

	/**
	 * Returns the second field of a connection path split on '|' and ','; e.g. a|7,x gives 7. A
	 * path with fewer than two fields raises ApplicationException.
	 */
	private String getPort(String connectionPath) throws ApplicationException {
		String port = null;

		try {
			StringTokenizer st = new StringTokenizer(connectionPath, "|,");

			if (st.countTokens() < 2)
				throw new ApplicationException(
						"Error in connection path, connection path missing attributes path= "
								+ connectionPath);

			st.nextToken();
			port = st.nextToken();

			return port;

		} catch (NoSuchElementException e) {
			throw new ApplicationException(
					"Error in connection path, unable to find connection identifier = "
							+ connectionPath);
		}
	}

	/***
	 * Enrolls the appliance: installs the certificates and pushes the
	 * enrollment configuration.
	 * 
	 */
	public Map enroll(Map entityMap, Map configMap) throws DSViewException {

		// Enrollment order: clear the address's Environment flags, prepare and install
		// certificates, push the enrollment configuration, record port protocols, then save to
		// flash. If anything before the flash save completes fails, the installed certificates are
		// removed and all connections to the address closed, and the exception still propagates.
		logger.info("ConfigManagement.enroll entry");

		String szClassification = (String) entityMap
				.get("AvctClassification");
		// The address is normalised once and that form is used for certificates, sessions and the
		// unit object.
		IPAddressValidation ipAddressValidation = new IPAddressValidation(
				(String) entityMap.get("AvctAddress"));
		String szAddress = ipAddressValidation.getAddress();
		Long unitOid = (Long) entityMap.get("AvctOid");
		String szName = (String) entityMap.get("AvctName");

		szClassification = (String) configMap.get("AvctClassification");

		// Checkbox values count only when they equal on; with portAuthentication on, the method
		// comes from authtype, otherwise the unit's authentication is not set.
		boolean enableAllPorts = "on".equals(configMap.get("enableAllPorts"));
		String portsProtocol = (String) configMap.get("portProtocol");
		String portsAuthentication = null;
		if ("on".equals(configMap.get("portAuthentication")))
			portsAuthentication = (String) configMap.get("authtype");

		// Clears flags left by a wizard, discovery or status check, so later getIndicators calls
		// query the unit instead of the cached wizard MD5.
		Environment.removeInsideWizardProcess(szAddress);
		Environment.unSetInsideDiscovery(szAddress);
		Environment.unSetInsideGetStatus(szAddress);

		boolean secureMode = true;
		// if the secure mode is not present in configMap we default to true
		// (secure mode)
		Boolean secureModeBoolean = (Boolean) configMap
				.get("avctSecureMode");
		if (secureModeBoolean != null)
			secureMode = secureModeBoolean.booleanValue();
		// 
		// Create Unit Map with a Classification of Unit.
		Map map = new HashMap();
		map.put("AvctClassification", "avctUnit");

		// When the entity already has extended properties that same map is updated in place and
		// returned inside map; avctSecureMode is stored as the string true or false, which
		// deenroll reads back.
		Map unitConfigMap = (Map) entityMap
				.get("AvctExtendedProperties");
		if (unitConfigMap == null) {
			unitConfigMap = new HashMap();
		}

		unitConfigMap.put("avctSecureMode", ""
				+ secureMode);
		map.put("AvctExtendedProperties", unitConfigMap);

		// Get/generate the certificate and install on the appliance and sshd
		DSViewHelper dsviewHelper = DSViewHelperFactory.getInstance();
		// Fills map with the unit certificate under AvctUnitCertificate, which is read right after
		// this call.
		dsviewHelper.prepareCertificates(szAddress, unitOid, map,
				m_acsNmmAddOn.getDSViewInterface(), secureMode);

		X509Certificate cert = (X509Certificate) map
				.get("AvctUnitCertificate");
		// Sessions opened by this thread during the push use this certificate; the finally below
		// always resets it to null.
		SSHSessionFactory.getInstance().setThreadLocalApplianceCertificate(
				cert);
		// if an exception occurs below, this method will remove the
		// installed certificate
		// this flag is set to true to prevent it
		boolean keepCertificate = false;
		try {

			AcsUnitUCTO acsUnit = new AcsUnitUCTO();
			acsUnit.setAddress(szAddress);
			acsUnit.setControllerMap(entityMap);
			acsUnit.setEnableAllPorts(enableAllPorts);
			// Translates the requested protocol: ssh becomes socket_ssh, telnet_ssh becomes
			// socket_server_ssh and keep becomes socket_server; any other value leaves the
			// protocol unset. portProtocol must be present, since equals is called on it directly.
			if (portsProtocol.equals("ssh")) {
				acsUnit.setPortsProtocol("socket_ssh");
			} else if (portsProtocol.equals("telnet_ssh")) {
				acsUnit.setPortsProtocol("socket_server_ssh");
			} else if (portsProtocol.equals("keep")) {
				acsUnit.setPortsProtocol("socket_server");
			}

			if (portsAuthentication != null) {
				acsUnit.setPortsAuthentication(portsAuthentication);
			}

			// The returned unit carries the connection list that updatePortsProtocolEntry turns
			// into the portProtocols property of the result.
			acsUnit = pushEnrollmentConfiguration(acsUnit);
			updatePortsProtocolEntry(acsUnit, map);

			// Push Flash update, return exception if we fail
			saveConfigurationToFlash(acsUnit);
			// Reached only after the flash save succeeded, so the certificate rollback in the
			// finally is skipped.
			keepCertificate = true;
		} finally {
			SSHSessionFactory.getInstance()
					.setThreadLocalApplianceCertificate(null);

			if (!keepCertificate) {
				try {
					dsviewHelper
							.clearCertificatesFromAppliance(
									szAddress,
									unitOid,
									(X509Certificate) map
											.get("AvctUnitCertificate"),
									secureMode);
				} catch (Exception ex) {
					logger
							.log(
									Level.SEVERE,
									"error removing certificates, will need to clear certs manually",
									ex);
				}
				SSHSessionFactory.getInstance().closeAllConnectionsTo(
						szAddress);
			}
		}

		try {
			// Opens and closes one session with the new certificate; a failure is only logged and
			// the enrollment result is still returned.
			SSHSession s = SSHSessionFactory.getInstance().createSession(
					szAddress, unitOid, cert);
			s.disconnect();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "error opening SSH connection", ex);
		}
		return map;
	}

	public void deenroll(Map entityMap) throws DSViewException {
		// De-enrollment order: cache supplied certificates, confirm the unit is reachable, remove
		// unlicensed IPDUs, disable data logging and server authentication and push the
		// de-enrollment configuration, then remove certificates and save to flash. Errors from the
		// configuration push are held until the certificates are gone, and the certificate cache
		// and thread-local certificate are cleared on every exit.
		String ipAddress = (String) entityMap.get("AvctAddress");
		logger.info("ConfigManagement.deenroll entry" + ipAddress);
		Long unitOid = (Long) entityMap.get("AvctOid");
		X509Certificate applianceCert = (X509Certificate) entityMap
				.get("AvctUnitCertificate");
		Environment.removeInsideWizardProcess(ipAddress);
		Environment.unSetInsideDiscovery(ipAddress);
		Environment.unSetInsideGetStatus(ipAddress);

		// Keys supplied in the entity map are cached under the unit's OID for the certificate
		// helpers; every exit path below removes that cache again.
		if (entityMap.containsKey("AvctGlobalCertificate")
				|| entityMap.containsKey("AvctCertificate")) {

			DSViewHelperFactory
					.getInstance()
					.addCache(
							unitOid,
							new CertificatesAndKeysCache(
									(X509Certificate) entityMap
											.get("AvctGlobalCertificate"),
									(PrivateKey) entityMap
											.get("AvctGlobalPrivateKey"),
									(X509Certificate) entityMap
											.get("AvctCertificate"),
									(PrivateKey) entityMap
											.get("AvctPrivateKey")));
		}

		SSHSession session;
		try {
			// A session is opened and closed only to confirm reachability; failure ends
			// de-enrollment before anything on the unit is changed.
			session = SSHSessionFactory.getInstance().createSession(ipAddress,
					unitOid, applianceCert);
			session.disconnect();
		} catch (Exception ex) {
			String msg = "Unable to open SSH connection. It will not be possible to complete the de-enroll method.";
			logger.log(Level.SEVERE, msg, ex);
			DSViewHelperFactory.getInstance().removeCache(unitOid);
			throw new DSViewException(msg, ex);
		}

		// secure mode is assumed when no extended properties are present
		boolean secureMode = true;
		Map unitConfigMap = (Map) entityMap
				.get("AvctExtendedProperties");
		// When extended properties exist, only the exact string true keeps secure mode; a missing
		// or different value turns it off.
		if (unitConfigMap != null) {
			String secureModeStr = (String) unitConfigMap
					.get("avctSecureMode");
			secureMode = "true".equals(secureModeStr);
		}
		// Without the appliance certificate nothing can be cleared, so the call fails after
		// dropping the cache.
		if (applianceCert == null) {
			String msg = "no certificate to be cleared";
			logger.severe(msg);
			DSViewHelperFactory.getInstance().removeCache(unitOid);
			throw new DSViewException(msg);
		}
		SSHSessionFactory.getInstance().setThreadLocalApplianceCertificate(
				applianceCert);
		DSViewException exp2 = null;
		RuntimeException rexp = null;
		try {
			// De-enroll the units with ISM-dongles
			try {
				// License file errors are logged only, and de-enrollment goes on.
				PmdLicensesConfigFileHandler pmdLicensesConfigFileHandler = new PmdLicensesConfigFileHandler();
				pmdLicensesConfigFileHandler.removeIPDUsNoLicensed(entityMap);
			} catch (ApplicationException e) {
				logger.log(Level.SEVERE,
						"error to change the pmd license config file", e);
			}
			AcsUnitUCTO dsviewUnit = new AcsUnitUCTO();
			dsviewUnit.setAddress(ipAddress);
			try {
				// Call push De Configuration
				logger.finer("pushDeEnrollmentConfiguration started");

				AcsConnectionFacade acsConnectionFacade = AcsConnectionFacade
						.getInstanceAcs();
				// Data logging and server authentication are disabled before the de-enrollment
				// configuration is pushed; a failure in either is held in exp2 or rexp.
				acsConnectionFacade.disableDlaDlsAndDsviewAuth(entityMap,
						"avctLicenseTypeDataLogging");
				pushDeEnrollmentConfiguration(dsviewUnit);
				logger.finer("pushDeEnrollmentConfiguration is DONE");
			} catch (DSViewException e) {
				logger.log(
						Level.SEVERE,
						"Unable to clear push deEnrollmentConfiguration to Appliance",
						e);
				exp2 = e;
				// rethrown after the certificates have been removed
			} catch (RuntimeException ex) {
				logger.log(Level.SEVERE, "error in de-enroll", ex);
				rexp = ex;
				// rethrown after the certificates have been removed
			}

			// Remove the Certificates
			try {
				// Certificate removal and the flash save are not held back: an exception from
				// either propagates at once, and any held push exception is then not rethrown.
				DSViewHelperFactory.getInstance()
						.clearCertificatesFromAppliance(ipAddress, unitOid,
								applianceCert, secureMode);
				// Once the unit certificate is removed, the thread switches to the global
				// appliance certificate, so the saveconf session below is opened with it.
				SSHSessionFactory
						.getInstance()
						.setThreadLocalApplianceCertificate(
								DSViewHelperFactory.getInstance()
										.getApplianceGlobalCertificate());
				logger.finer("clearCertificatesFromAppliance done");

				// run saveconf after the certificates have been removed.
				logger.finer("calling saveconf during deenroll");
				saveConfigurationToFlash(dsviewUnit);
			} finally {
				// Connections to the address are closed whether or not removal and the save
				// succeeded.
				SSHSessionFactory.getInstance().closeAllConnectionsTo(
						ipAddress);
			}
		} finally {
			SSHSessionFactory.getInstance()
					.setThreadLocalApplianceCertificate(null);
			DSViewHelperFactory.getInstance().removeCache(unitOid);
		}

		// A held DSViewException is rethrown in preference to a held RuntimeException; both come
		// only from the configuration push.
		if (exp2 != null) {
			throw exp2;
		}
		if (rexp != null) {
			throw rexp;
		}

		logger.info("ConfigManagement.deenroll exit " + ipAddress);
	}

	public Map pullFile(Map controllerMap, Map targetMap, Map fileMap)
			throws DSViewException {
		// Parameter Logging
		logger.info("ConfigManagement.pullFile entry "
				+ controllerMap.get("AvctAddress"));
		// The entry is removed from the caller's own target map, not a copy.
		targetMap.remove("AvctUnitCertificate"); // no need to spam the log
		logger.finest("target map = " + targetMap);
		logger.finest("file map = " + fileMap);

		// Variable Declaration
		Map fileData = new HashMap();

		fileData.put("AvctClassification", "avctFile");
		File file = null;

		// Config and user config differ only in the flag passed to loadConfigurationFile and in
		// the reported file type, AcsConfig or AcsUserConfig.
		boolean isConfig = "avctConfig"
				.equals(fileMap.get("AvctFileCategory"));
		boolean isUserConfig = "avctUserConfig"
				.equals(fileMap.get("AvctFileCategory"));
		if (isConfig || isUserConfig) {
			String ipAddress = (String) targetMap
					.get("AvctAddress");
			String s;
			try {
				file = AcsFacade.getInstanceAcs().loadConfigurationFile(
						ipAddress, isUserConfig, controllerMap);
				s = isConfig ? "AcsConfig"
						: "AcsUserConfig";
			} catch (ApplicationException ex) {
				String msg = "error loading appliance config file "
						+ ipAddress;
				logger.log(Level.SEVERE, msg, ex);
				throw new DSViewException(msg, ex);
			}

			fileData.put("AvctFileType", s);
		}
		try {
			// The loaded file is handed over as a TmpFileInputStream under
			// AvctFileDataInputstream, from which the caller reads the data.
			fileData.put("AvctFileDataInputstream",
					new TmpFileInputStream(file));
		} catch (FileNotFoundException ex) {
			String msg = "file not found " + file.getAbsolutePath();
			logger.log(Level.SEVERE, msg, ex);
			throw new DSViewException(msg, ex);
		}
		// The requested category is echoed back so the caller can match the result to its request.
		fileData.put("AvctFileCategory", (String) fileMap
				.get("AvctFileCategory"));

		return fileData;
	}

	public Map pushFile(Map controllerMap, Map targetMap, Map fileMap)
			throws DSViewException {

		logger.info("ConfigManagement.pushFile entry "
				+ controllerMap.get("AvctAddress"));
		logger.info("file map = " + fileMap);
		Map returnMap = new HashMap();

		// Both configuration categories are delegated with the matching userOnly flag and return
		// that method's map. For any other category AvctFileCategory must be present, since
		// toString is called on it below.
		if ("avctConfig".equals(fileMap
				.get("AvctFileCategory"))) {
			return pushConfigurationFile(controllerMap, targetMap, fileMap,
					false);
		}

		if ("avctUserConfig".equals(fileMap
				.get("AvctFileCategory"))) {
			return pushConfigurationFile(controllerMap, targetMap, fileMap,
					true);
		}

		String fCategory = fileMap.get("AvctFileCategory").toString();
		if ("avctFirmware"
				.equalsIgnoreCase(fCategory)) {
			DialUpManager.getInstance().willPerformNonInteractiveOperation(
					controllerMap);
			// The image is written to a file named flashFile plus the current time in milliseconds
			// in the JVM temp directory; the finally deletes it on every outcome and only logs
			// when deletion fails.
			String strFile = System.getProperty("java.io.tmpdir")
					+ File.separatorChar;
			File fwFile = new File(strFile + "flashFile"
					+ System.currentTimeMillis());
			try {
				// copy the firmware image to a temporary file
				InputStream is = (InputStream) fileMap
						.get("AvctFileDataInputstream");
				OutputStream os = new BufferedOutputStream(
						new FileOutputStream(fwFile));
				try {
					byte[] buffer = new byte[30];
					int read;
					while ((read = is.read(buffer)) != -1) {
						os.write(buffer, 0, read);
					}
				} finally {
					os.close();
				}

				UnitUCTO uUCTO = NmmHelper
						.convertUnitEntityMapShallow(controllerMap);
				// Firmware for a power device behind the unit goes to the IPDU facade through the
				// AvctAEndPort of the target's first A connection and needs no unit reboot; every
				// other type upgrades the unit itself and asks for a reboot.
				if ("avctCycladesPM".equals(fileMap.get("AvctFileType"))) {
					List unitAConnections = (ArrayList) targetMap
							.get("AvctAConnections");
					Map connection = (Map) unitAConnections.get(0);
					Integer ipduPort = (Integer) connection
							.get("AvctAEndPort");

					IpduTO ipduTO = new IpduTO();
					ipduTO.setIp(uUCTO.getAddress());
					ipduTO.setControllerMap(controllerMap);
					ipduTO.setPort(ipduPort);
					ipduTO.setFwFile(fwFile);

					IpduFacade ipdu = IpduFactory.createIpdu();
					ipdu.firmwareUpgrade(ipduTO);
					returnMap.put("AvctReboot", new Boolean(false));
				} else {
					uUCTO.setAdminUserName("root");
					uUCTO.setPasswd("tslinux");
					uUCTO.setFwFile(fwFile);

					AcsFacade aFacade = AcsFacade.getInstanceAcs();
					aFacade.firmwareUpgrade(uUCTO);
					returnMap.put("AvctReboot", new Boolean(true));
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error in pushing file "
						+ fwFile.getAbsolutePath(), e);
				throw new DSViewException(" Exception in Firmware Upgrade", e);
			} finally {
				if (!fwFile.delete()) {
					logger.info("Could not delete file "
							+ fwFile.getAbsolutePath());
				}
			}
		}
		// Categories other than config, user config and firmware return just this classification
		// with no reboot flag.
		returnMap.put("AvctClassification", "avctFileOperation");
		return returnMap;
	}

	/**
	 * Address configuration is a no-op for this plug-in.
	 */
	public void configureAddress(Map entityMap) throws DSViewException {}

	/**
	 * Migration is a no-op as well.
	 */
	public void migrate(Map oldMap, Map newMap) throws DSViewException {}

	/**
	 * Writes the uploaded configuration through AcsFacade, then rediscovers the target and asks
	 * the repository to update its topology, deleting units without connections, removing offline
	 * connections and merging units by name. The returned map never requests a reboot. userOnly
	 * selects the user-configuration variant of the store.
	 */
	private Map pushConfigurationFile(Map controllerMap, Map targetMap,
			Map fileMap, boolean userOnly) throws DSViewException {
		InputStream is = (InputStream) fileMap
				.get("AvctFileDataInputstream");
		String ipAddress = (String) targetMap
				.get("AvctAddress");

		try {
			AcsFacade.getInstanceAcs().storeConfigurationFile(ipAddress,
					controllerMap, is, userOnly);
		} catch (ApplicationException ex) {
			String msg = "error restoring ACS configuration";
			logger.log(Level.SEVERE, msg, ex);
			throw new DSViewException(msg, ex);
		}

		Map returnMap = new HashMap();
		boolean rebootRequired = false;
		returnMap.put("AvctClassification", "avctFileOperation");
		returnMap.put("AvctReboot", new Boolean(rebootRequired));

		// rediscover the unit and update the topology
		Map propertiesMap = new HashMap();
		propertiesMap.put("AvctClassification",
				"avctTopologyUpdateProperties");
		propertiesMap.put("AvctDeleteUnitsNoConnections",
				Boolean.TRUE);
		propertiesMap.put("AvctRemoveOfflineConnections",
				Boolean.TRUE);
		propertiesMap.put("AvctMergeUnitsByName",
				Boolean.TRUE);

		List discoveryData = new ArrayList();

		Map entityMap = new HashMap();
		Map info = new HashMap();
		// Rediscovery uses an empty info map and must return at least one map, since the first one
		// is taken as the topology root.
		discoveryData = discovery(targetMap, info);
		entityMap = (Map) discoveryData.get(0);

		// The interface and its repository service are fetched fresh and stored in the instance
		// fields before each update.
		dsviewInterface = NmmAddonContextFactory.getNmmAddonContextFactory()
				.getNmmAddonContext().getDSView();
		repositoryService = dsviewInterface.getRepositoryService();
		repositoryService.updateTopology(entityMap, propertiesMap);

		return returnMap;
	}

	/***************************************************************************
	 * Push the first part of the initial configuration.
	 * 
	 * @param acsUnit
	 */
	private AcsUnitUCTO pushEnrollmentConfiguration(AcsUnitUCTO acsUnit)
			throws DSViewException {
		logger.info("pushEnrollmentConfiguration entry");

		DSViewHelper dsviewHelper = DSViewHelperFactory.getInstance();

		Map dsviewServer = dsviewHelper.getDsViewServerMap();
		String dsviewSshDPort = (String) dsviewServer
				.get("AvctSshPort");
		String dsviewSyslogPort = (String) dsviewServer
				.get("AvctSyslogPort");

		// Ports arrive as strings and are trimmed before parsing; absent values default to 4122
		// for sshd and 4514 for syslog. E.g. a value of " 22 " gives 22, while a non-numeric value
		// throws NumberFormatException, which this method does not convert.
		int sshdPort = dsviewSshDPort == null ? 4122 : Integer
				.parseInt(dsviewSshDPort.trim());
		int syslogPort = dsviewSyslogPort == null ? 4514 : Integer
				.parseInt(dsviewSyslogPort.trim());

		// Call Push Initial Configuration
		CycUnitFacade facade = CycUnitFacade.getInstance();
		AcsConnectionFacade connFacade = AcsConnectionFacade.getInstanceAcs();
		try {
			// The unit-level push runs first; the connection-level push then returns the unit with
			// its connections, which enroll uses for the port protocols.
			facade.pushEnrollmenConfiguration(sshdPort, syslogPort, acsUnit);

			acsUnit = connFacade.pushEnrollmentConfiguration(acsUnit);
		} catch (ApplicationException e) {
			logger.log(Level.SEVERE,
					"Unable to push initial configuration to Acs", e);
			// The facade's message is kept and the original exception attached as cause.
			DSViewException exp = new DSViewException(e.getMessage());
			exp.initCause(e);
			throw exp;
		}
		return acsUnit;
	}

	private void pushDeEnrollmentConfiguration(AcsUnitUCTO acsUnit)
			throws DSViewException {
		logger.info("pushDeEnrollmentConfiguration entry");

		// Call push de Enroll Configuration
		CycUnitFacade facade = CycUnitFacade.getInstance();

		try {
			// Reverses the enrollment configuration on the unit; deenroll holds any resulting
			// DSViewException until the certificates are removed.
			facade.pushDeEnrollmentConfiguration(acsUnit);

		} catch (ApplicationException e) {
			logger
					.log(Level.SEVERE,
							"Unable to push de-enrollment Configuration configuration to Acs",
							e);
			DSViewException exp = new DSViewException(e.getMessage());
			exp.initCause(e);
			throw exp;
		}
	}

	private void saveConfigurationToFlash(AcsUnitUCTO acsUnit)
			throws DSViewException {
		logger.info("saveConfigurationToFlash entry");
		try {
			// Runs saveconf on the unit; any exception, checked or runtime, becomes
			// DSViewException with the cause attached, so callers see a single type.
			AcsFacade.getInstanceAcs().flashUpdate(acsUnit);
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Unable to run saveconf during initial configuration", e);
			DSViewException exp = new DSViewException(e.getMessage());
			exp.initCause(e);
			throw exp;
		}
	}

	/**
	 * Records the protocol of each enabled connection by connection id and stores it, serialised
	 * by Utils.mapToString, as portProtocols in the first map's extended properties. The list must
	 * be non-empty and that map must already hold AvctExtendedProperties. When the unit's OID is
	 * non-zero the same port map is also passed to AcsNmmToolImpl with the entity map.
	 */
	private void addPortsProtocolEntry(List list, UnitUCTO unit, Map entityMap) {
		Map map = (Map) list.get(0);
		Map ports = new HashMap();
		Iterator i = unit.getConnectionList().iterator();
		while (i.hasNext()) {
			AcsConnectionUCTO conn = (AcsConnectionUCTO) i.next();

			// check if Port is Enabled
			boolean enabled = conn.getPortEnabled();

			// Every connection's profile is read before the enabled check, so each connection must
			// carry a profile even when its port is disabled.
			ProfileUCTO acsProfileUCTO = conn.getProfile();
			String protocol = acsProfileUCTO.getProtocol();

			String id = conn.getId();
			if (enabled) {
				ports.put(id, protocol);
			}
		}
		Map extraUnitProp = (Map) map
				.get("AvctExtendedProperties");
		extraUnitProp.put("portProtocols", Utils.mapToString(ports));
		if (unit.getOid() != 0L) {
			AcsNmmToolImpl.setPortsMap(entityMap, ports);
		}
	}

	/**
	 * Asks the unit whether its firmware supports IPv6 and stores the answer as the string true or
	 * false under ipv6Support; the firmware version argument is only logged. A non-zero OID also
	 * passes the flag to AcsNmmToolImpl.
	 */
	private void addIPv6SupportFlag(List list, UnitUCTO unit, Map entityMap,
			String firmwareVersion) throws ApplicationException {

		boolean hasIPv6Support = false;
		Map map = (Map) list.get(0);

		hasIPv6Support = detectIPv6Support(unit);

		logger.info("The firmware version is " + firmwareVersion);
		Map extraUnitProp = (Map) map
				.get("AvctExtendedProperties");
		extraUnitProp.put("ipv6Support", new Boolean(hasIPv6Support)
				.toString());
		if (unit.getOid() != 0L) {
			AcsNmmToolImpl.setIPv6(entityMap, hasIPv6Support);
		}
	}
	
	/* Detect if fw supports IPv6 */
	private boolean detectIPv6Support(UnitUCTO unit)
			throws ApplicationException {
		boolean hasIPv6 = false;
		try {
		    AcsFacade acsFacade = AcsFacade.getInstanceAcs();		
			
			hasIPv6 = acsFacade
			.hasIPv6support(unit);
		} catch (ApplicationException ex) {
			// The facade error is wrapped with a message naming the IPv6 check, so
			// configuredDiscovery's DSViewException shows which step failed.
			throw new ApplicationException(
					"Unable to detect IPv6 support.", ex);
		}
		return hasIPv6;
	}

	/***
	 * After requesting enroll only update the protocol by set the enroll
	 * feature.
	 * 
	 * @param unit
	 * @param map
	 * @throws DSViewException
	 */
	private void updatePortsProtocolEntry(AcsUnitUCTO unit, Map map)
			throws DSViewException {
		// Builds the same port map as addPortsProtocolEntry but writes it into the enroll result
		// map and never calls AcsNmmToolImpl; disabled ports are skipped before their profile is
		// read, so only enabled ports need a profile here.
		Map ports = new HashMap();
		Iterator i = unit.getConnectionList().iterator();
		while (i.hasNext()) {
			AcsConnectionUCTO conn = (AcsConnectionUCTO) i.next();

			// check if Port is Enabled
			if (!conn.getPortEnabled()) {
				continue;
			}

			ProfileUCTO acsProfileUCTO = conn.getProfile();
			String protocol = acsProfileUCTO.getProtocol();

			String id = conn.getId();
			ports.put(id, protocol);
		}

		Map extraUnitProp = (Map) map
				.get("AvctExtendedProperties");
		extraUnitProp.put("portProtocols", Utils.mapToString(ports));
	}

	/**
	 * Only the AvctVersions key is answered, with application and boot versions trimmed; all other
	 * requested keys are ignored, and the result always carries the avctData classification.
	 */
	public Map getData(Map controllerMap, Map targetMap, List lDataKeys)
			throws DSViewException {
		Map dataMap = new HashMap();
		dataMap.put("AvctClassification", "avctData");

		Iterator iter = lDataKeys.iterator();
		while (iter.hasNext()) {
			String szDataKey = (String) iter.next();
			if ("AvctVersions".equals(szDataKey)) {
				try {
					UnitUCTO uUCTO = NmmHelper
							.convertUnitEntityMapShallow(controllerMap);// need
																		// device
																		// ip
																		// .
					AcsFacade acs = AcsFacade.getInstanceAcs();
					VersionInfoUCTO vInfo = acs
							.getVersionInfo(new AcsUnitUCTO(uUCTO));
					String bootVersion = vInfo.getBootCodeVersion().trim();
					String fwVersion = vInfo.getFirmwareVersion().trim();
					Map versionMap = new HashMap();
					// set the version map
					versionMap.put("AvctVersionApp", fwVersion);// App

					// Boot level version.
					versionMap.put("AvctVersionBoot", bootVersion);
					dataMap.put(szDataKey, versionMap);
				} catch (ApplicationException ae) {
					logger
							.log(Level.SEVERE,
									"Unable to get firmware and boot code versions",
									ae);
					DSViewException exp = new DSViewException(ae.getMessage());
					exp.initCause(ae);
					throw exp;
				}
			}
		}

		return dataMap;
	}

	/**
	 * Check if the key represents a power connection.
	 * 
	 * @param key
	 * @return
	 */
	private boolean isPowerPort(String key) {
		// The markers must be enclosed in commas; e.g. x,avctPmd,y matches, while a key that
		// starts with avctPmd, does not.
		String strSPC = ",avctSpc,";
		String strPMD = ",avctPmd,";
		return key.indexOf(strSPC) >= 0
				|| key.indexOf(strPMD) >= 0;
	}

	private boolean isIPDUOutletPort(String key) {
		// Matches avctPower anywhere in the key; pushNames checks it only for keys already
		// accepted by isPowerPort.
		return key.indexOf("avctPower") >= 0;
	}

	public List discoveryByRange(Map entityMap, Map discoveryInfoMap)
			throws DSViewException {
		// Only avctRangeDiscovery requests are handled; any other classification returns an empty
		// list.
		List discoverList = new LinkedList();
		logger.log(Level.INFO, "ConfigManagement.discoveryByRange entry");

		if ("avctRangeDiscovery".equals(entityMap
				.get("AvctClassification"))) {
			// The prefix length arrives as a string and is parsed below; the scope selects the
			// multicast address used for the request.
			String bits = (String) entityMap
					.get("AvctDiscoverIpv6Bits");
			String subnet = (String) entityMap
					.get("AvctDiscoverIpv6Network");
			String scope = (String) entityMap
					.get("AvctDiscoverIpv6Level");
			// Only appliances of these models are reported by the request.
			String[] models = new String[] {
					"avctAcs1",
					"avctAcs4",
					"avctAcs8",
					"avctAcs16",
					"avctAcs32",
					"avctAcs48" };
			// Discover Products with AIDP
			List<AidpDiscoverInfo> list;
			try {
				list = AidpHelper
						.discoverConfiguredIPv6(AidpHelper
								.getAIDPMulticastAddress(scope), subnet, Integer
								.parseInt(bits), models);
			} catch (AidpException ex) {
				throw new DSViewException("AIDP request failed", ex);
			}

			// One DiscoveryCaller per responding appliance, each given just a unit classification
			// and the reported address.
			List<Callable<Map>> appliancesList = new LinkedList();
			for (AidpDiscoverInfo di : list) {
				Map map = new HashMap();
				map.put("AvctClassification", "avctUnit");
				map.put("AvctAddress", di.getIpAddress()
						.toString());
				Callable<Map> cm = new DiscoveryCaller(map);

				appliancesList.add(cm);
			}

			DSViewException lastException = null;
			// limit the number of threads
			int numberOfThreads = 4;
			String str = System
					.getProperty("DiscoverSearchPage.MAX_DISCOVER_THREADS");
			if (str != null) {
				numberOfThreads = Integer.parseInt(str);
			}
			ExecutorService es = Executors.newFixedThreadPool(numberOfThreads,
					new ThreadFactory() {
						// Daemon threads, so pool threads never keep the JVM alive.
						public Thread newThread(Runnable runnable) {
							Thread t = new Thread(runnable);
							t.setName("ACS plug-in discovery thread");
							t.setDaemon(true);
							return t;
						}
					});
			try {
				// invokeAll waits up to 900000 ms, that is 15 minutes, for all tasks together;
				// tasks still running then are cancelled and surface as CancellationException
				// below. Futures come back in task order.
				List<Future<Map>> listResult = es.invokeAll(appliancesList,
						900000L, TimeUnit.MILLISECONDS);
				for (Future<Map> f : listResult) {
					Map map;
					try {
						map = f.get();
					} catch (ExecutionException ex) {
						// Only DSViewException causes are kept as lastException; other failures
						// are just logged and that address skipped.
						if (ex.getCause() instanceof DSViewException) {
							lastException = (DSViewException) ex.getCause();
						}

						logger
								.log(Level.SEVERE, "error in discoveryByRange",
										ex);
						continue;
					} catch (CancellationException ex) {
						logger.log(Level.SEVERE, "discoveryByRange timed out", ex);
						continue;
					} catch (InterruptedException ex) {
						logger.log(Level.SEVERE, "discoveryByRange interrupted",
								ex);
						throw new DSViewException("discoveryByRange interrupted",
								ex);
					}

					// A null result means the address was not a unit of this plug-in and adds
					// nothing to the list.
					if (map != null) {
						discoverList.add(map);
					}
				}
			} catch (InterruptedException ex) {
				logger
						.log(Level.SEVERE, "discoveryByRange interrupted", ex);
				throw new DSViewException("discoveryByRange interrupted", ex);
			} finally {
				// Shuts the pool down on every path, so its threads end once their tasks finish.
				es.shutdown();
			}

			// nothing discovered: report the last failure
			if (discoverList.isEmpty() && lastException != null) {
				throw lastException;
			}
		}

		logger.log(Level.INFO, "ConfigManagement.discoveryByRange returning ",
				discoverList);
		return discoverList;
	}

	/**
	 * Copies an estimated volts or watts value to its read key only when no read value exists;
	 * e.g. {avctPowerVoltsEst=230.0} gains avctPowerVoltsRead=230.0, while an existing read value
	 * is kept.
	 */
	private void fixEstimatedValues(Map powerMap) {
		if (powerMap.containsKey("avctPowerVoltsEst")
				&& !powerMap.containsKey("avctPowerVoltsRead")) {
			powerMap.put("avctPowerVoltsRead", powerMap
					.get("avctPowerVoltsEst"));
		}

		if (powerMap.containsKey("avctPowerWattsEst")
				&& !powerMap.containsKey("avctPowerWattsRead")) {
			powerMap.put("avctPowerWattsRead", powerMap
					.get("avctPowerWattsEst"));

		}
	}

	/**
	 * Applies that copy to the overall, per-phase and per-circuit power maps under AvctPowerInfo;
	 * a null data map, power entry or sub-map is skipped.
	 */
	private void fixEstimatedPowerInfo(Map dataMap) {
		if (dataMap == null) {
			return;
		}
		Map powerInfoMap = (Map) dataMap
				.get("AvctPowerInfo");
		if (powerInfoMap == null) {
			return;
		}

		Map overallPower = (Map) powerInfoMap
				.get("avctPowerOverall");

		if (overallPower != null) {
			fixEstimatedValues(overallPower);
		}

		Map<String, Map> powerPerPhase = (Map) powerInfoMap
				.get("avctPowerPerPhase");
		if (powerPerPhase != null) {
			for (Map.Entry<String, Map> entry : powerPerPhase.entrySet()) {
				Map phaseMap = entry.getValue();
				fixEstimatedValues(phaseMap);
			}
		}

		Map<String, Map> powerPerCircuit = (Map) powerInfoMap
				.get("avctPowerPerCircuit");
		if (powerPerCircuit != null) {
			for (Map.Entry<String, Map> entry : powerPerCircuit.entrySet()) {
				Map circuitMap = entry.getValue();
				fixEstimatedValues(circuitMap);
			}
		}
	}

	public Map getExtendedData(Map controllerMap, Map targetMap, Map infoMap)
			throws DSViewException {
		logger.info("getExtendedData "
				+ controllerMap.get("AvctAddress") + " target "
				+ targetMap.get("AvctName") + " infoMap=" + infoMap);

		// getExtendedData330 is tried first and its estimated values copied to read keys; if it
		// fails with exactly No such file, the requested sections are rebuilt from the IPDU facade
		// below.
		Map dataMap = new HashMap();
		try {
			dataMap = getExtendedData330(controllerMap, targetMap, infoMap);
			fixEstimatedPowerInfo(dataMap);
			dataMap.put("AvctClassification", "avctData");

			logger.info("getExtendedData returning "
					+ controllerMap.get("AvctAddress") + " target "
					+ targetMap.get("AvctName") + " retMap=" + dataMap);
			return dataMap;
		} catch (ApplicationException e) {
			// Only a failure whose message is exactly "No such file" falls back to querying the
			// IPDU directly. Any other ApplicationException is rethrown as a DSViewException.
			if (!"No such file".equals(e.getMessage())) {
				logger.log(Level.SEVERE, "getExtendedData error", e);
				throw new DSViewException("getExtendedData error", e);
			}

			// Once IPDU data has been fetched for property info, this flag lets the later sections
			// reuse it.
			boolean getIpduInformation = false;
			IpduCascadeTO ipduData = null;

			// Each section is built only when its key is present in infoMap; a section's
			// ApplicationException is logged and the section left out, while a missing IPDU raises
			// DSViewException 1005.
			if (infoMap.get("AvctDataPropertyInfo") != null) {
				try {
					ipduData = getIpduInformationForExtendedData(controllerMap,
							targetMap);

					if (ipduData == null)
						throw new DSViewException(1005);

					dataMap.put("AvctClassification", "avctData");

					getIpduInformation = true;

					// Phase count is 3 when has3Phases is true and 1 otherwise.
					HashMap propertyInfo = buildPropertyMap(ipduData
							.getModel(),
							ipduData.getIpduType(), ipduData
									.has3Phases() ? new Integer(3)
									: new Integer(1), new Integer(ipduData
									.getCircuits()), ipduData.getOutlets());

					dataMap.put("AvctDataPropertyInfo",
							propertyInfo);
				} catch (ApplicationException e1) {
					logger.log(Level.SEVERE,
							"getExtentedData (Property Info) error", e1);
				}
			}

			if (infoMap.get("AvctEnvironmentInfo") != null) {
				try {
					if (!getIpduInformation) {
						ipduData = getIpduInformationForExtendedData(
								controllerMap, targetMap);
						if (ipduData == null)
							throw new DSViewException(1005);
						dataMap.put("AvctClassification",
								"avctData");
					}

					// Only the Celsius reading is placed in the map, and only when the IPDU
					// reports a temperature sensor.
					HashMap environmentInfo = buildEnvironmentMap(
							new Double(ipduData.getTemperature()), new Double(
									ipduData.getTemperatureInF()), ipduData
									.hasTemperature());

					dataMap.put("AvctEnvironmentInfo",
							environmentInfo);
				} catch (ApplicationException e1) {
					logger.log(Level.SEVERE,
							"getExtentedData (Environment Info) error", e1);
				}
			}

			if (infoMap.get("AvctPowerInfo") != null) {
				try {
					if (!getIpduInformation) {
						ipduData = getIpduInformationForExtendedData(
								controllerMap, targetMap);
						if (ipduData == null)
							throw new DSViewException(1005);
						dataMap.put("AvctClassification",
								"avctData");
					}

					HashMap powerInfo = new HashMap();

					// Overall power uses total current, voltage and watts; status is always
					// avctOnline, and over-current and buzzer count as active when the IPDU
					// reports ON in any letter case.
					HashMap overallPowerData = buildPowerMap(new Double(
							ipduData.getCurrent()), ipduData.getVoltage(),
							ipduData.getPowerWatts(),
							ipduData.isVoltageEst(),
							ipduData.isPowerWattsEst(),
							"avctOnline", "ON"
									.equalsIgnoreCase(ipduData
											.getCurrentProtection()), "ON"
									.equalsIgnoreCase(ipduData.getBuzzer()));
					powerInfo.put("avctPowerOverall",
							overallPowerData);

					// Three-phase units report each phase: phase 1 from current A, voltage AB and
					// watts X; phase 2 from B, BC and Y; phase 3 from C, AC and Z.
					if (ipduData.has3Phases()) {
						HashMap phase1PowerData = buildPowerMap(new Double(
								ipduData.getCurrentA()), ipduData
								.getVoltageAB(),
								ipduData.getPowerWattsX(),
								ipduData.isVoltageEst(),
								ipduData.isPowerWattsEst(),
								"avctOnline", "ON"
										.equalsIgnoreCase(ipduData
												.getCurrentProtection()), "ON"
										.equalsIgnoreCase(ipduData
												.getBuzzer()));
						HashMap phase2PowerData = buildPowerMap(new Double(
								ipduData.getCurrentB()), ipduData
								.getVoltageBC(),
								ipduData.getPowerWattsY(),
								ipduData.isVoltageEst(),
								ipduData.isPowerWattsEst(),
								"avctOnline", "ON"
										.equalsIgnoreCase(ipduData
												.getCurrentProtection()), "ON"
										.equalsIgnoreCase(ipduData
												.getBuzzer()));

						HashMap phase3PowerData = buildPowerMap(new Double(
								ipduData.getCurrentC()), ipduData
								.getVoltageAC(),
								ipduData.getPowerWattsZ(),
								ipduData.isVoltageEst(),
								ipduData.isPowerWattsEst(),
								"avctOnline", "ON"
										.equalsIgnoreCase(ipduData
												.getCurrentProtection()), "ON"
										.equalsIgnoreCase(ipduData
												.getBuzzer()));

						HashMap phasePower = new HashMap();
						phasePower.put("1", phase1PowerData);
						phasePower.put("2", phase2PowerData);
						phasePower.put("3", phase3PowerData);

						powerInfo.put("avctPowerPerPhase",
								phasePower);
					} else if (ipduData.useCircuits()) {
						HashMap circuitPower = new HashMap();

						HashMap circuit1PowerData = buildPowerMap(new Double(
								ipduData.getCurrentA()), ipduData
								.getVoltage(), ipduData.getPowerWattsX(),
								ipduData.isVoltageEst(),
								ipduData.isPowerWattsEst(),
								"avctOnline", "ON"
										.equalsIgnoreCase(ipduData
												.getCurrentProtection()), "ON"
										.equalsIgnoreCase(ipduData
												.getBuzzer()));
						HashMap circuit2PowerData = buildPowerMap(new Double(
								ipduData.getCurrentB()), ipduData
								.getVoltage(), ipduData.getPowerWattsY(),
								ipduData.isVoltageEst(),
								ipduData.isPowerWattsEst(),
								"avctOnline", "ON"
										.equalsIgnoreCase(ipduData
												.getCurrentProtection()), "ON"
										.equalsIgnoreCase(ipduData
												.getBuzzer()));

						circuitPower.put("1", circuit1PowerData);
						circuitPower.put("2", circuit2PowerData);

						if (ipduData.getCircuits() == 3) {
							HashMap circuit3PowerData = buildPowerMap(
									new Double(ipduData.getCurrentC()), ipduData
											.getVoltage(), ipduData
											.getPowerWattsZ(), ipduData
											.isVoltageEst(), ipduData
											.isPowerWattsEst(),
									"avctOnline", "ON"
											.equalsIgnoreCase(ipduData
													.getCurrentProtection()), "ON"
											.equalsIgnoreCase(ipduData
													.getBuzzer()));

							circuitPower.put("3", circuit3PowerData);
						}

						powerInfo.put("avctPowerPerCircuit",
								circuitPower);
					}

					// fixEstimatedPowerInfo is not applied here because buildPowerMap already
					// writes each estimated value under its read key too.
					dataMap.put("AvctPowerInfo", powerInfo);
				} catch (ApplicationException e1) {
					logger.log(Level.SEVERE,
							"getExtentedData (Power Info) error", e1);
				}
			}

			logger.info("getExtendedData returning "
					+ controllerMap.get("AvctAddress") + " target "
					+ targetMap.get("AvctName") + " retMap=" + dataMap);
			return dataMap;
		}
	}

	/**
	 * Opens a command helper for the controller's address and always closes it, even when the
	 * query throws; an exception here is what getExtendedData inspects for the No such file
	 * fallback.
	 */
	private Map getExtendedData330(Map controllerMap, Map targetMap, Map infoMap)
			throws ApplicationException {
		String unitIpAddress = (String) controllerMap
				.get("AvctAddress");
		Map powerDataMap = null;
		IpduCommandHelper ipduCommandHelper = null;
		try {

			ipduCommandHelper = new IpduCommandHelper(unitIpAddress,
					controllerMap);
			powerDataMap = ipduCommandHelper.getIpduInformationForExtendedData(
					controllerMap, targetMap);
		} finally {
			if (ipduCommandHelper != null) {
				ipduCommandHelper.close();
			}
		}

		return powerDataMap;
	}

	/**
	 * Locates the IPDU behind the target's first A connection, using AvctAConnections when present
	 * and the user-side mappings otherwise. Returns null when no connection, identifier or at
	 * least two fields are found, which callers turn into error 1005.
	 */
	private IpduCascadeTO getIpduInformationForExtendedData(Map controllerMap,
			Map targetMap) throws ApplicationException {
		String unitIpAddress = (String) controllerMap
				.get("AvctAddress");

		List unitAConnections = (List) targetMap.get("AvctAConnections");
		if (unitAConnections == null)
			unitAConnections = NmmHelper.getUserSideUnitMappings(targetMap);

		if (unitAConnections == null)
			return null;

		Map ipduConnection = (Map) unitAConnections.get(0);

		if (ipduConnection == null)
			return null;

		String ipduIdentifier = (String) ipduConnection
				.get("AvctIdentifier");

		if (ipduIdentifier == null)
			return null;

		// E.g. pmsInDaisyChain__SerialPort5__PM2 becomes 5,2 after the two replacements; read as
		// port 5 and chain position 2, it selects cascade entry 1, since positions are 1-based.
		String[] ipduIdParsed = Utils.stringParseByAnyChar(ipduIdentifier
				.replaceAll("pmsInDaisyChain__SerialPort", "")
				.replaceAll("__PM", ","), ',');

		if (ipduIdParsed.length < 2)
			return null;

		int ipduPort = Integer.parseInt(ipduIdParsed[0]);
		int ipduNumber = Integer.parseInt(ipduIdParsed[1]);

		IpduTO ipdu = new IpduTO();
		ipdu.setIp(unitIpAddress);
		ipdu.setPort(ipduPort);

		IpduFacade ipduFacade = IpduFactory.createIpdu();
		// A chain position larger than the returned cascade list throws IndexOutOfBoundsException
		// rather than returning null.
		IpduCascadeTO ipduData = ((IpduCascadeTO) ipduFacade
				.getIpduInformationForExtendedData(ipdu).getIpduCascadeList()
				.get(ipduNumber - 1));

		return ipduData;
	}

	/**
	 * Each non-null argument is stored as a string under its property key; null arguments leave
	 * their key out.
	 */
	private HashMap buildPropertyMap(String model, String vendor,
			Integer phases, Integer circuits, Integer outlets) {
		HashMap propertyMap = new HashMap();

		if (model != null) {
			propertyMap.put("AvctDataPropertyModel", model);
		}
		if (vendor != null) {
			propertyMap.put("AvctDataPropertyVendor", vendor);
		}
		if (phases != null) {
			propertyMap.put("AvctDataPropertyNumPhases",
					phases.toString());
		}
		if (circuits != null) {
			propertyMap.put("AvctDataPropertyNumCircuits",
					circuits.toString());
		}
		if (outlets != null) {
			propertyMap.put("AvctDataPropertyNumOutlets", outlets
					.toString());
		}

		return propertyMap;
	}

	/**
	 * Only the Celsius value is stored, under sensor key 1, and only when hasTemperature is true
	 * and the value is non-null.
	 */
	private HashMap buildEnvironmentMap(Double temperature,
			Double temperatureInF, boolean hasTemperature) {
		HashMap environmentMap = new HashMap();

		if (hasTemperature && temperature != null) {
			HashMap tempC = new HashMap();
			tempC.put("1", temperature.toString());
			environmentMap.put("avctEnvTempC", tempC);
		}

		return environmentMap;
	}

	/**
	 * Volt and watt strings may carry a unit letter in either case, which is stripped before
	 * parsing; e.g. 230v becomes 230V, then 230, giving 230.0. A null string counts as 0.
	 */
	private HashMap buildPowerMap(Double amps, String voltsStr,
			String wattsStr, boolean voltsEst, boolean wattsEst, String status,
			boolean overcurrent, boolean buzzer) {
		Double volts = new Double(0);
		if (voltsStr != null) {
			volts = Double.parseDouble(voltsStr.toUpperCase().replaceAll("V",
					""));
		}
		Double watts = new Double(0);
		if (wattsStr != null) {
			watts = Double.parseDouble(wattsStr.toUpperCase()
					.replaceAll("W", ""));
		}
		HashMap powerMap = new HashMap();

		powerMap.put("avctPowerAmps", amps.toString());
		// Volts are reported only when positive, so a null or zero voltage omits both volt keys;
		// watts are always reported, as 0.0 when missing.
		if (volts > 0) {
			// An estimated value is written under both the estimated and the read key, so readers
			// of the read key alone still see it.
			if (voltsEst) {
				powerMap.put("avctPowerVoltsEst", volts.toString());
				powerMap.put("avctPowerVoltsRead", volts.toString());
			} else {
				powerMap.put("avctPowerVoltsRead", volts.toString());
			}
		}
		if (wattsEst) {
			powerMap.put("avctPowerWattsEst", watts.toString());
			powerMap.put("avctPowerWattsRead", watts.toString());
		} else {
			powerMap.put("avctPowerWattsRead", watts.toString());
		}
		powerMap.put("avctPowerPduStatus", status);
		// Over-current and buzzer flags become avctActive when true and avctInActive otherwise.
		powerMap.put("avctPowerOverCurrentState", (overcurrent) ? "avctActive"
				: "avctInActive");
		powerMap.put("avctPowerBuzzerState", (buzzer) ? "avctActive"
				: "avctInActive");
		return powerMap;
	}
}
