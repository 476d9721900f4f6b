/*
 * Reads and writes kvmd.conf and kvmd.slaves for KVM units and hands every other unit to the
 * OnSite handler it extends. For a KVM unit, parse turns the file's key-value map into connections
 * and targets and returns that map. merge puts the edited aliases or cascades back into the same
 * map and adds the KVM_UNIT marker. fileWriter then removes the marker and uses it to choose the
 * plain key-value writer. merge therefore has to run on the map before fileWriter, or a KVM map is
 * written the OnSite way.
 */
package com.valtarex.alterpath.nmm.kvm.configfile;

import com.valtarex.alterpath.common.configfile.DefaultConfigFileHandler;
import com.valtarex.alterpath.common.configfile.ParseException;
import com.valtarex.alterpath.common.to.AbstractTransferObject;
import com.valtarex.alterpath.common.to.ConnectionUCTO;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.nmm.kvm.to.KvmCascadeTO;
import com.valtarex.alterpath.nmm.kvm.to.KvmConnectionUCTO;
import com.valtarex.alterpath.nmm.kvm.to.KvmUnitUCTO;
import com.valtarex.alterpath.nmm.onsite.configfile.OnSiteKvmdConfigfileHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * /etc/kvmd.conf of a KVM or an OnSite unit: an OnSite unit is handled as OnSiteKvmdConfigfileHandler
 * does; a KVM unit gets one KvmConnectionUCTO per pN.port line (port N, identifier the physical
 * id, alias pN.alias, enabled unless pN.active is no). /etc/kvmd.slaves, read first, gives the
 * KVM unit its cascaded devices: one line "name ports options" each.
 */
public class KvmdConfigFileHandler extends OnSiteKvmdConfigfileHandler
{
    /**
     * Marker key that merge puts into the map for a KVM unit; fileWriter removes it before
     * writing, so it never reaches the file.
     */
    private static final String KVM_UNIT = "kvmUnit";

    public Map parse(InputStream inFile, AbstractTransferObject to) throws IOException, ParseException
    {
        if (!(to instanceof KvmUnitUCTO))
        {
            return super.parse(inFile, to);
        }
        KvmUnitUCTO kvm = (KvmUnitUCTO) to;
        // Each entry pairs the first token of a line with the rest of that line; the Slaves parse
        // relies on the value keeping everything after the name.
        Map map = simpleParseImpl(inFile, "\\s++");
        // New lists replace whatever the unit held, while the pslave.conf handler appends to the
        // existing list, so this file has to be parsed before pslave.conf for both kinds of port
        // to survive.
        List connections = new ArrayList();
        Map targets = new HashMap();
        for (Iterator i = map.keySet().iterator(); i.hasNext();)
        {
            String key = i.next().toString();
            if (key.matches("^p[0-9]+\\.port$"))
            {
                // For key p12.port the prefix is p12, which gives port 12, label "12" and the
                // companion keys p12.alias and p12.active.
                String prefix = key.substring(0, key.indexOf('.'));
                KvmConnectionUCTO conn = new KvmConnectionUCTO();
                conn.setId(map.get(key).toString());
                conn.setAEndPort(Integer.parseInt(prefix.substring(1)));
                conn.setAEndLabel(prefix.substring(1));
                conn.setZEndPort(-1);
                conn.setAlias(map.containsKey(prefix + ".alias") ? (String) map.get(prefix + ".alias") : kvm.getAddress() + "K" + conn.getAEndPort());
                // A missing pN.active gives null, which equalsIgnoreCase treats as no match, so
                // the port is enabled; only "no", in any case, disables it.
                conn.setPortEnabled(!"no".equalsIgnoreCase((String) map.get(prefix + ".active")));
                conn.setClassification("avctConnection");
                conn.setStatus("avctOnline");
                conn.setConnectionType("avctKvm");
                targets.put(conn, new TargetUCTO("avctUnit", conn.getAlias(), "avctOn"));
                connections.add(conn);
            }
        }
        kvm.setConnectionList(connections);
        kvm.setTargetMap(targets);
        return map;
    }

    /**
     * A KVM unit's KVM port aliases go into pN.alias; the file is written back "key value" a line.
     */
    public void merge(AbstractTransferObject to, Map map)
    {
        if (!(to instanceof KvmUnitUCTO))
        {
            super.merge(to, map);
            return;
        }
        for (Iterator i = ((KvmUnitUCTO) to).getConnectionList().iterator(); i.hasNext();)
        {
            ConnectionUCTO conn = (ConnectionUCTO) i.next();
            // Only KVM ports map to pN.alias; the serial ports added from pslave.conf are skipped.
            if ("avctKvm".equals(conn.getConnectionType()))
            {
                map.put("p" + conn.getAEndPort() + ".alias", conn.getAlias());
            }
        }
        map.put(KVM_UNIT, Boolean.TRUE);
    }

    public void fileWriter(OutputStream out, Map map) throws IOException
    {
        // remove both strips the marker and tests for it, so a map that merge never marked goes to
        // the OnSite writer.
        if (map.remove(KVM_UNIT) == null)
        {
            super.fileWriter(out, map);
            return;
        }
        new DefaultConfigFileHandler().fileWriter(out, map);
    }

    /**
     * The handler of /etc/kvmd.slaves.
     */
    public static class Slaves extends KvmdConfigFileHandler
    {
        public String getFileName()
        {
            return "/etc/kvmd.slaves";
        }

        public Map parse(InputStream inFile, AbstractTransferObject to) throws IOException, ParseException
        {
            Map map = simpleParseImpl(inFile, "\\s++");
            List cascades = new ArrayList();
            for (Iterator i = map.keySet().iterator(); i.hasNext();)
            {
                KvmCascadeTO cascade = new KvmCascadeTO();
                String name = i.next().toString();
                cascade.setCascadedDeviceName(name);
                // For the value "16 none" this gives 16 ports and type "none"; for "8" alone the
                // type becomes empty. A first token that is not a number throws
                // NumberFormatException.
                cascade.setNumberOfCascadedPorts(Integer.parseInt(map.get(name).toString().split("\\s+")[0]));
                // the options after the port count, such as "none", are written back by merge
                cascade.setType(map.get(name).toString().replaceFirst("^\\S*\\s*", ""));
                cascades.add(cascade);
            }
            ((KvmUnitUCTO) to).setCascadedDeviceList(cascades);
            return map;
        }

        public void merge(AbstractTransferObject to, Map map)
        {
            // Entries are put by device name, so map lines whose name is not in the list are
            // written back as read.
            for (Iterator i = ((KvmUnitUCTO) to).getCascadedDeviceList().iterator(); i.hasNext();)
            {
                KvmCascadeTO cascade = (KvmCascadeTO) i.next();
                // An empty or null type writes "16", otherwise "16 none", matching what parse
                // splits apart.
                String options = cascade.getType() == null || cascade.getType().length() == 0 ? "" : " " + cascade.getType();
                map.put(cascade.getCascadedDeviceName(), String.valueOf(cascade.getNumberOfCascadedPorts()) + options);
            }
            map.put(KVM_UNIT, Boolean.TRUE);
        }
    }
}
