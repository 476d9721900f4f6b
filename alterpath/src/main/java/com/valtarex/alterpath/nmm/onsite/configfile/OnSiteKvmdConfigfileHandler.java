/*
 * Reads and writes the KVM daemon's configuration file, converting between its "key value" lines
 * and an OnSiteUnitUCTO holding stations, master port connections with their targets, and raw RDP
 * lines. parse fills the unit from the file and returns the parsed map plus the grouped RDP lines;
 * merge then puts the unit into that map, and fileWriter reads both entries back to regenerate the
 * whole file. The static station count and physical port count are shared by all instances and
 * must be set beforehand; fileWriter refuses to run while the port count is still zero. Default
 * values on read and write are kept in step so a missing value round-trips to the same text.
 */
package com.valtarex.alterpath.nmm.onsite.configfile;

import com.valtarex.alterpath.common.configfile.AbstractDefaultPslaveConfigFileHandler;
import com.valtarex.alterpath.common.configfile.DefaultConfigFileHandler;
import com.valtarex.alterpath.common.configfile.ParseException;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.AbstractTransferObject;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.CommUtils;
import com.valtarex.alterpath.nmm.onsite.OnSiteKVMPortWorkaround;
import com.valtarex.alterpath.nmm.onsite.resource.OnSiteConstants;
import com.valtarex.alterpath.nmm.onsite.to.KvmProfileUCTO;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteConnectionUCTO;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteStationUCTO;
import com.valtarex.alterpath.nmm.onsite.to.OnSiteUnitUCTO;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler for the kvmd configuration file; it keeps no per-instance state, and both counts it
 * depends on are static and shared by every instance.
 */
public class OnSiteKvmdConfigfileHandler extends DefaultConfigFileHandler
{

    /**
     * Shared by all instances: parse builds numberOfStations + 1 stations (ids 0 to
     * numberOfStations), while writeStationConfigValues only requires at least numberOfStations of
     * them.
     */
    private static int numberOfStations = 2;

    /**
     * Full-match regex for logical port keys: "p", one or more digits, then ".port" and any rest,
     * so "p12.port" matches and "r12.port" or "p.port" do not.
     */
    private static final String PORT_IDENTIFIER = "^p[0-9]++\\.port.*";
    /**
     * Map key under which parse stores the RDP lines grouped by logical port, and from which
     * fileWriter reads them back.
     */
    private static final String RDP_PORT_CONFIGURATION = "rdpportConfiguration";
    /**
     * Map key under which merge stores the unit object that fileWriter needs.
     */
    private static final String UNIT_CONFIGURATION = "unit";

    private static final Logger logger = Logger.getLogger(Utils.getClassName());
    /**
     * Substituted when a brightness or contrast value is missing or empty on read, and when it is
     * zero on write.
     */
    private static final int DEFAULT_BRIGHTNESS = 128;
    private static final int DEFAULT_CONTRAST = 96;

    /**
     * Upper bound of the physical ports that fileWriter fills in; zero means unset, and fileWriter
     * then throws.
     */
    private static int MAX_PHYSICAL_PORTS = 0;

    /**
     * Must be called with a positive count before fileWriter, because every physical port from 1
     * up to this count gets a connection there.
     */
    public static void setMAX_PHYSICAL_PORTS(int maxPorts)
    {
        OnSiteKvmdConfigfileHandler.MAX_PHYSICAL_PORTS = maxPorts;

        logger.fine("OnSiteKvmdConfigfileHandler initialized with "
            + "MAX_PHYSICAL_PORTS=" + OnSiteKvmdConfigfileHandler.MAX_PHYSICAL_PORTS);
    }

    /**
     * Changes the station count for all instances; it affects both how many stations parse creates
     * and how many the writer demands.
     */
    public static void setNumberOfStations(int noOfStations)
    {
        OnSiteKvmdConfigfileHandler.numberOfStations = noOfStations;
        logger.fine("OnSiteKvmdConfigfileHandler initialized with "
            + "numberOfStations=" + noOfStations);
    }

    public OnSiteKvmdConfigfileHandler()
    {
    }

    public String getFileName()
    {
        return "/etc/kvmd.conf";
    }

    /**
     * With a null transfer object the stream is not read and an empty map is returned; otherwise
     * the unit's station list, connection list and target map are replaced from the file, and the
     * returned map holds every raw key plus the grouped RDP lines.
     */
    public Map parse(InputStream inFile, AbstractTransferObject to) throws IOException, ParseException
    {
        Map map = new HashMap();

        if (to != null)
        {
            Map rdpPortconfiguration = new TreeMap();
            OnSiteUnitUCTO kvmUnit = (OnSiteUnitUCTO) to;

            // The inherited parser is given a whitespace separator; everything below reads keys
            // from the map it returns.
            map = super.simpleParseImpl(inFile, "\\s++");

            // Stations are built from the "s<n>." keys, with defaults for any key that is absent.
            List stationConfiguration = getStationsConfigValues(map);
            kvmUnit.setStationList(stationConfiguration);

            //build rdp port configuration(cascaded and master)
            //build physical port id and profile for physical and master
            //cascaded is not used.

            Iterator iter = map.entrySet().iterator();
            Map mapOfPhysicalPortAndPortProfile = new HashMap();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = entry.getKey().toString();
                // RDP keys look like "r<logical>.<option>"; their lines are only carried through
                // so fileWriter can write them back unchanged.
                if (key.startsWith("r"))
                { //possible rdp port start with r
                    // A limit of 2 keeps later dots in the option part, so "r3.a.b" gives "r3" and
                    // "a.b"; a key with no dot is ignored.
                    String[] logicalPortAndPostfix = key.split("\\.", 2);
                    if (logicalPortAndPostfix.length == 2)
                    {
                        // Stripping the leading "r" must leave an integer; any other remainder
                        // makes the Integer constructor throw NumberFormatException out of parse.
                        Integer logicalPort = new Integer(logicalPortAndPostfix[0].substring(1));
                        // Stored as ".<option> <value>", so that writing "r" + port + this string
                        // recreates the line, for example "r3.enable yes".
                        String value = "." + logicalPortAndPostfix[1] + " " + entry.getValue().toString();

                        // put rdp entries into map, grouped by logical port
                        List values = null;
                        // The TreeMap keeps logical ports in ascending numeric order, which is the
                        // order fileWriter later writes them in.
                        if (rdpPortconfiguration.containsKey(logicalPort))
                        {
                            values = (List) rdpPortconfiguration.get(logicalPort);
                        }
                        else
                        {
                            values = new ArrayList();
                        }
                        values.add(value);
                        rdpPortconfiguration.put(logicalPort, values);
                    }
                }
                else if (key.matches(OnSiteKvmdConfigfileHandler.PORT_IDENTIFIER))
                {    //get physical id and port profile
                    // The value of a "pN.port" key is the physical port id, while "pN" selects
                    // every other "pN.*" key for that port's profile; if two logical ports name
                    // the same physical id, only one profile is kept.
                    String physicalPort = entry.getValue().toString();
                    String logicalportNo = key.substring(0, key.indexOf("."));
                    mapOfPhysicalPortAndPortProfile.put(physicalPort, getPortProfile(map, logicalportNo));
                }
            }

            // format of key physicalID, KVMConnection with profile
            List kvmConnections = new ArrayList();
            // The list and map are attached to the unit before they are filled, so the unit sees
            // every connection and target added below.
            kvmUnit.setConnectionList(kvmConnections);

            Map targetMap = new HashMap();
            kvmUnit.setTargetMap(targetMap);

            iter = mapOfPhysicalPortAndPortProfile.entrySet().iterator();
            String defaultName;
            try
            {
                // parse only declares IOException and ParseException, so a failure to get the name
                // prefix is rethrown as an IOException carrying the same message.
                defaultName = getFirstPartOfDefaultName(kvmUnit);
            }
            catch (ApplicationException e)
            {
                throw new IOException(e.getMessage());
            }

            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry) iter.next();
                // a physical id without '.' belongs to a master port
                if (entry.getKey().toString().indexOf(".") < 0)
                {
                    KvmProfileUCTO portProfile = (KvmProfileUCTO) entry.getValue();
                    // Single-character ids are zero-padded to two digits: with prefix "DD-EE-FFK",
                    // id "7" gives "DD-EE-FFK07" and id "12" gives "DD-EE-FFK12".
                    String portDefaultName = defaultName + (portProfile.getPhysicalId().length() < 2 ? "0" +  portProfile.getPhysicalId() : portProfile.getPhysicalId());
                    OnSiteConnectionUCTO conn = createKvmConnection(portProfile, portDefaultName);
                    kvmConnections.add(conn);

                    // create Target
                    TargetUCTO casTarget = createTarget(conn, portDefaultName);
                    // The link goes both ways: the unit's target map is keyed by the connection,
                    // and the connection also holds its target.
                    targetMap.put(conn, casTarget);
                    conn.setTarget(casTarget);
                }
            }

            // Added after the loops so the RDP grouping sits next to the raw keys for fileWriter.
            map.put(OnSiteKvmdConfigfileHandler.RDP_PORT_CONFIGURATION, rdpPortconfiguration);
        } // to!=null

        return map;
    }

    /**
     * Puts the unit under "unit" in the map returned by parse; fileWriter throws
     * IllegalArgumentException if this step is skipped or the object is null.
     */
    public void merge(AbstractTransferObject toObj, Map to)
    {
        if (toObj != null)
        {
            to.put(OnSiteKvmdConfigfileHandler.UNIT_CONFIGURATION, toObj);
        }
    }

    /**
     * Writes the general settings, then the stations, then one block per master connection, then
     * the RDP lines, in that order. Before writing the ports it adds default connections for
     * missing physical ports and changes the unit's connection list and target map in place.
     */
    public void fileWriter(OutputStream out, Map parsedMap) throws IOException
    {
        // Checked before the writer is created, so nothing reaches the stream when the port count
        // was never set.
        if (OnSiteKvmdConfigfileHandler.MAX_PHYSICAL_PORTS == 0)
        {
            throw new IOException("MAX_PHYSICAL_PORTS not initialized properly");
        }

        // OutputStreamWriter without a charset uses the platform default encoding.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));

        try
        {
            Map rdpConfiguration = (Map) parsedMap.get(OnSiteKvmdConfigfileHandler.RDP_PORT_CONFIGURATION);

            OnSiteUnitUCTO kvmUnit = (OnSiteUnitUCTO) parsedMap.get(OnSiteKvmdConfigfileHandler.UNIT_CONFIGURATION);
            if (kvmUnit == null)
                throw new IllegalArgumentException("Map does not contain OnSiteUnitUCTO Object");

            writeGeneralConfigValue(kvmUnit, writer);
            writeStationConfigValues(kvmUnit.getStationList(), writer);

            Map cascadedConnections = new HashMap();
            Map cascadedlistOfConnections = new HashMap();

            // let's add missing connections
            int logicalPort = 1;

            String defaultName = getFirstPartOfDefaultName(kvmUnit);
            // Makes sure each physical port from 1 to MAX_PHYSICAL_PORTS has exactly one plain
            // master connection before anything is written.
            for (int physicalPortNo = 1; physicalPortNo <= OnSiteKvmdConfigfileHandler.MAX_PHYSICAL_PORTS; physicalPortNo++)
            {

                // skip ports that belong to a cascaded connection
                OnSiteConnectionUCTO conn = null;

                if (cascadedConnections.containsKey(String.valueOf(physicalPortNo)))
                {
                    continue;
                }

                int j;
                for(j=0;j<kvmUnit.getConnectionList().size();j++)
                {
                    conn = (OnSiteConnectionUCTO) kvmUnit.getConnectionList().get(j);
                    // Matching uses the same DSView conversion that createKvmConnection applied to
                    // aEndPort, so a parsed port and its loop number compare equal.
                    if (OnSiteKVMPortWorkaround.convertToDSView(physicalPortNo) == conn.getAEndPort()) break;
                }
                boolean removeConnection = false;
                // After the search, j below the list size means a match was found; j equal to the
                // size means the port has no connection yet.
                if ((j<kvmUnit.getConnectionList().size()) && (conn!=null))
                {
                    // check if the list of connections are not null, in this case this 
                    // conn has cascaded connections and is not the master. we must remove it!
                    removeConnection = (conn.getConnectionList() != null) &&
                            (conn.getConnectionList().size() > 0);
                    // A matching connection that carries sub-connections is dropped along with its
                    // target and is replaced below by a fresh default one, losing its alias and
                    // profile.
                    if (removeConnection) {
                        kvmUnit.getConnectionList().remove(j);
                        kvmUnit.getTargetMap().remove(conn);
                    }
                }
                if ((removeConnection) || (j==kvmUnit.getConnectionList().size()))
                {
                    KvmProfileUCTO portProfile = new KvmProfileUCTO();
                    portProfile.setPhysicalId(String.valueOf(physicalPortNo));
                    // Port numbers below 10 get a leading zero, matching the padding in parse:
                    // port 5 becomes prefix + "05" and port 12 becomes prefix + "12".
                    String name = defaultName + (physicalPortNo < 10 ? "0" : "") + physicalPortNo;
                    portProfile.setPortIsActive("yes");
                    // create a new connection if it's new.
                    OnSiteConnectionUCTO connection = createKvmConnection(portProfile, name);
                    kvmUnit.getConnectionList().add(connection);
                    // create Target
                    TargetUCTO casTarget = createTarget(connection, name);
                    kvmUnit.getTargetMap().put(connection, casTarget);
                    connection.setTarget(casTarget);
                }
            }
            // Sorting by port lets the logical numbers handed out below follow physical port
            // order.
            Collections.sort(kvmUnit.getConnectionList(), AbstractDefaultPslaveConfigFileHandler.PORT_COMPARATOR);

            ListIterator masterConnectionIterator = kvmUnit.getConnectionList().listIterator();
            while (masterConnectionIterator.hasNext())
            {
                OnSiteConnectionUCTO conn = (OnSiteConnectionUCTO) masterConnectionIterator.next();
                if ("avctKvm".equals(conn.getConnectionType()))
                {

                    if (cascadedConnections.containsKey(String.valueOf(conn.getAEndPort())))
                    {
                        cascadedlistOfConnections.put(String.valueOf(conn.getAEndPort()), conn);
                        continue;
                    }

                    // A connection without an id falls back to its aEndPort as text, since
                    // writeKvmConnectionConfigValues rejects an empty id.
                    if ((conn.getId() == null) || (conn.getId().length() == 0))
                    {
                        conn.setId(String.valueOf(conn.getAEndPort()));
                    }
                    // connection has no _, hence it's a master connection, write.
                    if ((conn.getId().indexOf("_") < 0) && ((conn.getConnectionList() == null) || (conn.getConnectionList().size() == 0)))
                    {
                        // Logical port numbers are handed out again from 1 in sorted order and do
                        // not reuse the numbers read by parse: three master ports get p1, p2 and
                        // p3 whatever their old numbers were.
                        writeKvmConnectionConfigValues(conn, logicalPort, writer);
                        logicalPort++;
                    }
                }
            } // while

            // writting the rdp part.
            Iterator rdpIterator = rdpConfiguration.entrySet().iterator();
            while (rdpIterator.hasNext())
            {
                Map.Entry entry = (Map.Entry) rdpIterator.next();
                String keyPort = entry.getKey().toString();
                List options = (List) entry.getValue();
                Iterator iter = options.iterator();
                while (iter.hasNext())
                {
                    writer.write("r");
                    writer.write(keyPort);
                    writer.write(iter.next().toString());
                    writer.write("\n");
                }
            }// end while
        }
        catch (ApplicationException aex)
        {
            // The ApplicationException can only come from the name prefix lookup; it is logged and
            // rethrown as an IOException with the same message.
            logger.log(Level.SEVERE, "IO/Exception while writting kvmd.conf file. This should not happen.", aex);
            throw new IOException(aex.getMessage());
        }
        catch (IOException ex)
        {
            logger.log(Level.SEVERE, "IO/Exception while writting kvmd.conf file. This should not happen.", ex);
            throw ex;
        }
        finally
        {
            try
            {
                // Closing the BufferedWriter also closes the caller's OutputStream, so the stream
                // cannot be used after this method.
                writer.flush();
                writer.close();
                writer = null;
            }
            catch (IOException ex)
            {
                logger.log(Level.SEVERE, "IO/Exception while closing kvmd.conf file. This should not happen.", ex);
                throw ex;
            }
        }
    }

    /**
     * Shell command that restarts the daemon so it reads the newly written file.
     */
    public String getReLoadCommand()
    {
        return "sudo daemon.sh restart KVMD";
    }

    // ////////////////////////////////////////////
    // fill kvm properties
    // ////////////////////////////////////////////


    private void setGeneralConfigValues(OnSiteUnitUCTO kvm, Map map)
    {
        kvm.setPortsAuthentication(checkValue((String) map
            .get("conf.authtype"), "local"));
        logger.info("conf.authtype:" + kvm.getPortsAuthentication());
        kvm.setFacility(checkValue((String) map.get("conf.facility"), "3"));
        logger.info("conf.facility:" + kvm.getFacility());
        kvm.setEscapeSeq(checkValue((String) map.get("conf.escapeseq"),
            "[CTRL]K"));
        logger.info("conf.escapeSeq:" + kvm.getEscapeSeq());
        kvm.setSunModifier(checkValue((String) map.get("conf.sunmodifier"),
            "[WIN]"));
        logger.info("conf.sunmodifier:" + kvm.getSunModifier());
        kvm.setIpSecurity(checkValue((String) map.get("conf.ipsecurity"), "0"));
        logger.info("conf.ipsecurity:" + kvm.getIpSecurity());
        kvm.setDes(checkValue((String) map.get("conf.des"), "no"));
        logger.info("conf.des:" + kvm.getDes());
        kvm.setDirectAccess(checkValue((String) map.get("conf.directacc"), "no"));
        logger.info("conf.directacc:" + kvm.getDirectAccess());
        kvm.setViewPort(checkValue((String) map.get("conf.viewerport"), "5900+"));
        logger.info("conf.viewerport:" + kvm.getViewPort());
        kvm.setRdpPort(checkValue((String) map.get("conf.rdpport"), "3389+"));
        logger.info("conf.rdpport:" + kvm.getRdpPort());
    }

    /**
     * Writes the unit-wide "conf.*" lines, substituting the same defaults that apply when a value
     * is null or empty.
     */
    private void writeGeneralConfigValue(OnSiteUnitUCTO kvm, BufferedWriter out) throws IOException
    {
        lineWriter(out, "conf.authtype", kvm.getPortsAuthentication(), "local");
        lineWriter(out, "conf.facility", kvm.getFacility(), "3");
        lineWriter(out, "conf.escapeseq", kvm.getEscapeSeq(), "[CTRL]K");
        lineWriter(out, "conf.sunmodifier", kvm.getSunModifier(), "[WIN]");
        lineWriter(out, "conf.ipsecurity", kvm.getIpSecurity(), "0");
        lineWriter(out, "conf.des", kvm.getDes(), "no");
        lineWriter(out, "conf.directacc", kvm.getDirectAccess(), "no");
        // The viewer and RDP ports get a "+" appended, so a view port of "5900" is written as
        // "5900+"; a null value falls back to "5900+".
        lineWriter(out, "conf.viewerport", kvm.getViewPort() != null ? kvm.getViewPort()+"+" : null, "5900+");
        lineWriter(out, "conf.rdpport",kvm.getRdpPort() != null ? kvm.getRdpPort()+"+" : null,"3389+");     
    }

    /**
     * Only null is replaced; an empty string is returned unchanged.
     */
    private String checkValue(String value, String defaultValue)
    {
        if (value == null)
            return defaultValue;
        return value;
    }

    /**
     * Null or empty gives the default; any other text goes through Integer.parseInt, so "abc"
     * throws NumberFormatException.
     */
    private int checkIntValue(String value, int defaultValue)
    {
        if ((value == null) || (value.length() == 0)) return defaultValue;
        return Integer.parseInt(value);
    }

    /**
     * Builds one station per id from 0 to numberOfStations inclusive, reading keys "s<id>.<name>"
     * for each name in OnSiteConstants.STATION_CONFIGS.
     */
    private List getStationsConfigValues(Map map){

        List stationsList = new ArrayList(OnSiteKvmdConfigfileHandler.numberOfStations);
        // One key array is reused and overwritten for every station.
        String[] keys = new String[OnSiteConstants.STATION_CONFIGS.length];
        // The bound is inclusive, so the default count of 2 yields three stations with ids 0, 1
        // and 2.
        for (int i = 0; i <= OnSiteKvmdConfigfileHandler.numberOfStations; i++){
            OnSiteStationUCTO kvmStation = new OnSiteStationUCTO();
            kvmStation.setStationId(i);
            for (int j = 0; j < OnSiteConstants.STATION_CONFIGS.length; j++){
                keys[j] = "s" + String.valueOf(i) + "." + OnSiteConstants.STATION_CONFIGS[j];
                logger.info("StaionConfig: [" + keys[j] + "]");
            }
            // Indexes 0 to 10 are tied by position to the order of STATION_CONFIGS, which must
            // have at least 11 names in the order the setters below expect.
            kvmStation.setIdleTimeout(checkValue((String)map.get(keys[0]),"3"));
            kvmStation.setScreenSaverTime(checkValue((String)map.get(keys[1]),"10"));
            kvmStation.setCycleTime(checkValue((String)map.get(keys[2]),"5"));
            kvmStation.setKbdType(checkValue((String)map.get(keys[3]),"us"));
            kvmStation.setQuitSeq(checkValue((String)map.get(keys[4]),"q"));
            kvmStation.setPowerSeq(checkValue((String)map.get(keys[5]),"p"));
            kvmStation.setSrvSynSeq(checkValue((String)map.get(keys[6]),"s"));
            kvmStation.setVideoConfSeq(checkValue((String)map.get(keys[7]),"v"));
            kvmStation.setSwitchNextSeq(checkValue((String)map.get(keys[8]),"."));
            kvmStation.setSwitchPrevSeq(checkValue((String)map.get(keys[9]),","));
            kvmStation.setPortInfoSeq(checkValue((String)map.get(keys[10]),"i"));

            stationsList.add(kvmStation);
        }
        return stationsList;
    }

    /**
     * Writes every station in list order using each station's own id in its keys, with the same
     * defaults parse applies.
     */
    private void writeStationConfigValues(List stations, BufferedWriter out) throws IOException
    {
        // Fewer stations than numberOfStations, or none at all, is an error rather than something
        // to pad with defaults.
        if ((stations==null)||(stations.size()< OnSiteKvmdConfigfileHandler.numberOfStations))
        {
            logger.log(Level.SEVERE, "STATION MUST BE AT LEAST " + OnSiteKvmdConfigfileHandler.numberOfStations +
                    ".  PLEASE CHECK YOUR KVMUCTO OBJECT.");
            throw new IllegalArgumentException("STATION MUST BE AT LEAST " +
                    OnSiteKvmdConfigfileHandler.numberOfStations + ". " +
                    "PLEASE CHECK YOUR KVMUCTO OBJECT.");
        }
        logger.fine("Writing station configuration.");
        String[] keys = new String[OnSiteConstants.STATION_CONFIGS.length];
        ListIterator iter = stations.listIterator();

        while (iter.hasNext())
        {
            OnSiteStationUCTO kvmStation = (OnSiteStationUCTO) iter.next();
            for (int j = 0; j < OnSiteConstants.STATION_CONFIGS.length; j++)
            {
                keys[j] = "s" + String.valueOf(kvmStation.getStationId()) + "." + OnSiteConstants.STATION_CONFIGS[j];
            }

            lineWriter(out, keys[0], kvmStation.getIdleTimeout(), "3");
            lineWriter(out, keys[1], kvmStation.getScreenSaverTime(), "10");
            lineWriter(out, keys[2], kvmStation.getCycleTime(), "5");
            lineWriter(out, keys[3], kvmStation.getKbdType(), "us");
            lineWriter(out, keys[4], kvmStation.getQuitSeq(), "q");
            lineWriter(out, keys[5], kvmStation.getPowerSeq(), "p");
            lineWriter(out, keys[6], kvmStation.getSrvSynSeq(), "s");
            lineWriter(out, keys[7], kvmStation.getVideoConfSeq(), "v");
            lineWriter(out, keys[8], kvmStation.getSwitchNextSeq(), ".");
            lineWriter(out, keys[9], kvmStation.getSwitchPrevSeq(), ",");
            lineWriter(out, keys[10], kvmStation.getPortInfoSeq(), "i");
        }
    }

    /**
     * Builds a profile from all "<logical>.<name>" keys for the names in
     * OnSiteConstants.PORT_CONFIGS, relying on their position: 0 physical id, 1 active flag, 2
     * alias, 3 to 8 local and remote settings, 9 to 16 the IP pairs, 17 lockout macro, 18 outlets.
     */
    private KvmProfileUCTO getPortProfile(Map map, String logicalportNo)
    {

        KvmProfileUCTO portProfile = new KvmProfileUCTO();
        String[] keys = new String[OnSiteConstants.PORT_CONFIGS.length];

        for (int i = 0; i < OnSiteConstants.PORT_CONFIGS.length; i++)
        {
            keys[i] = logicalportNo + "." + OnSiteConstants.PORT_CONFIGS[i];
        }
        // Note: before start to get values, be sure that the array keys[] has
        // this order.
        portProfile.setPhysicalId((String) map.get(keys[0]));
        // A missing active flag counts as "yes", so the port is enabled unless the file says
        // otherwise.
        portProfile.setPortIsActive(checkValue((String) map.get(keys[1]), "yes"));
        portProfile.setAlias((String) map.get(keys[2]));
        portProfile.setLclAgc(checkValue((String) map.get(keys[3]), "enable"));
        // A non-numeric brightness or contrast value makes checkIntValue throw
        // NumberFormatException.
        portProfile.setLclBrightness(checkIntValue((String) map.get(keys[4]),
            OnSiteKvmdConfigfileHandler.DEFAULT_BRIGHTNESS));
        portProfile.setLclContrast(checkIntValue((String) map.get(keys[5]),
            OnSiteKvmdConfigfileHandler.DEFAULT_CONTRAST));
        portProfile.setRemAgc(checkValue((String) map.get(keys[6]), "enable"));
        portProfile.setRemBrightness(checkIntValue((String) map.get(keys[7]),
            OnSiteKvmdConfigfileHandler.DEFAULT_BRIGHTNESS));
        portProfile.setRemContrast(checkIntValue((String) map.get(keys[8]),
            OnSiteKvmdConfigfileHandler.DEFAULT_CONTRAST));
        
        int keyIndex = 8;
        // Four brightness and contrast pairs follow the remote settings: i = 0 reads keys 9 and
        // 10, i = 1 reads 11 and 12, up to i = 3 reading 15 and 16.
        for (int i = 0; i < 4; i++)
        {
            keyIndex ++;
            portProfile.setIpBrightness(
                checkIntValue((String) map.get(keys[keyIndex]), 
                OnSiteKvmdConfigfileHandler.DEFAULT_BRIGHTNESS), i);
            keyIndex ++;
            portProfile.setIpContrast(
                checkIntValue((String) map.get(keys[keyIndex]), 
                DEFAULT_CONTRAST), i);
        }
 
        // Keys 17 and 18 stay null when absent; the writer omits them in that case.
        portProfile.setLockOutMacro((String) map.get(keys[17]));
        portProfile.setPmOutlets((String) map.get(keys[18]));

        return portProfile;
    }

    /**
     * Writes one "p<logical>.<name>" line per entry in PORT_CONFIGS, in the same positional order
     * getPortProfile reads them, so a written block parses back into an equal profile.
     */
    private void writeKvmConnectionConfigValues(
        OnSiteConnectionUCTO connection, int logicalPortNubmer, BufferedWriter out)
        throws IOException
    {
        logger.fine("Writing KVM CONNECTION configuration.");
        String[] keys = new String[OnSiteConstants.PORT_CONFIGS.length];
        for (int i = 0; i < OnSiteConstants.PORT_CONFIGS.length; i++)
        {
            // The prefix uses the renumbered logical port from fileWriter, not the number the port
            // had when it was read.
            keys[i] = "p" + logicalPortNubmer + "." + OnSiteConstants.PORT_CONFIGS[i];
        }

        KvmProfileUCTO profile = connection.getKvmProfile();
        if (profile == null)
        {

            if (logger.isLoggable(Level.FINE))
            {
                logger.fine("writing default profile for "+connection.getAEndPort());
            }

            // A connection without a profile is written with a fresh profile; any of its int
            // settings left at zero comes out as the default through getValue.
            profile = new KvmProfileUCTO(); // create default profile.
        }

        // The id is written as the physical id under keys[0] and also serves as the alias
        // fallback, so it must not be empty.
        if ((connection.getId() == null) || (connection.getId().length() == 0))
            throw new IllegalArgumentException("KVM connection ID can not be null or empty");

        lineWriter(out, keys[0], connection.getId(), "");
        // The boolean flag always gives "yes" or "no", so the "yes" default is never used here.
        lineWriter(out, keys[1], connection.getPortEnabled() ? "yes" : "no", "yes");
        // An empty or null alias is written as the connection id.
        lineWriter(out, keys[2], connection.getAlias(), connection.getId());
        lineWriter(out, keys[3], profile.getLclAgc(), "enable");

        // The null default here is safe because getValue never returns null or an empty string.
        lineWriter(out, keys[4], getValue(profile.getLclBrightness(), OnSiteKvmdConfigfileHandler.DEFAULT_BRIGHTNESS), null);
        lineWriter(out, keys[5], getValue(profile.getLclContrast(), OnSiteKvmdConfigfileHandler.DEFAULT_CONTRAST), null);
        lineWriter(out, keys[6], profile.getRemAgc(), "enable");
        lineWriter(out, keys[7], getValue(profile.getRemBrightness(),
            OnSiteKvmdConfigfileHandler.DEFAULT_BRIGHTNESS), null);
        lineWriter(out, keys[8], getValue(profile.getRemContrast(),
            OnSiteKvmdConfigfileHandler.DEFAULT_CONTRAST), null);
        int keyIndex = 8;
        for (int i = 0; i < 4; i++)
        {
            keyIndex ++;
            lineWriter(out, keys[keyIndex], 
                getValue(profile.getIpBrightness(i), 
                OnSiteKvmdConfigfileHandler.DEFAULT_BRIGHTNESS), null);
            keyIndex ++;
            lineWriter(out, keys[keyIndex], 
                getValue(profile.getIpContrast(i), 
                OnSiteKvmdConfigfileHandler.DEFAULT_CONTRAST), null);
        }                  
        // Optional values, written only when set.
        if ((profile.getLockOutMacro() != null)
            && (profile.getLockOutMacro().length() > 0))
        {
            lineWriter(out, keys[17], profile.getLockOutMacro(), null);
        }
        if ((profile.getPmOutlets() != null)
            && (profile.getPmOutlets().length() > 0))
        {
            lineWriter(out, keys[18], profile.getPmOutlets(), null);
        }
    }

    /**
     * Zero is treated as unset: a brightness of 0 is written as "128" and a contrast of 0 as "96",
     * so 0 itself can never be stored.
     */
    private String getValue(int currentValue, int defaltValue)
    {
        return (currentValue == 0) ? String.valueOf(defaltValue) : String
            .valueOf(currentValue);
    }

    /**
     * Builds the prefix for default port names from the unit's MAC address, first fetching and
     * storing the address on the unit when it is null or empty. Returns null unless the trimmed
     * address is exactly 17 characters.
     */
    protected static String getFirstPartOfDefaultName(UnitUCTO unit)
        throws ApplicationException
    {
        String defaultName = null;
        if (unit.getMacAddress() == null || unit.getMacAddress().equals(""))
            unit.setMacAddress(CommUtils.linuxGetMacAddress(unit));

        // Only the colon-separated form "AA:BB:CC:DD:EE:FF" has 17 characters; substring(9) keeps
        // "DD:EE:FF", which becomes "DD-EE-FFK".
        if (unit.getMacAddress() != null
            && unit.getMacAddress().trim().length() == 17)
        {
            defaultName = unit.getMacAddress().trim().substring(9).replaceAll(
                "\\:", "-")
                + "K";
        }
        return defaultName;
    }

    /**
     * Turns a port profile into a master KVM connection whose id is the physical id, named by the
     * profile's alias or, when that is null, by the given default name.
     */
    private OnSiteConnectionUCTO createKvmConnection(KvmProfileUCTO portProfile,
        String defaultName)
    {

        OnSiteConnectionUCTO connection = new OnSiteConnectionUCTO();
        connection.setClassification("avctConnection");
        connection.setConnectionType("avctKvm");
        // the port is enabled only when marked "yes".
        String portStatus = portProfile.getPortIsActive();
        
        // Only "yes" in any letter case enables the port; null or any other value disables it.
        if ("yes".equalsIgnoreCase(portStatus)) 
            connection.setPortEnabled(true);
        else 
            connection.setPortEnabled(false);

        connection.setStatus("avctOnline");
        String physicalPort = portProfile.getPhysicalId();
        connection.setId(physicalPort);
        String portName = portProfile.getAlias();

        if (portName == null)
            portName = defaultName;

        connection.setAEndLabel("KVM"+physicalPort);
        // convert the physical port to the port numbering used by DSView
        connection.setAEndPort(OnSiteKVMPortWorkaround.convertToDSView(Integer.parseInt(physicalPort)));
        // -1 is the Z end port set on every connection built here.
        connection.setZEndPort(-1);
        connection.setAlias(portName);
        connection.setKvmProfile(portProfile);

        return connection;
    }

    /**
     * Creates a target named after the connection's alias and marks it as default-named when that
     * alias equals the generated default name.
     */
    private TargetUCTO createTarget(OnSiteConnectionUCTO connection, String defaultName)
    {

        TargetUCTO targetUCTO = new TargetUCTO(
            "avctUnit", connection.getAlias(), "avctOn");
        // The comparison ignores case, so an alias that differs from the generated name only in
        // case still counts as the default name.
        if (defaultName.equalsIgnoreCase(targetUCTO.getName()))
            targetUCTO.setIsDefaultName(true);
        return targetUCTO;
    }

    /**
     * Writes one "key value" line; a null or empty value is replaced by the default, so callers
     * that pass a null default must supply a non-empty value.
     */
    private void lineWriter(BufferedWriter out, String key, String value, String defaultvalue) throws IOException
    {
        out.write(key);
        out.write(" ");
        if ((value != null) && (value.length() > 0))
        {
            out.write(value);
        }
        else
        {
            out.write(defaultvalue);
        }
        out.write("\n");
    }

}
