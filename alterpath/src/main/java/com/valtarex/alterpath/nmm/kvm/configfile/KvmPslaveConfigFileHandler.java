package com.valtarex.alterpath.nmm.kvm.configfile;

import com.valtarex.alterpath.common.configfile.AbstractDefaultPslaveConfigFileHandler;
import com.valtarex.alterpath.common.configfile.ParseException;
import com.valtarex.alterpath.common.to.ConnectionUCTO;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.nmm.kvm.to.KvmConnectionUCTO;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * pslave.conf of a KVM unit: its serial ports (sN), where power devices hang. Each port becomes
 * a KvmConnectionUCTO with identifier ttySN, enabled when the file gives it a sN.tty line; with
 * the unit's IPDU flag set, a port of protocol ipdu becomes one connection per IPDU found on it.
 */
public class KvmPslaveConfigFileHandler extends AbstractDefaultPslaveConfigFileHandler
{
    public void parseUnitConfiguration(Properties props, UnitUCTO unit) throws ParseException
    {
        // the ports are the numbers N of the sN.* keys
        TreeSet ports = new TreeSet();
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            if (key.matches("^s[0-9]+\\..*"))
            {
                ports.add(Integer.valueOf(key.substring(1, key.indexOf('.'))));
            }
        }
        // added to what the unit holds already (a KVM unit's KVM ports from kvmd.conf)
        List connections = (unit.getConnectionList() == null) ? new ArrayList() : unit.getConnectionList();
        Map targets = (unit.getTargetMap() == null) ? new HashMap() : unit.getTargetMap();
        // the serial ports of an earlier read are replaced
        for (Iterator i = connections.iterator(); i.hasNext();)
        {
            String id = ((ConnectionUCTO) i.next()).getId();
            if (id != null && (id.startsWith("ttyS") || id.startsWith("pmsInDaisyChain")))
                i.remove();
        }
        for (Iterator i = ports.iterator(); i.hasNext();)
        {
            int port = ((Integer) i.next()).intValue();
            KvmConnectionUCTO conn = new KvmConnectionUCTO();
            conn.setId("ttyS" + port);
            conn.setAEndPort(port);
            conn.setAEndLabel(String.valueOf(port));
            conn.setZEndPort(-1);
            conn.setAlias(props.getProperty("s" + port + ".alias", getFirstPartOfDefaultName(unit) + port));
            conn.setClassification("avctConnection");
            conn.setStatus("avctOnline");
            conn.setConnectionType("avctSerial");
            conn.setPortEnabled(props.getProperty("s" + port + ".tty") != null);
            ProfileUCTO profile = extractSerialProfile(createSerialMainprofile(props), props, port);
            profile.setProtocol(props.getProperty("s" + port + ".protocol", props.getProperty("all.protocol")));
            conn.setProfile(profile);
            List ipdus = new ArrayList();
            if ("ipdu".equalsIgnoreCase(profile.getProtocol()))
            {
                conn.setConnectionType("avctSpc");
                if (unit.isGetIPDUInformation() && conn.getPortEnabled())
                {
                    ipdus = discoveryIPDUs(unit, conn, true, null);
                }
            }
            // each IPDU found on the port is a connection of its own, its target named aliasN
            for (int n = 1; n <= ipdus.size(); n++)
            {
                ConnectionUCTO ipdu = (ConnectionUCTO) ipdus.get(n - 1);
                ipdu.setId("pmsInDaisyChain__SerialPort" + port + "__PM" + n);
                targets.put(ipdu, new TargetUCTO("avctUnit", conn.getAlias() + "-PM" + n, "avctOn"));
                connections.add(ipdu);
            }
            if (ipdus.isEmpty())
            {
                targets.put(conn, new TargetUCTO("avctUnit", conn.getAlias(), "avctOn"));
                connections.add(conn);
            }
        }
        unit.setTargetMap(targets);
        unit.setConnectionList(connections);
    }

    public void updateUnitConfiguration(BufferedWriter writer, UnitUCTO unit) throws IOException
    {
        for (Iterator i = unit.getConnectionList().iterator(); i.hasNext();)
        {
            ConnectionUCTO conn = (ConnectionUCTO) i.next();
            if (conn.getId() != null && conn.getId().startsWith("ttyS"))
            {
                if (conn.getPortEnabled())
                {
                    lineWriter(writer, "s" + conn.getAEndPort() + ".tty", conn.getId());
                }
                writePortProfile(conn.getAEndPort(), conn.getProfile(), writer);
            }
        }
    }
}
