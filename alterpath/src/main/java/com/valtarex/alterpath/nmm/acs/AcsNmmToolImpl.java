package com.valtarex.alterpath.nmm.acs;

import com.valtarex.alterpath.common.modem.DialUpManager;
import com.valtarex.alterpath.common.ssh.CertificatesAndKey;
import com.valtarex.alterpath.common.ssh.CommunicationException;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.to.AcsConnectionUCTO;
import com.valtarex.alterpath.nmm.common.DSViewHelper;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.MindtermUtil;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.dsview.external.nmmapi.ToolInterface;
import com.valtarex.dsview.external.nmmapi.redirection.AvctSSHRedirection;
import com.valtarex.dsview.external.nmmapi.redirection.AvctSerialRedirection;
import com.valtarex.dsview.external.nmmapi.redirection.DeckRedirection;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Implementation of the "tool interface" 
 *
 */
public class AcsNmmToolImpl implements ToolInterface
{

    private static Logger log = LoggerUtil.getLogger();

    private AcsNmmAddOn m_AcsNmmAddOn;

    // Appliance Oid
    private String m_ApplianceOid;

    // Target Oid
    private String m_TargetOid;

    // Appliance Map
    private Map m_applianceInfo;

    // Target Maps
    private Map m_targetInfo;

    private Map m_urlParams;

    private Map m_browserOpts;

    // list of our supported protocols
    private Set supportedProtocols = new HashSet();

    public AcsNmmToolImpl(AcsNmmAddOn acsNmmAddOn)
    {
        supportedProtocols.add("socket_ssh");
        supportedProtocols.add("socket_server_ssh");

        m_AcsNmmAddOn = acsNmmAddOn;
    }

    public List getToolList(Map applianceInfo, Map targetInfo)
    {
        // Always replaced by one of the two branches below.
        List toolList = Collections.EMPTY_LIST;
        // Both AvctOid values must be Long, or this throws. The oids and maps are stored in
        // fields, so the instance keeps the state of its latest call and setParams reads it.
        m_ApplianceOid = ((Long) applianceInfo.get("AvctOid")).toString();
        m_TargetOid = ((Long) targetInfo.get("AvctOid")).toString();
        m_applianceInfo = applianceInfo;
        m_targetInfo = targetInfo;
        m_urlParams = new HashMap();
        m_browserOpts = new HashMap();

        setParams();

        // Equal oids mean the tools were requested for the appliance itself; otherwise the target
        // is a device on one of its ports.
        if (m_ApplianceOid.equals(m_TargetOid)) {
            toolList = getApplianceTools();
        } else {
            toolList = getTargetTools(applianceInfo, targetInfo);
        }
        return (toolList);
    }

    private void setParams()
    {
        // The browser window is fixed at 600 by 500. Name and address may be null if the target
        // map lacks them.
        m_urlParams.put("unitname", (String) m_targetInfo.get("AvctName"));
        m_urlParams.put("applianceoid", m_ApplianceOid);
        m_urlParams.put("targetoid", m_TargetOid);
        m_urlParams.put("unitaddress", (String) m_targetInfo.get("AvctAddress"));
        m_browserOpts.put("width", "600");
        m_browserOpts.put("height", "500");

    }

    /**
     * Power management and SSH are always listed. Flash update is also always listed, because
     * checkIfNeedToSaveConfiguration always returns true.
     */
    private List getApplianceTools()
    {
        ArrayList toolList = new ArrayList();
        String url = "";
        HashMap toolInfo1 = new HashMap();
        toolInfo1.put("AvctClassification", "avctNmmToolData");
        toolInfo1.put("avctToolRedirect", new DeckRedirection("managePowerDevicesTool"));
        toolInfo1.put("avctTool", "managePowerDevicesTool");
        toolList.add(toolInfo1);

        // save configuration tool
        if (checkIfNeedToSaveConfiguration()) {
            HashMap toolInfo4 = new HashMap();
            toolInfo4.put("AvctClassification", "avctNmmToolData");
            toolInfo4.put("avctToolRedirect", new DeckRedirection("flashUpdateTool"));
            toolInfo4.put("avctTool", "flashUpdateTool");
            toolList.add(toolInfo4);
        }

        Map viewerInfo1 = new HashMap();
        viewerInfo1.put("AvctClassification", "avctNmmToolData");
        viewerInfo1.put("avctToolRedirect", new AvctSSHRedirection("SSH"));
        viewerInfo1.put("avctTool", "SSH");
        toolList.add(viewerInfo1);

        return (toolList);

    }

    /**
     * Determine the protocol supported by the connection. If it matches, return
     * a viewer
     * 
     * @param applianceInfo
     * @param targetInfo
     * @return
     */
    private List getTargetTools(Map applianceInfo, Map targetInfo)
    {
        ArrayList viewerList = new ArrayList();

        // A null protocol, from missing portProtocols or no target connection, gives an empty
        // list.
        String protocol = getConnectionType(applianceInfo, targetInfo);
        if (supportedProtocols.contains(protocol)) {
            Map viewerInfo1 = new HashMap();
            viewerInfo1.put("AvctClassification", "avctNmmToolData");
            viewerInfo1.put("avctToolRedirect", new AvctSerialRedirection());
            viewerInfo1.put("avctTool", "avctSerial");
            viewerList.add(viewerInfo1);
        }

        return (viewerList);
    }

    /**
     * 
     * @param unitMap
     * @return name of the port associated with the unit
     * @throws DSViewException
     *             if no port was found
     */
    private String getPortName(Map unitMap) throws DSViewException
    {
        // Only the first connection is used. A missing AvctZConnections key throws
        // NullPointerException rather than DSViewException.
        List connections = (List) unitMap.get("AvctZConnections");
        String portId;
        if (connections.size() > 0) {
            Map connectionMap = (Map) connections.get(0);
            portId = (String) connectionMap.get("AvctIdentifier");
            log.log(Level.INFO, "port: " + portId);
        } else {
            throw new DSViewException("could not find port number");
        }

        return portId;
    }

    /**
     * 
     * Perform the pre-authorized tool setup and return the session channel,
     * certificate and key pair
     * @param controllerMap
     *            Map information of the controlling device
     * @param targetMap
     *            Map information of the device on the serial port
     * @param propertiesMap
     *            Additional tool info
     */
    public Map performToolSetup(Map controllerMap, Map targetMap, Map propertiesMap)
    {
        Map map = new HashMap();
        DSViewHelper dsviewHelper = DSViewHelperFactory.getInstance();

        // Is this tool setup?
        if ("avctToolSetup".equals(propertiesMap.get("AvctClassification"))) {
            map.put("AvctClassification", "avctToolSetupReply");

            // Is this preauth tool setup?
            if ("avctToolSetupPreAuth".equals(propertiesMap.get("avctToolSetup"))) {
                String ipAddress = (String) controllerMap.get("AvctAddress");
                String user = (String) propertiesMap.get("avctToolSetupUser");

                // Has an effect only when FINEST logging is enabled.
                printApplianceBubbleBabble(ipAddress);
                propertiesMap.put("AvctType", "avctSerial");
                String port = null;
                // get the port name only if we expect authorization
                if (!propertiesMap.containsKey("subToolType")) {
                    try {
                        port = getPortName(controllerMap);
                    } catch (DSViewException ex) {
                        log.log(Level.SEVERE, "error getting port name", ex);
                        map.put("avctSessionStatus", "avctUnavailable");
                        return map;
                    }
                }

                try {
                    // From here on, pre-auth uses the address this call returns, not the
                    // controller's AvctAddress.
                    ipAddress =
                        DialUpManager.getInstance().establishDialConnectionIfNecessary(controllerMap);
                } catch (CommunicationException ex) {
                    log.log(Level.SEVERE, "error checking or establishing a dial-up connection",
                        ex);
                    map.put("avctSessionStatus", "avctUnavailable");
                    return map;
                }

                // get the cached certificate if it's available
                X509Certificate applianceCert = (X509Certificate)
                        controllerMap.get("AvctUnitCertificate");
                // Do the pre-auth and get back a certificate
                Long unitOid = (Long) controllerMap.get("AvctOid");
                CertificatesAndKey certAndKey;
                try {
                    certAndKey =
                        dsviewHelper.getPreAuthorizedApplianceCertificate(ipAddress, unitOid, user,
                            true, port, propertiesMap, applianceCert);
                } catch (Exception ex) {
                    log.log(Level.SEVERE, "error in preauthorization", ex);
                    map.put("avctSessionStatus", "avctUnavailable");
                    return map;
                }

                map.put("avctSessionStatus", "avctNoError");
                map.put("AvctType", "avctSerial");
                Map channel = new HashMap();
                Map channelSerial = new HashMap();
                // The serial session runs encrypted over port 22.
                channelSerial.put("avctSessionChannelPort", new Integer(22));
                channelSerial.put("avctSessionChannelEncrypted", Boolean.TRUE);
                channel.put("avctSessionChannelSerial", channelSerial);
                map.put("avctSessionChannel", channel);
                map.put("avctToolSetupReplyCert", certAndKey.getCert());
                // The key pair joins the certificate's public key with the returned private key,
                // so both must come from the same certAndKey.
                map.put("avctToolSetupReplyKeyPair", new KeyPair(certAndKey.getCert()
                    .getPublicKey(), certAndKey.getKey()));
            }
        }

        return map;
    }

    /**
     * Check if the avticli should present the flash update tool
     * @return true if so
     */
    private boolean checkIfNeedToSaveConfiguration()
    {
        // always presented
        return true;
    }

    /**
     * Return the type of connection between the controller and target
     * 
     * @param unitMap
     *            map for the controller
     * @param targetMap
     *            map for the target
     * @return connection type
     */
    private String getConnectionType(Map unitMap, Map targetMap)
    {
        // Missing AvctExtendedProperties throws NullPointerException. The port comes from the
        // target's AvctAConnections, while getPortName uses the controller's AvctZConnections.
        Map extendedProperties = (Map) unitMap.get("AvctExtendedProperties");
        String portProtocolsStr = (String) extendedProperties.get("portProtocols");

        if (portProtocolsStr != null) {
            Map ports = Utils.stringToMap(portProtocolsStr);
            List connections = (List) targetMap.get("AvctAConnections");
            if (connections.size() > 0) {
                Map connection = (Map) connections.get(0);
                String id = (String) connection.get("AvctIdentifier");
                // Null when the port id has no entry in the map.
                return (String) ports.get(id);
            } else {
                // without a connection from the target to the controller we
                // return null
                return null;
            }
        }

        log.log(Level.SEVERE, "no portProtocols found in unit map for "
                + unitMap.get("AvctAddress"));
        return null;
    }

    private void printApplianceBubbleBabble(String ipAddress)
    {

        if (log.isLoggable(Level.FINEST)) {
            try {
                CertificatesAndKey cnk =
                    DSViewHelperFactory.getInstance().loadApplianceCertAndKey(ipAddress);
                String bubbleBabble =
                    MindtermUtil.calculateBubbleBabble(MindtermUtil.generateSignature(cnk.getKey(),
                        cnk.getCert()));
                log.finest("bubbleBabble caculated from keys in database: " + bubbleBabble);
            } catch (Exception ex) {
                log.log(Level.FINEST, "error printing bubbleBabble", ex);
            }
        }
    }

    /**
     * Repository failures are logged, not thrown. The update sends only classification, oid and
     * extended properties.
     */
    public static void setIPv6(Map entityMap, boolean hasIPv6Support)
    {
        RepositoryService rs = null;
        try {
            rs = DSViewHelperFactory.getInstance().getDSViewInterface().getRepositoryService();
        } catch (DSViewException ex) {
            log.log(Level.SEVERE, "error getting repository service", ex);
            return;
        }

        // create a map with the elements we need to update
        Map updateMap = new HashMap();
        updateMap.put("AvctClassification", entityMap.get("AvctClassification"));
        updateMap.put("AvctOid", entityMap.get("AvctOid"));
        Map extendedProperties = (Map) entityMap.get("AvctExtendedProperties");
        if (null == extendedProperties) {
            extendedProperties = new HashMap();
        }
        // Stored as the string "true" or "false". The entity's own extended-properties map, when
        // present, is changed in place.
        extendedProperties.put("ipv6Support", new Boolean(hasIPv6Support).toString());
        updateMap.put("AvctExtendedProperties", extendedProperties);

        // do the update
        try {
            rs.updateElement(updateMap);
        } catch (DSViewException ex) {
            log.log(Level.SEVERE, "error using repository service", ex);
        }

    }

    /**
     * Replace the entire ports map as a string in the extended appliance
     * properties
     */
    public static void setPortsMap(Map entityMap, Map ports)
    {
        // get the service
        RepositoryService rs = null;
        try {
            rs = DSViewHelperFactory.getInstance().getDSViewInterface().getRepositoryService();
        } catch (DSViewException ex) {
            log.log(Level.SEVERE, "error getting repository service", ex);
            return;
        }

        // create a map with the elements we need to update
        Map updateMap = new HashMap();
        updateMap.put("AvctClassification", entityMap.get("AvctClassification"));
        updateMap.put("AvctOid", entityMap.get("AvctOid"));
        Map extendedProperties = (Map) entityMap.get("AvctExtendedProperties");
        if (null == extendedProperties) {
            extendedProperties = new HashMap();
        }
        // The whole ports map is serialized and replaces the previous value.
        extendedProperties.put("portProtocols", Utils.mapToString(ports));
        updateMap.put("AvctExtendedProperties", extendedProperties);

        // do the update
        try {
            rs.updateElement(updateMap);
        } catch (DSViewException ex) {
            log.log(Level.SEVERE, "error using repository service", ex);
        }
    }

    /**
     * Utility method used to replace or delete a port entry in the ports map
     * 
     * @param entityMap
     * @param portId
     * @param protocol
     *            or null to remove
     */
    public static void replacePortsMapEntry(Map entityMap, String portId, String protocol)
    {
        Map ports = null;
        // Like setPortsMap, this starts from an empty ports map when the entity has no extended
        // properties.
        Map extendedProperties = (Map) entityMap.get("AvctExtendedProperties");
        String mapStr = (extendedProperties == null) ? null
            : (String) extendedProperties.get("portProtocols");

        if (mapStr != null) {
            ports = Utils.stringToMap(mapStr);
        } else {
            ports = new HashMap();
        }

        if (protocol != null) {
            ports.put(portId, protocol);
        } else {
            // A null protocol removes the port entry.
            ports.remove(portId);
        }

        setPortsMap(entityMap, ports);
    }

    /**
     * Get the unit with the given oid and update the ports map for the unit
     * using a getElement query to load the map
     * 
     * @param oid
     * @param conn
     */
    public static void replacePortsMapEntry(long oid, AcsConnectionUCTO conn)
    {
        RepositoryService rs = null;
        try {
            rs = DSViewHelperFactory.getInstance().getDSViewInterface().getRepositoryService();
        } catch (DSViewException ex) {
            log.log(Level.SEVERE, "error getting repository service", ex);
            return;
        }

        // create an map with the AvctOid field and set it to the oid
        Map filterMap = new HashMap();
        // The oid is boxed to Long, the type read back from AvctOid elsewhere.
        filterMap.put("AvctOid", oid);

        // create the query map
        Map updateMap = new HashMap();
        updateMap.put("AvctClassification", "avctQueryFilter");
        updateMap.put("AvctQueryClassification", "avctUnit");
        updateMap.put("AvctQueryAttributes", filterMap);
        Map unit = null;
        try {
            unit = rs.getElement(updateMap);
        } catch (DSViewException ex) {
            log.log(Level.SEVERE, "error using repository service to load an unit map", ex);
            return;
        }

        // now do the replace
        replacePortsMapEntry(unit, conn.getId(), conn.getProfile().getProtocol());

    }

    /**
     * Both support checks always throw avctNotSupported instead of returning.
     */
    public boolean isToolSupported(String arg0, Map arg1) throws DSViewException
    {
        throw new DSViewException("avctNotSupported");
    }

    public boolean isToolSupportedByTarget(String arg0, Map arg1, Map arg2, Map arg3)
        throws DSViewException
    {
        throw new DSViewException("avctNotSupported");
    }
}
