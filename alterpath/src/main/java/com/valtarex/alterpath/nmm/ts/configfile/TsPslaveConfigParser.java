package com.valtarex.alterpath.nmm.ts.configfile;

import com.valtarex.alterpath.common.configfile.ParseException;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.ResourceException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.DeviceComm;
import com.valtarex.alterpath.nmm.common.NmmConstants;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
import com.valtarex.alterpath.nmm.pm.to.base.IpduCascadeTO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.alterpath.nmm.pm.to.base.OutletTO;
import com.valtarex.alterpath.nmm.ts.resource.TsUnitDAO;
import com.valtarex.alterpath.nmm.ts.to.TsConnectionUCTO;
import com.valtarex.alterpath.nmm.ts.to.TsUnitUCTO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TsPslaveConfigParser {
	private static TsPslaveConfigParser parser = null;
	public static final int DEFAULT_TIMEOUT = 200000;
	private static final Logger log = Logger.getLogger(Utils.getClassName());
	private static final String TS_NNM_HEADER = "#### Lines below added by DSVIEW. Please do not edit this section.  ####";
	private static final String TS_NNM_TAIL = "#### End of lines added by DSVIEW. Please do not edit this section.  ####";
	private static final int MINIMUM_SPACE = 25;
	private static final int MAX_ALERT_STRINGS = 10;

	private static final String PSLAVE_FILE = "/etc/portslave/pslave.conf";
	private static final String KILL_ALL_ADMIN_SESSIONS_CMD = "pwd";
	private static final String RELOAD_CMD = "test -f /bin/runconf  &&  sudo /bin/runconf ||  sudo signal_ras hup";

	private TsPslaveConfigParser() {
		// singleton
	}

	public static TsPslaveConfigParser getInstance() {
		if (parser == null) {
			synchronized (TsPslaveConfigParser.class) {
				if (parser == null) {
					log.log(Level.FINEST,
							"initialize the TsPslaveConfigParser class.....");
					parser = new TsPslaveConfigParser();
				}
			}
		}
		return parser;
	}

	public void parseIntoObjectDataStructure(TsUnitUCTO ts, boolean getSocketInfo)
			throws ApplicationException {
		DeviceComm comms = new DeviceComm(ts.getAddress());
		parseIntoObjectDataStructure(ts, comms, getSocketInfo);
	}

	protected void associateDeviceAndPMOutlets(TsUnitUCTO acs, IpduTO ipduTO, Map pmOutletMap,
			Properties props, Vector ports, String defaultName)
			throws TimeoutException, ParseException, IOException, ResourceException {
		// we don't want to duplicate our effort: if there are 2 connections to
		// ipdu, we'll parse that one time...
		if (pmOutletMap.get("ACS300") != null)
			return;
		pmOutletMap.put("ACS300", "");

		Iterator portsIterator = ports.listIterator();
		String portName = null;
		while (portsIterator.hasNext()) {
			String port = (String) portsIterator.next();

			portName = (String) props.get("s" + port + ".serverfarm");
			if (portName == null) {
				portName = defaultName + String.valueOf(port);
			} else {
				try {
					portName = new String(portName.getBytes("ISO-8859-1"),
							"UTF-8");
					portName = portName.trim();
				} catch (UnsupportedEncodingException uexp) {
					log.log(Level.SEVERE, "Console name decoding failed", uexp);
					throw new ParseException("Unable to determine portName ");
				}
			}

			if (props.get("s" + port + ".pmoutlet") != null) {
				String outletsString = (String) props.get("s" + port
						+ ".pmoutlet");
				StringTokenizer st = new StringTokenizer(outletsString);
				while (st.hasMoreTokens()) {
					String outlet = st.nextToken();
					pmOutletMap.put(outlet, portName);
				}
			}
		}
	}

	private boolean isProfile(String prefix, String name) {
		return (name.equals(prefix + ".speed")
				|| name.equals(prefix + ".datasize")
				|| name.equals(prefix + ".stopbits")
				|| name.equals(prefix + ".parity")
				|| name.equals(prefix + ".break_sequence")
				|| name.equals(prefix + ".dcd") || name.equals(prefix + ".flow")
				|| name.equals(prefix + ".alarm")
				|| name.equals(prefix + ".DB_mode")
				|| name.equals(prefix + ".protocol")
				|| name.equals(prefix + ".authtype")
				|| name.equals(prefix + ".multiple_sessions")
				|| name.equals(prefix + ".sniff_mode")
				|| name.equals(prefix + ".admin_users")
				|| name.equals(prefix + ".escape_char") || name
					.equals(prefix + ".multiuser_notif"));
	}

	private void setProfile(ProfileUCTO p, String prefix, String name,
			String val) {
		if (name.equals(prefix + ".speed")) {
			p.setBaudSpeed(Integer.parseInt(val.trim()));

		} else if (name.equals(prefix + ".datasize")) {
			p.setDatasize(Integer.parseInt(val.trim()));

		} else if (name.equals(prefix + ".stopbits")) {
			p.setStopbits(Integer.parseInt(val.trim()));
		} else if (name.equals(prefix + ".parity")) {
			p.setParity(val);
		} else if (name.equals(prefix + ".dcd")) {
			p.setDcd(Integer.parseInt(val.trim()));
		} else if (name.equals(prefix + ".flow")) {

			if (val.equals("soft")) {
				p.setFlow("software");
			} else if (val.equals("hard")) {
				p.setFlow("hardware");
			} else {
				p.setFlow(val);
			}

		} else if (name.equals(prefix + ".break_sequence")) {
			p.setBreakSequence(val);
		} else if (name.equals(prefix + ".DB_mode")) {
			// dls disabled cir lin
			if ("dls".equals(val)) {
				p.setDls(true);
				p.setLocalBufferModeEnable(false);
				p.setDataBufferMode("");
			} else if ("cir".equals(val)) {
				p.setDls(false);
				p.setLocalBufferModeEnable(true);
				p.setDataBufferMode("File");
			} else if ("lin".equals(val)) {
				p.setDls(false);
				p.setLocalBufferModeEnable(true);
				p.setDataBufferMode("Buffer");
			}
		} else if (name.equals(prefix + ".alarm")) {
			int value = Integer.parseInt(val);
			p.setAlarm(value);
		} else if (name.equals(prefix + ".authtype")) {
			p.setAuthType(val);
		} else if (name.equals(prefix + ".protocol")) {
			p.setProtocol(val);
		} else if (name.equals(prefix + ".multiuser_notif")) {
			p.setMultiuserNotif(val);
		} else if (name.equals(prefix + ".escape_char")) {
			p.setEscapeChar(val);
		} else if (name.equals(prefix + ".admin_users")) {
			p.setAdminUsers(val);
		} else if (name.equals(prefix + ".sniff_mode")) {
			p.setSniffMode(val);
		} else if (name.equals(prefix + ".multiple_sessions")) {
			p.setMultipleSessions(val);
		}

	}

	private boolean isDLSEnable(String Port_DB_mode, String data_buffering) {
		return "dls".equalsIgnoreCase(Port_DB_mode)
				&& !"0".equals(data_buffering);
	}

	private String split(String str, boolean firstPart) {
		int i = str.indexOf(".");
		if (i != -1) {
			if (firstPart) {
				return str.substring(0, i);
			} else {
				return str.substring(i + 1);
			}

		} else {
			return str;
		}
	}

	/**
	 * 
	 * @param getSocketInfo
	 *            - flag that tells if this method should get the port socket
	 *            information when calling discoveryIPDUs method.
	 */
	private void parseIntoObjectDataStructure(TsUnitUCTO ts, DeviceComm comms,
			boolean getSocketInfo) throws ApplicationException {
		ProfileUCTO p;
		log.info("starting download timeout= " + (DEFAULT_TIMEOUT / 1000)
				+ "secs....");
		log.info("edit all thd= " + Thread.currentThread());
		if (!comms.download(DEFAULT_TIMEOUT)) {
			throw new ApplicationException("Download error....",
					"general.communication.errorMessage");
		}
		log.info("done...");
		ts.setMaxPort(comms.getDeviceMaxPort());

		int maxPorts = comms.getDeviceMaxPort();
		Properties props = comms.getDeviceProps();
		Vector ports = new Vector();
		Enumeration e = props.keys();
		ProfileUCTO mainProfile = new ProfileUCTO();
		try {
			String ipmode = props.getProperty("conf.dhcp_client");
			String ip = props.getProperty("conf.eth_ip");
			String mask = props.getProperty("conf.eth_mask");
			String authType = props.getProperty("all.authtype");
			AuthenticationTypeTO authenticationTO = new AuthenticationTypeTO();
			authenticationTO.setAuthenticationType(authType);
			ts.setAuthenticationType(authenticationTO);

			if (ipmode != null) {
				// 0: static ip, greater than 0: dhcp
				int value = Integer.parseInt(ipmode);
				if (value == 0) {
					ts.setIpMode("static");
					if (ip != null)
						ts.setAddress(ip);
					if (mask != null)
						ts.setNetMask(mask);
				} else if (value > 0) {
					ts.setIpMode("dhcp");
				}
			} else {
				if (ip != null && mask != null) {
					ts.setIpMode("static");
					ts.setAddress(ip);
					ts.setNetMask(mask);
				} else {
					ts.setIpMode("unknown");
				}
			}
			// ---------------------------------
			String alertString = props.getProperty("conf.alert_strings");
			AlertTO applianceAlert = getAlertObject(alertString);
			ts.setApplianceAlertList(applianceAlert);

			String dla_alert = props.getProperty("conf.alert");
			if (dla_alert != null && !"0".equals(dla_alert)) {
				applianceAlert.setDsviewAlarmEnable(true);
			} else {
				applianceAlert.setDsviewAlarmEnable(false);
			}

			String dla = props.getProperty("conf.dla");
			if (dla != null && !"0".equals(dla)) {
				ts.setIsDlaEnabled(true);
			} else {
				ts.setIsDlaEnabled(false);
			}

			// ---------------------------------

			String basePort = props.getProperty("all.socket_port", "7001+");
			if (basePort.endsWith("+")) {
				basePort = basePort.substring(0, basePort.length() - 1);
			}
			if (basePort.matches("\\d++")) {
				ts.setBasePort(Integer.parseInt(basePort));
			}
			// we gather all the information first, as we do not know when it's
			// going to appear
			Hashtable ht = new Hashtable();
			Vector enabledPorts = new Vector();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				String val = props.getProperty(name);
				if (isProfile("all", name)) {
					setProfile(mainProfile, "all", name, val);
				}
			}

			checkTheMainProfile(mainProfile);

			Enumeration f = props.keys();
			while (f.hasMoreElements()) {
				String name = (String) f.nextElement();
				String val = props.getProperty(name);
				String prefix = split(name, true);
				split(name, false);
				if (prefix.equals("conf")) {
					continue;
				}

				String port = null;
				if (prefix.startsWith("s")) {
					port = prefix.substring(1);
					if (ht.get(port) == null) {
						ports.add(port);
						ProfileUCTO p2 = (ProfileUCTO) mainProfile.clone();
						ht.put(port, p2);
					}
					enabledPorts.add(port);
				}
				if (isProfile(prefix, name) && !prefix.equals("all")) {
					port = prefix.substring(1);

					p = (ProfileUCTO) ht.get(port);
					if (p == null) {
						ports.add(port);
						p = (ProfileUCTO) mainProfile.clone();
						ht.put(port, p);
					}

					setProfile(p, prefix, name, val);
				}
			}

			Enumeration gg = ht.keys();
			while (gg.hasMoreElements()) {
				String name = (String) gg.nextElement();
				int pp = Integer.parseInt(name);
				if (pp > maxPorts) {
					ht.remove(name);
					ports.remove(name);
				}
			}

			// add an entry in the connection Map for each available port
			if (ports.size() < ts.getMaxPort()) {
				for (int i = 1; i <= ts.getMaxPort(); i++) {
					String port = "" + i;

					if (!ports.contains(port)) {
						ports.add(port);
						ht.put(port, mainProfile.clone());
					}
				}
			}

			// now get all ports for each ts
			ListIterator iter = ports.listIterator();
			List tsConnectionList = new ArrayList<TsConnectionUCTO>();
			Map targetMap = new HashMap();
			HashMap pmOutletMap = new HashMap();
			String defaultName = null;

			if (ts.getMacAddress() != null
					&& ts.getMacAddress().trim().length() == 17) {
				defaultName = ts.getMacAddress().trim().substring(9)
						.replaceAll("\\:", "-")
						+ "P";
			} else {
				if (ts.getName() != null) {
					defaultName = ts.getName().concat(
							new String("P".getBytes("UTF-8")));
					defaultName = defaultName.replaceAll("\\s++", "");
				} else {
					defaultName = ts.getAddress() + "P";
				}
			}

			Map dcdMap = null;
			while (iter.hasNext()) {
				String port = (String) iter.next();
				boolean isDefaultName = false;
				int portnumber = Integer.parseInt(port);
				ProfileUCTO portProfile = (ProfileUCTO) ht.get(port);
				TsConnectionUCTO connection = new TsConnectionUCTO();

				// a port is enabled only if it has a tty property
				String physicalPort = (String) props.get("s" + port + ".tty");
				if (physicalPort == null) {
					connection.setPortEnabled(false);
					physicalPort = "ttyS" + port;
				} else {
					connection.setPortEnabled(true);
				}

				connection.setId(physicalPort);

				String portName = (String) props.get("s" + port + ".serverfarm");
				if (portName == null) {
					portName = defaultName + String.valueOf(port);
					isDefaultName = true;
				} else {
					try {
						portName = new String(portName.getBytes("ISO-8859-1"),
								"UTF-8");
						portName = portName.trim();
					} catch (UnsupportedEncodingException uexp) {
						log.log(Level.SEVERE, "Console name decoding failed",
								uexp);
					}
				}

				if (!isDefaultName
						&& portName.equalsIgnoreCase(defaultName
								+ String.valueOf(port))) {
					isDefaultName = true;
				}

				connection.setAEndLabel("" + portnumber);
				connection.setAEndPort(portnumber);
				connection.setZEndPort(-1);

				connection.setAlias(portName);

				String db_mode = props
						.getProperty("s" + port + ".DB_mode");

				if (db_mode == null) {
					db_mode = props.getProperty("all.DB_mode");
				}
				String data_Buffering = props.getProperty("s"
						+ port + ".data_buffering");

				if (data_Buffering == null) {
					data_Buffering = props.getProperty(
							"all.data_buffering", "0");
				}

				if (isDLSEnable(db_mode, data_Buffering)) {
					portProfile.setDls(true);
				} else if ("0".equals(data_Buffering)) {
					portProfile.setLocalBufferModeEnable(false);
					portProfile.setDataBufferMode("disabled");
				}
				portProfile.setFileSize(Long.parseLong(data_Buffering));
				connection.setProfile(portProfile);

				String portAlert = props.getProperty("s" + port
						+ ".port_alert_strings");

				AlertTO alertTO = getAlertObject(portAlert);

				if (portProfile.getAlarm() == 2 || portProfile.getAlarm() == 1
						|| portProfile.getAlarm() == 3) {
					alertTO.setDsviewAlarmEnable(true);
				} else {
					alertTO.setDsviewAlarmEnable(false);
				}

				connection.setAlertTo(alertTO);

				// create the target object here.
				if ("ipdu".equalsIgnoreCase(portProfile.getProtocol())) {
					connection.setConnType("IPDU");
					connection.setConnectionType("avctSpc");
					connection.setStatus("avctOnline");
					connection.setClassification("avctConnection");

					if (dcdMap == null) {
						TsUnitDAO tsDAO = new TsUnitDAO();
						dcdMap = tsDAO.getDCDOnPortMap(ts);
					}

					if (getSocketInfo) {
						List ipdusDiscovered = new ArrayList();

						if (dcdMap != null
								&& dcdMap.containsKey(port)
								&& connection.getPortEnabled()) {
							ipdusDiscovered = discoveryIPDUs(ts, connection,
									pmOutletMap, props, ports, defaultName,
									isDefaultName);
						}
						// check if there are any ipdus found:
						// if there are any ipdus found within the socket
						// then parse the iPDU details and create a new
						// connection and add it to tsConnectionList
						// else add a connection that indicates the TS was not
						// able to get ipdu details for TS Port

						int ipduNumber = 1;
						for (Iterator iterIPDU = ipdusDiscovered.iterator(); iterIPDU
								.hasNext();) {
							connection = (TsConnectionUCTO) iterIPDU.next();
							TargetUCTO targ = new TargetUCTO("avctUnit",
									portName +(portName.endsWith("-PM")?"":"-PM"), "avctOn");
							String pmsInDaisyChain = "pmsInDaisyChain__SerialPort"
									+ portnumber + "__PM" + ipduNumber;
							connection.setId(pmsInDaisyChain);
							targ.setName(portName + (portName.endsWith("-PM")?"":"-PM") + ipduNumber++);
							targ.setIsDefaultName(isDefaultName);
							tsConnectionList.add(connection);
							targetMap.put(connection, targ);
						}

						if (ipdusDiscovered.size() == 0) {
							connection.setId("pmsInDaisyChain__SerialPort"
									+ portnumber + "__PM1");
							connection.setStatus("avctOffline");
							TargetUCTO targ = new TargetUCTO("avctUnit",
									portName + (portName.endsWith("-PM")?"":"-PM"), "avctOn");
							targ.setIsDefaultName(isDefaultName);
							tsConnectionList.add(connection);
							targetMap.put(connection, targ);
						}
					} else {
						connection.setId("pmsInDaisyChain__SerialPort"
								+ portnumber + "__PM1");
						tsConnectionList.add(connection);
						TargetUCTO targ = new TargetUCTO("avctUnit",
								portName + (portName.endsWith("-PM")?"":"-PM"), "avctOn");
						targ.setIsDefaultName(isDefaultName);
						targetMap.put(connection, targ);
					}

				} else {
					connection.setConnType("Standard");
					connection.setConnectionType("avctSerial");
					connection.setStatus("avctOnline");
					connection.setClassification("avctConnection");
					TargetUCTO targ = new TargetUCTO("avctUnit", portName, "avctOn");
					targ.setIsDefaultName(isDefaultName);
					tsConnectionList.add(connection);
					targetMap.put(connection, targ);
				}

			}

			// order the connections by port number
			Collections.sort(tsConnectionList, new Comparator() {
				public int compare(Object obj1, Object obj2) {
					TsConnectionUCTO connection1 = (TsConnectionUCTO) obj1;
					TsConnectionUCTO connection2 = (TsConnectionUCTO) obj2;
					return connection1.getAEndPort()
							- connection2.getAEndPort();
				}

				public boolean equals(Object obj) {
					return false;
				}
			});

			ts.setConnectionList(tsConnectionList);
			ts.setTargetMap(targetMap);

		} catch (Exception exp) {
			log.log(Level.SEVERE, "Error parsing pslave conf", exp);
			throw new ApplicationException("Error parsing pslave.conf file",
					exp, "general.unexpected.errorMessage");

		}

	}

	private TargetUCTO ipduTarget(TsConnectionUCTO connection, String portName,
			int ipduNumber) {
		connection.setConnectionType("avctSpc");
		connection.setStatus("avctOnline");
		connection.setClassification("avctConnection");
		String ipduN = "";

		if (ipduNumber > 0) {
			ipduN = "" + ipduNumber;
		}
		TargetUCTO targ = new TargetUCTO("avctUnit", portName + " " + ipduN,
				"avctOn");
		return targ;
	}

	public List discoveryIPDUs(TsUnitUCTO ts,
			TsConnectionUCTO tsConnectionUCTO, Map pmOutletMap,
			Properties properties, Vector ports, String defaultName,
			boolean isDefaultName) throws ApplicationException {

		IpduTO ipduTO = new IpduTO();
		ipduTO.setIp(ts.getAddress());
		ipduTO.setPort(tsConnectionUCTO.getAEndPort());

		List connectionList = new ArrayList();
		Map targetMap = new HashMap();

		Class dsviewInterface = null;

		try {
			IpduFacade ipdu = IpduFactory.createIpdu();
			try {

				ipdu.getBasicIpduInformation(ipduTO);

				if (pmOutletMap != null)
					associateDeviceAndPMOutlets(ts, ipduTO, pmOutletMap,
							properties, ports, defaultName);
			} catch (Exception e) {
				log.log(Level.WARNING,
						"Pslave.conf parse: Power device does not found at port "
								+ ipduTO.getPort(), e);
			}

			List alloutlets = ipduTO.getOutletList();

			if (ipduTO.getIpduCascadeList().size() > 0) {
				int outlets = 0;

				for (Iterator iter1 = ipduTO.getIpduCascadeList().iterator(); iter1
						.hasNext();) {
					IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) iter1.next();

					TsConnectionUCTO tsConnectionUCTOClone = (TsConnectionUCTO) tsConnectionUCTO
							.clone();

					dsviewInterface = Class
							.forName("com.valtarex.dsview.external.nmmapi."
									+ "DSViewConstantsInterface");
					tsConnectionUCTOClone.setTargetType(
							(String) dsviewInterface.getDeclaredField(
									"UNIT_TYPE_PM" + ipduCascadeTO.getOutlets())
									.get(dsviewInterface));

					List ipduConnectionList = new ArrayList();
					for (int i = 1; i <= ipduCascadeTO.getOutlets(); i++) {
						TsConnectionUCTO connection = new TsConnectionUCTO();
						int outletNumber = i + outlets;
						connection.setClassification("avctConnection");
						connection.setId("" + outletNumber);
						connection.setAEndLabel("" + outletNumber);
						connection.setAEndPort(outletNumber);
						connection.setZEndLabel(null);
						connection.setZEndPort(-1);
						connection.setConnectionType("avctPower");
						connection.setStatus("avctOnline");
						ipduConnectionList.add(connection);

						OutletTO outlet = new OutletTO();
						if (outletNumber - 1 < alloutlets.size()) {
							outlet = (OutletTO) alloutlets.get(outletNumber - 1);
							connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
							setupPowerStatus(connection, outlet);
						}

						String mergedTargetName = null;
						if (pmOutletMap != null) {
							mergedTargetName = (String) pmOutletMap.get(outlet
									.getName());

							if (mergedTargetName == null) {
								mergedTargetName = (String) pmOutletMap
										.get(tsConnectionUCTOClone
												.getAEndPort()
												+ "." + outletNumber);
							}

						}
						// the target is named after the merged device, the
						// outlet name or the connection alias
						TargetUCTO targetUCTO = null;
						if (mergedTargetName != null) {
							targetUCTO = new TargetUCTO("avctUnit",
									mergedTargetName, "avctOn");
							targetUCTO.setIsDefaultName(isDefaultName);
						} else {
							targetUCTO = new TargetUCTO("avctUnit",
									tsConnectionUCTOClone.getAlias() + "."
											+ outletNumber, "avctOn");
							targetUCTO.setIsDefaultName(isDefaultName);
							if (outlet.getName() != null
									&& outlet.getName().trim().length() != 0) {
								targetUCTO.setName(outlet.getName());
								targetUCTO.setIsDefaultName(false);
							}
						}

						targetMap.put(connection, targetUCTO);
					}
					outlets = outlets + ipduCascadeTO.getOutlets();

					tsConnectionUCTOClone.setConnectionList(ipduConnectionList);
					tsConnectionUCTOClone.setTargetMap(targetMap);

					connectionList.add(tsConnectionUCTOClone);

				}
			}
		} catch (ClassNotFoundException e) {
			throw new ApplicationException(e);
		} catch (NoSuchFieldException e) {
			throw new ApplicationException(e);
		} catch (IllegalArgumentException e) {
			throw new ApplicationException(e);
		} catch (SecurityException e) {
			throw new ApplicationException(e);
		} catch (IllegalAccessException e) {
			throw new ApplicationException(e);
		} catch (ApplicationException e) {
			// There is no IPDU; no information can be added.
		}

		return connectionList;
	}

	private void setupPowerStatus(TsConnectionUCTO connection, OutletTO outlet) {

		if (outlet.getTurn() == null)
			connection.setPowerStatus(NmmConstants.POWER_STATUS_UNKNOWN);
		else if ("on".equalsIgnoreCase(outlet.getTurn())
				&& "unlocked".equalsIgnoreCase(outlet.getState()))
			connection.setPowerStatus(NmmConstants.POWER_STATUS_ON);
		else if ("on".equalsIgnoreCase(outlet.getTurn())
				&& "locked".equalsIgnoreCase(outlet.getState()))
			connection.setPowerStatus(NmmConstants.POWER_STATUS_LOCKED_ON);
		else if ("off".equalsIgnoreCase(outlet.getTurn())
				&& "locked".equalsIgnoreCase(outlet.getState()))
			connection.setPowerStatus(NmmConstants.POWER_STATUS_LOCKED_OFF);
		else
			connection.setPowerStatus(NmmConstants.POWER_STATUS_OFF);

	}

	public InputStream getObjectForMergeAndFileContent(TsUnitUCTO ts)
			throws ApplicationException {
		DeviceComm comms = new DeviceComm(ts.getAddress());
		parseIntoObjectDataStructure(ts, comms, false);
		return comms.getFileContent();

	}

	public void uploadConfiguration(InputStream stream, TsUnitUCTO filledTSObject)
			throws ApplicationException {

		ByteArrayOutputStream outPut = new ByteArrayOutputStream();
		BufferedWriter writer = null;
		writer = new BufferedWriter(new OutputStreamWriter(outPut));
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String newLine = "\n";
		boolean isDSViewSection = false;
		ListIterator iter = filledTSObject.getConnectionList().listIterator();
		try {
			stream.reset();
			if (filledTSObject.getConnectionList().size() == 0
					|| filledTSObject.getBasePort() == 0
					|| filledTSObject.getConnectionList().size() < filledTSObject
							.getMaxPort()) {
				throw new ApplicationException(
						"Partial filled TS Object found please pass fully filled TS Object"
								+ " otherwise configuration in DSVIEW section in pslave.conf"
								+ " will be lost.",
						"general.unexpected.errorMessage");
			}
			String line = null;
			while ((line = reader.readLine()) != null) {

				if (line.indexOf(TS_NNM_HEADER) >= 0) {
					isDSViewSection = true;
					continue;
				} else if (line.indexOf(TS_NNM_TAIL) >= 0) {
					isDSViewSection = false;
					continue;
				}
				if (isDSViewSection) {
					continue;
				}

				if (!line.matches("^s[0-9][0-9]?\\.tty.*")) {
					writer.write(line);
					writer.write(newLine);
				}

			}
			writer.write(TS_NNM_HEADER);
			writer.write(newLine);
			writer.write(newLine);
			lineWriter(writer, "all.authtype", filledTSObject
					.getAuthenticationType().getAuthenticationType());
			if ("dhcp".equals(filledTSObject.getIpMode())) {
				lineWriter(writer, "conf.dhcp_client", "2");
			} else if ("static".equals(filledTSObject.getIpMode())) {
				lineWriter(writer, "conf.dhcp_client", "0");
				lineWriter(writer, "conf.eth_ip", filledTSObject.getAddress());
				if (filledTSObject.getNetMask() != null)
					lineWriter(writer, "conf.eth_mask", filledTSObject
							.getNetMask());

			}

			if (filledTSObject.getIsDlaEnabled()) {
				lineWriter(writer, "conf.dla", "1024");

			} else {
				lineWriter(writer, "conf.dla", "0");
			}
			AlertTO alertTo = filledTSObject.getApplianceAlertList();
			String confAlertString = getAlertString(alertTo);
			lineWriter(writer, "conf.alert_strings", confAlertString);

			if (alertTo.isDsviewAlarmEnable()) {
				lineWriter(writer, "conf.alert", "1");
			} else {
				lineWriter(writer, "conf.alert", "0");
			}
			writer.write(newLine);
			lineWriter(writer, "all.socket_port", filledTSObject.getBasePort()
					+ "+");
			int portDaisyChain = 0;
			while (iter.hasNext()) {
				writer.write(newLine);
				TsConnectionUCTO connection = (TsConnectionUCTO) iter.next();
				int portNumber = connection.getAEndPort();
				if (portDaisyChain == portNumber) {
					continue;
				} else {
					portDaisyChain = portNumber;
				}
				String keyPrefix = "s" + portNumber;
				lineWriter(writer, keyPrefix + ".serverfarm", connection
						.getAlias());
				if (connection.getPortEnabled()) {
					lineWriter(writer, keyPrefix + ".tty", "ttyS" + portNumber);
				}

				ProfileUCTO portProfile = connection.getProfile();

				if (portProfile == null) {
					throw new ApplicationException(
							"Partial filled TSConnection Object found please pass fully filled TS Object"
									+ " otherwise configuration DSVIEW section in pslave.conf is lost.",
							"general.unexpected.errorMessage");
				}
				if (portProfile.getAuthType() != null) {
					lineWriter(writer, keyPrefix + ".authtype", portProfile
							.getAuthType());
				}
				if (portProfile.getBreakSequence() != null) {
					lineWriter(writer, keyPrefix + ".break_sequence",
							portProfile.getBreakSequence());
				}
				if (portProfile.getDls()) {
					lineWriter(writer, keyPrefix + ".DB_mode", "dls");
					lineWriter(writer, keyPrefix + ".data_buffering", "1");
				} else if (portProfile.getLocalBufferModeEnable()) {
					if ("File".equals(portProfile.getDataBufferMode())) {
						lineWriter(writer, keyPrefix + ".DB_mode", "cir");
						lineWriter(writer, keyPrefix + ".data_buffering", ""
								+ portProfile.getFileSize());
					} else if ("Buffer".equals(portProfile.getDataBufferMode())) {
						lineWriter(writer, keyPrefix + ".DB_mode", "lin");
						lineWriter(writer, keyPrefix + ".data_buffering", ""
								+ portProfile.getFileSize());
					} else {
						lineWriter(writer, keyPrefix + ".data_buffering", ""
								+ portProfile.getFileSize());
					}

				} else {
					lineWriter(writer, keyPrefix + ".data_buffering", ""
							+ portProfile.getFileSize());
				}

				if (portProfile.getDatasize() >= 0) {
					lineWriter(writer, keyPrefix + ".datasize", String
							.valueOf(portProfile.getDatasize()));
				}
				if (portProfile.getParity() != null) {
					lineWriter(writer, keyPrefix + ".parity", String
							.valueOf(portProfile.getParity()));
				}
				if (portProfile.getFlow() != null) {
					String value = null;
					if ("software".equalsIgnoreCase(portProfile.getFlow())) {
						value = "soft";
					} else if ("hardware".equalsIgnoreCase(portProfile.getFlow())) {
						value = "hard";
					} else {
						value = portProfile.getFlow();
					}

					lineWriter(writer, keyPrefix + ".flow", value);
				}

				if (portProfile.getDcd() >= 0) {
					lineWriter(writer, keyPrefix + ".dcd", String
							.valueOf(portProfile.getDcd()));
				}

				boolean isIPDU = false;
				if (portProfile.getProtocol() != null
						&& "ipdu".equalsIgnoreCase(portProfile.getProtocol())) {
					isIPDU = true;
					lineWriter(writer, keyPrefix + ".protocol", "ipdu");
					lineWriter(writer, keyPrefix + ".speed", "9600");
					lineWriter(writer, keyPrefix + ".stopbits", "1");
					lineWriter(writer, keyPrefix + ".pmtype", "cyclades");
				} else if (portProfile.getProtocol() != null) {
					lineWriter(writer, keyPrefix + ".protocol",
							portProfile.getProtocol());
				}

				if (!isIPDU) {
					if (portProfile.getBaudSpeed() > 0) {
						lineWriter(writer, keyPrefix + ".speed", String
								.valueOf(portProfile.getBaudSpeed()));
					}
					if (portProfile.getStopbits() > 0) {
						lineWriter(writer, keyPrefix + ".stopbits", String
								.valueOf(portProfile.getStopbits()));
					}
				}

				if (connection.getAlertTo() != null) {
					lineWriter(writer, keyPrefix + ".port_alert_strings",
							getAlertString(connection.getAlertTo()));
					if (connection.getAlertTo().isDsviewAlarmEnable()) {
						lineWriter(writer, keyPrefix + ".alarm", String
								.valueOf(portProfile.getAlarm() | 2));
					} else {
						lineWriter(writer, keyPrefix + ".alarm", String
								.valueOf(portProfile.getAlarm() & ~2));
					}
				}

				if (portProfile.getMultipleSessions() != null) {
					lineWriter(writer, keyPrefix + ".multiple_sessions",
							portProfile.getMultipleSessions());
					if (portProfile.getSniffMode() != null) {
						lineWriter(writer, keyPrefix + ".sniff_mode",
								portProfile.getSniffMode());
					}
					if (portProfile.getAdminUser() != null) {
						lineWriter(writer, keyPrefix + ".admin_users",
								portProfile.getAdminUser());
					}
					if (portProfile.getEscapeChar() != null) {
						lineWriter(writer, keyPrefix + ".escape_char",
								portProfile.getEscapeChar());
					}
					if (portProfile.getMultiuserNotif() != null) {
						lineWriter(writer, keyPrefix + ".multiuser_notif",
								portProfile.getMultiuserNotif());
					}
				} else if (portProfile.getSniffMode() != null) {
					lineWriter(writer, keyPrefix + ".sniff_mode", portProfile
							.getSniffMode());
				}

			}
			writer.write(TS_NNM_TAIL);
			writer.write(newLine);
			writer.flush();
			writer.close();
			DeviceComm comms = new DeviceComm(filledTSObject.getAddress());
			comms.upload(outPut, PSLAVE_FILE);
			reLoadConfiguration(filledTSObject);

		} catch (ApplicationException ae) {
			log.log(Level.SEVERE, Utils.getClassName()
					+ ": uploadConfiguration method failed", ae);
			throw ae;
		} catch (IOException exp) {
			log.log(Level.SEVERE, Utils.getClassName()
					+ ": uploadConfiguration method failed due to I/O", exp);
			throw new ApplicationException("uploadConfiguration failed due to I/O",
					exp, "general.unexpected.errorMessage");
		} catch (Exception e) {
			log.log(Level.SEVERE, Utils.getClassName()
					+ ": uploadConfiguration method failed", e);
			throw new ApplicationException("uploadConfiguration failed",
					e, "general.unexpected.errorMessage");
		}

	}

	private void lineWriter(BufferedWriter out, String key, String value)
			throws IOException {
		out.write(key);
		for (int i = key.length(); i < MINIMUM_SPACE - 1; i++) {
			out.write(" ");
		}
		out.write(" ");
		out.write(value);
		out.write("\n");
	}

	private String getAlertString(AlertTO to) {
		if (to == null || to.getAlertList() == null) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		ListIterator iter = to.getAlertList().listIterator();
		int countEmpty = 0;
		String commas = "";
		while (iter.hasNext()) {
			String data = (String) iter.next();
			if (data == null || data.length() == 0) {
				commas = commas + ",";
				countEmpty++;
				continue;
			} else {
				if (commas.length() != 0) {
					buffer.append(commas);
				}
				buffer.append("\"").append(data).append("\",");
				commas = "";
			}
		}
		if (countEmpty >= MAX_ALERT_STRINGS) {
			return "";
		} else {
			if (buffer.length() > 0) {
				buffer.deleteCharAt(buffer.length() - 1);
			}
			return buffer.toString();
		}

	}

	private AlertTO getAlertObject(String data) {
		AlertTO alert = new AlertTO();

		List alertStrings = new ArrayList(MAX_ALERT_STRINGS);

		alert.setAlertList(alertStrings);

		if (data == null || data.length() == 0) {

			for (int i = 0; i < MAX_ALERT_STRINGS; i++) {
				alertStrings.add("");
			}
			return alert;
		}

		try {
			data = new String(data.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException uexp) {
			log.log(Level.SEVERE, "Alert decoding failed", uexp);
		}

		String alertStrg = "";
		boolean foundQuote=false;
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);

			if (c == ',' && !foundQuote) {

				alertStrings.add(alertStrg);
				alertStrg = "";

			} else if (foundQuote && c == '"') {
				alertStrings.add(alertStrg);
				alertStrg = "";
				i++;
				foundQuote = false;
			} else if (c == '"') {
				alertStrg = "";
				foundQuote = true;
			} else {
				alertStrg = alertStrg + c;
			}
		}
		if (alertStrg.length() > 0) {
			alertStrings.add(alertStrg);
		}

		if (alertStrings.size() < MAX_ALERT_STRINGS) {

			for (int i = alertStrings.size(); i < MAX_ALERT_STRINGS; i++) {
				alertStrings.add("");
			}
		}

		return alert;
	}
	
	private void checkTheMainProfile(ProfileUCTO mainprofile){

		if (mainprofile.getBaudSpeed() == 0) {
			// serial communications default_speed
			mainprofile.setBaudSpeed(9600);
		}
		if (mainprofile.getDatasize() == 0) {
			mainprofile.setDatasize(8);
		}
		if (mainprofile.getParity() == null) {
			mainprofile.setParity("none");
		}

		if (mainprofile.getAuthType() == null) {
			mainprofile.setAuthType("none");
		}

		if (mainprofile.getProtocol() == null) {
			mainprofile.setProtocol("socket_server");
		}
		
		if (mainprofile.getBreakSequence() == null) {
			mainprofile.setBreakSequence("~break");
		}

		if (mainprofile.getFlow() == null) {
			mainprofile.setFlow("none");
		}
		if (mainprofile.getDataBufferMode() == null) {
			mainprofile.setDataBufferMode("disabled");
			mainprofile.setLocalBufferModeEnable(false);
			mainprofile.setDls(false);
		}
	}

	private void reLoadConfiguration(TsUnitUCTO filledTSObject)
			throws ApplicationException {
		SSHSession sshSession = null;
		ExecResponse res = null;

		SSHSessionFactory sshSessionFactory = SSHSessionFactory.getInstance();
		try {
			sshSession = sshSessionFactory.createSession(filledTSObject
					.getAddress());
			res = sshSession.execute(KILL_ALL_ADMIN_SESSIONS_CMD + "; " + RELOAD_CMD,
					(long) DEFAULT_TIMEOUT);
		} catch (Exception e) {
			log.log(Level.WARNING, "Error Unable to reload port configuration", e);
			throw new ApplicationException(
					"Unable to reload port configuration", e, "general.reloadfail.errorMessage");
		} finally {
			if (sshSession != null)
				sshSession.disconnect();
		}
		if (res != null) {
			if (res.getCode() != 0) {
				throw new ApplicationException(
						"Unable to reload port configuration - "
								+ res.getISO8859_1ErrString() + " - "
								+ res.getISO8859_1OutString(), "general.reloadfail.errorMessage");
			}
		}

	}
}
