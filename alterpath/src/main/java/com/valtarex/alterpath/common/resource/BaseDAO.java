/*
 * Reads and changes a remote unit's settings over SSH: SNMP, IPv4/IPv6 addressing, DNS and default
 * routes, a web service flag, authentication servers, event and logpipe links, telnet in inetd,
 * NFS buffering, RADIUS servers and a save-to-flash marker. Most methods open a session with
 * getSSHSession, run shell commands with per-command timeouts, turn a nonzero exit code into
 * ApplicationException and release the session in a finally block. The SNMP and
 * authentication-server methods go through ConfigFileManager instead, via getConfiguration and
 * saveConfiguration. Their save variants first parse the current file into a scratch UnitUCTO, so
 * only the form's fields change before the merge. Network writes edit pslave.conf with awk into a
 * /tmp file, move it back with sudo and reload, and can cut the connection that made the change.
 * Product-specific commands come from a static map that setCommandsMap can replace.
 */
package com.valtarex.alterpath.common.resource;

import com.valtarex.alterpath.common.configfile.ConfigFileManager;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.NetworkLostException;
import com.valtarex.alterpath.common.exception.ResourceException;
import com.valtarex.alterpath.common.ssh.CommunicationException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.ssh.SSHUtils;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.AuthenticationServerUCTO;
import com.valtarex.alterpath.common.to.DiscoveryInfoTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.common.to.base.DaemonServiceTO;
import com.valtarex.alterpath.common.to.base.authentication.RadiusAuthServerTO;
import com.valtarex.alterpath.common.to.base.snmp.SNMPTO;
import com.valtarex.alterpath.common.utils.IPAddressUsable;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.CommUtils;
import com.valtarex.alterpath.nmm.common.NmmConstants;
import com.valtarex.dsview.external.nmmapi.ClientInfo;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles common DAO operations (base class)
 */
public class BaseDAO implements DAO {

    private static Logger log = Logger.getLogger( Utils.getClassName() );
    /**
     * Shell commands looked up by key, such as ENABLE_SNMPD_ON_BOOT or
     * ACTIVATE_LOGPIPE_CONFIGURATION. The map is static, so every instance shares it, and
     * setCommandsMap swaps it for all of them at once. A key that is absent yields null, and that
     * null is then passed on as the command to run.
     */
    private static Map commandsMap = NmmConstants.baseDaoCommands;
    /**
     * getDCDOnPortMap uses this command for every unit type except avctAcs1, and buildDCDOnMap
     * then picks the CTS, CD or DSR lines out of its output in Java. The ACS1 variant below does
     * the filtering with grep on the unit.
     */
    protected static final String DCD_STATUS = "sudo cat /proc/tty/driver/serial_ttyS";
    protected static final String DCD_STATUS_ACS1 = "sudo grep \"CTS\\|CD\\|DSR\" /proc/tty/driver/serial";

    /**
     * A limit of 60,000 ms. The DNS and route temp-file steps and the flash-marker commands use
     * it, while the other commands pass their own limits, from 4 s up to 300 s.
     */
    private static final int SSH_TIMEOUT = 60 * 1000;

    /**
     * Fills the unit's SNMP object from snmpd.conf and event_notif.conf, then fills in what is
     * missing. A null system name is replaced by the unit's hostname. A null unit description sets
     * the SNMP description from /proc/bdinfo. The enabled flag is only ever set to true, when
     * snmpd is found running, and is never cleared here. The object returned is the one these
     * reads filled on the passed unit.
     */
    public SNMPTO getSNMPInfo( UnitUCTO unit ) throws ApplicationException {

        log.info( "saveSNMP().." );

        // Both reads load into the same unit passed in. The code reads unit.getSnmp() afterwards,
        // so it depends on getConfiguration filling that object.
        getConfiguration( "/etc/snmp/snmpd.conf", unit );
        getConfiguration( "/etc/event_notif.conf", unit );

        if ( unit.getSnmp().getSystemName() == null ) {
            unit.getSnmp().setSystemName(getSNMPSystemName( unit ));
        }

        if ( unit.getDescription() == null ) {
            // getBoardInfo opens and releases a session of its own. getSystemDescription returns
            // an empty string when the bdinfo text has fewer than ten '!'-separated fields.
            unit.getSnmp().setSystemDescription(getSystemDescription( getBoardInfo( unit ) ));
        }

        // isSNMPDRunning runs its ps check through CommUtils. A false result leaves the flag as
        // the config reads set it.
        if ( isSNMPDRunning( unit ) ) {
            unit.getSnmp().setIsSnmpEnabled( true );
        }

        return unit.getSnmp();

    }

    /**
     * Runs the same two file reads as getSNMPInfo but skips the hostname, description and
     * running-daemon fallbacks. It returns whatever those reads placed on the unit.
     */
    public SNMPTO getSNMPCommunities( UnitUCTO unit )
            throws ApplicationException {

        getConfiguration( "/etc/snmp/snmpd.conf", unit );
        getConfiguration( "/etc/event_notif.conf", unit );
        return unit.getSnmp();

    }

    /**
     * Reads only snmpd.conf, without event_notif.conf, and then applies the same hostname, bdinfo
     * description and running-daemon fallbacks as getSNMPInfo.
     */
    public SNMPTO getSystemInfoAndManagers( UnitUCTO unit )
            throws ApplicationException {

        getConfiguration( "/etc/snmp/snmpd.conf", unit );

        if ( unit.getSnmp().getSystemName() == null ) {
            unit.getSnmp().setSystemName(getSNMPSystemName( unit ));
        }

        if ( unit.getDescription() == null ) {
            unit.getSnmp().setSystemDescription(getSystemDescription( getBoardInfo( unit ) ));
        }

        if ( isSNMPDRunning( unit ) ) {
            unit.getSnmp().setIsSnmpEnabled( true );
        }

        return unit.getSnmp();
    }

    public DaemonServiceTO getDaemonService( UnitUCTO unit ) throws ApplicationException {

        boolean boolStatus = false;
        // manageService.sh prints the WEB service status. Only output equal to YES, ignoring case
        // and surrounding whitespace, counts as enabled, so any other text reads as disabled.
        String serviceStatus = CommUtils.execute(unit, "sudo /bin/manageService.sh  WEB STATUS ");
       
        if (serviceStatus.trim().equalsIgnoreCase("YES")) {
        	boolStatus = true;
        } 
      
         // A new DaemonServiceTO replaces whatever the unit held before. The same object is stored
         // on the unit and returned.
         DaemonServiceTO dService = new DaemonServiceTO();
         unit.setDaemonService(dService);
         unit.getDaemonService().setIsServiceEnabled(boolStatus);
        return unit.getDaemonService();
    }

    public AuthenticationTypeTO getAuthenticationType( UnitUCTO unit )
            throws ApplicationException {
    	// Need to implement the method
        return null;
    }

    public void saveSNMPManagers( UnitUCTO unit ) throws ApplicationException {
        // The scratch unit copies only the address, so every snmpd.conf setting other than the
        // managers keeps the value just parsed from the file. Passing the caller's unit straight
        // to saveConfiguration would write back whatever else its SNMP object holds.
        UnitUCTO tempUnit = new UnitUCTO();
        tempUnit.setAddress( unit.getAddress() );
        Map parsedMap = getConfiguration( "/etc/snmp/snmpd.conf", tempUnit );

        SNMPTO tempSNMPTO = tempUnit.getSnmp();

        // The form's manager list replaces the file's list as a whole. The parsed map then goes to
        // saveConfiguration with the scratch unit for merge, push and reload.
        tempSNMPTO.setManagers(unit.getSnmp().getManagers());
        saveConfiguration( "/etc/snmp/snmpd.conf", tempUnit, parsedMap );
    }

    public void saveSNMPCommunities( UnitUCTO unit )
            throws ApplicationException {
        // Both files are parsed into one scratch unit before either is written. The form's read,
        // read-write and trap communities then go into the scratch unit, so each save sees the
        // same three values.
        UnitUCTO tempUnit = new UnitUCTO();
        tempUnit.setAddress( unit.getAddress() );

        Map parsedMap1 = getConfiguration( "/etc/snmp/snmpd.conf",
                tempUnit );
        Map parsedMap2 = getConfiguration( "/etc/event_notif.conf",
                tempUnit );

        SNMPTO tempSNMPTO = tempUnit.getSnmp();
        SNMPTO dataFromForm = unit.getSnmp();
        tempSNMPTO.setReadCommunity( dataFromForm.getReadCommunity() );
        tempSNMPTO.setReadWriteCommunity( dataFromForm.getReadWriteCommunity() );
        tempSNMPTO.setTrapCommunity( dataFromForm.getTrapCommunity() );

        // The files are saved one after the other. If the snmpd.conf save throws, event_notif.conf
        // is not written.
        saveConfiguration( "/etc/snmp/snmpd.conf", tempUnit, parsedMap1 );
        saveConfiguration( "/etc/event_notif.conf", tempUnit,
                parsedMap2 );

    }

    public SNMPTO getDestinations( UnitUCTO unit ) throws ApplicationException {
        getConfiguration( "/etc/event_notif.conf", unit );
        return unit.getSnmp();
    }

    public void saveDestinations( UnitUCTO unit ) throws ApplicationException {

        // Same scratch-unit pattern as the other SNMP saves. Only the trap destination comes from
        // the form, and every other event_notif.conf value is kept as parsed.
        UnitUCTO tempUnit = new UnitUCTO();
        tempUnit.setAddress( unit.getAddress() );

        Map parsedmap = getConfiguration( "/etc/event_notif.conf",
                tempUnit );
        SNMPTO dataFromFile = tempUnit.getSnmp();
        SNMPTO dataFromForm = unit.getSnmp();

        dataFromFile.setTrapDestination( dataFromForm.getTrapDestination() );
        saveConfiguration( "/etc/event_notif.conf", tempUnit,
                parsedmap );
    }

    private boolean isDHCPEnabled(SSHSession session)
    throws TimeoutException, IOException {
        // DHCP counts as on when either a dhcpcd process or a udhcpc process started with the
        // handle_udhcpc.sh script appears in ps. The udhcpc check runs only if dhcpcd was not
        // found. Both checks run on the caller's session, which must already be open.
        boolean ret = isDHCPEnabledImpl(session, "/sbin/dhcpcd");
        if (ret) {
            return true;
        } else {
            // fall back to the udhcpc client process
            return isDHCPEnabledImpl(session, "udhcpc -s /bin/handle_udhcpc.sh");
        }
    }

    private boolean isDHCPEnabledImpl(SSHSession session, String command)
    throws TimeoutException, IOException {
        // The command text sits inside double quotes so grep takes it as one pattern, spaces
        // included. grep -v grep drops the grep process itself, and wc -l counts the remaining
        // lines. The pipeline's exit status is that of wc, so a nonzero code means the pipeline
        // itself failed, not that nothing matched.
        ExecResponse r = session.execute("/bin/ps -ef | /bin/grep \"" + command + "\"" +
                " | /bin/grep -v grep | wc -l", 25 * 1000);
        if (r.getCode() == 0) {
            String out = r.getISO8859_1OutString().trim();
            // wc prints counts without leading zeros, so only a count of zero starts with '0'. For
            // example, output '2' returns true and '0' returns false.
            if (! out.startsWith("0")) {
                return true;
            } else {
                return false;
            }
        } else {
            // A failed check throws IllegalStateException rather than returning false.
            // getNetworkInfo's generic catch wraps it into ApplicationException.
            throw new IllegalStateException("error checking if DHCP is running");
        }
    }

    /**
     * Reads the network settings of the unit using a single SSH session.
     */
    public UnitUCTO getNetworkInfo( UnitUCTO unit ) throws ApplicationException {
        // Builds a new UnitUCTO instead of filling the caller's. The caller's unit supplies only
        // the address and controller map for the one session, and every read below runs on that
        // session in order. Each check that fails throws and stops the remaining reads.
        UnitUCTO net = new UnitUCTO();
        SSHSession session = null;
        try {
            session = getSSHSession( unit );

            // determine if ipMode is static or DHCP
            net.setIpMode(isDHCPEnabled(session) ? "dhcp" : "static");

            // r and value are reused by every step below. Each step overwrites them before using
            // them.
            ExecResponse r;
            String value;

             // get default gateway
            r = session.execute(
                    "/sbin/route -n | /bin/grep 'UG'",
                    25 * 1000);

            // Exit code 1 is accepted because grep exits 1 when no route line carries the UG
            // flags. The gateway is then whatever SSHUtils.column yields for empty text. Otherwise
            // it is column 1 of the first UG line.
            if (r.getCode() == 0 || r.getCode() == 1) {
                value = SSHUtils.column(
                        SSHUtils.firstLine(
                                r.getISO8859_1OutString().trim()
                        ), 1);

                net.setDefaultGateway(value);
            }
            else {
                String msg = "error getting default gateway: " +
                r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }

            // get ipv6 default gateway
            r = session.execute(
                    "route -n -A inet6  | awk '/eth0/ {print}' | awk '/UG/ {print $2}' | awk 'NR==1'",
                    25 * 1000);

            // awk exits 0 even when nothing matches. A unit with no eth0 IPv6 gateway therefore
            // gets an empty string rather than an error; the final awk 'NR==1' keeps only the
            // first gateway.
            if (r.getCode() == 0) {
                value = r.getISO8859_1OutString().trim();
                net.setDefaultGateway6(value);
            }
            else {
                String msg = "error getting default gateway ipv6: " +
                r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }

            // get first DNS server's address
            r = session.execute(
                    "/bin/awk '/ameserver/ {print $2}' /etc/resolv.conf | /bin/awk 'NR==1'",
                    25 * 1000);

            // The pattern 'ameserver' matches nameserver lines, and NR==1 keeps the first of them.
            // Because awk exits 0 with no match, a resolv.conf without servers yields an empty
            // value, not an exception.
            if (r.getCode() == 0) {
                value = SSHUtils.firstLine(r.getISO8859_1OutString().trim());
                net.setDnsServer1IP(value);
            }
            else {
                String msg = "error getting DNS Server 1: " +
                r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }

            // get second DNS server's address
            r = session.execute(
                    "/bin/awk '/ameserver/ {print $2}' /etc/resolv.conf | /bin/awk 'NR==2'",
                    25 * 1000);

            // NR==2 picks the second nameserver line. A file with only one server leaves DNS
            // server 2 empty.
            if (r.getCode() == 0) {
                value = SSHUtils.firstLine(r.getISO8859_1OutString().trim());
                net.setDnsServer2IP(value);
            }
            else {
                String msg = "error getting DNS Server 2: " +
                r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }

            // get DNS domain
            r = session.execute(
                    "/bin/awk '/earch/ {print $2}' /etc/resolv.conf | /bin/awk 'NR==1'",
                    25 * 1000);
            // The pattern 'earch' matches the search line, and NR==1 keeps the first one. Only its
            // second field, the first domain listed, is stored.
            if (r.getCode() == 0) {
                value = SSHUtils.firstLine(r.getISO8859_1OutString().trim());
                net.setDnsDomain(value);
            }
            else {
                String msg = "error getting Domain: " +
                r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }

            // get ethernet IP address
            r = session.execute(
                    "/bin/egrep '^conf.eth_ip[^6]' /etc/portslave/pslave.conf",
                    25 * 1000);
            // The pslave.conf reads do not check the exit code. When egrep finds no key it exits
            // 1, and the value is whatever lastLine and column yield for empty text. lastLine
            // means a key repeated in the file takes its final value. The [^6] after eth_ip keeps
            // conf.eth_ip6 lines out of this match.
            value = SSHUtils.lastLine(r.getISO8859_1OutString().trim());
            net.setAddress(SSHUtils.column(value, 1));

            // get netmask
            r = session.execute(
                    "/bin/egrep '^conf.eth_mask' /etc/portslave/pslave.conf",
                    25 * 1000);
            value = SSHUtils.lastLine(r.getISO8859_1OutString().trim());
            net.setNetMask(SSHUtils.column(value, 1));

            // get mac address
            r = session.execute(
                    "/sbin/ifconfig | /bin/awk '/.*eth0 .*HWaddr/ {print $5}'",
                    25 * 1000);

            // awk takes field 5 of the eth0 line that carries HWaddr in ifconfig output. If no
            // line has that form the output is empty and the MAC address is stored as an empty
            // string.
            if (r.getCode() == 0) {
                net.setMacAddress(r.getISO8859_1OutString().trim());
            }
            else {
                String msg = "error getting mac address: " +
                r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe(msg);
                throw new ApplicationException(msg);
            }

            // get netmask
            r = session.execute(
                    "/bin/egrep '^conf.eth_mask' /etc/portslave/pslave.conf",
                    25 * 1000);
            value = SSHUtils.lastLine(r.getISO8859_1OutString().trim());
            net.setNetMask(SSHUtils.column(value, 1));

            // getEnableIPv4 conf.enableIPv4
            r = session.execute("/bin/egrep '^conf.enableIPv4' /etc/portslave/pslave.conf"
                    , 25 * 1000);

            value = SSHUtils.lastLine(r.getISO8859_1OutString().trim());
            String enableIPv4 = SSHUtils.column(value, 1);
            // yes or 1 sets the flag true and no or 0 sets it false, ignoring case. Any other
            // value, including empty, leaves the flag as the new object had it.
            if(enableIPv4.equalsIgnoreCase("yes") || enableIPv4.equalsIgnoreCase("1"))
                net.setEnableIPv4(true);
            else if(enableIPv4.equalsIgnoreCase("no") || enableIPv4.equalsIgnoreCase("0"))
                net.setEnableIPv4(false);

            // getEnableIPv6 conf.enableIPv6
            r = session.execute("/bin/egrep '^conf.enableIPv6' /etc/portslave/pslave.conf"
                    , 25 * 1000);
            value = SSHUtils.lastLine(r.getISO8859_1OutString().trim());
            String enableIPv6 = SSHUtils.column(value, 1);
            if(enableIPv6.equalsIgnoreCase("yes") || enableIPv6.equalsIgnoreCase("1"))
                net.setEnableIPv6(true);
            else if(enableIPv6.equalsIgnoreCase("no") || enableIPv6.equalsIgnoreCase("0"))
                net.setEnableIPv6(false);

            // getIPv6method conf.IPv6method
            r = session.execute("/bin/egrep '^conf.IPv6method' /etc/portslave/pslave.conf"
                    , 25 * 1000);
            value = SSHUtils.lastLine(r.getISO8859_1OutString().trim());
            String ipv6Method = SSHUtils.column(value, 1);
            // Stored exactly as read, possibly empty. The DHCPv6 branch further down compares it
            // with equalsIgnoreCase.
            net.setIpv6Method(ipv6Method);

            // getEth_IP6 conf.eth_ip6
            r = session.execute("/bin/egrep '^conf.eth_ip6' /etc/portslave/pslave.conf", 25 * 1000);
            value = SSHUtils.lastLine(r.getISO8859_1OutString().trim());
            // The ^conf.eth_ip6 pattern does not also match conf.eth_ip. This value can be
            // replaced later by the live address when the IPv6 method is dhcp.
            String eth_IP6 = SSHUtils.column(value, 1);
            net.setEth_IP6(eth_IP6);

            // getEth_Prefix6 conf.eth_prefix6
            r = session.execute("/bin/egrep '^conf.eth_prefix6' /etc/portslave/pslave.conf"
                    , 25 * 1000);
            value = SSHUtils.lastLine(r.getISO8859_1OutString().trim());
            String eth_Prefix6 = SSHUtils.column(value, 1);
            net.setEth_Prefix6(eth_Prefix6);

            //Considering the dhcp case, get the backup ip address, netmask and gateway
            if(net.getIpMode().equalsIgnoreCase("dhcp"))
            {
                //Get the backup ip address, netmask and gateway from /etc/dhcpcd-eth0.save file
                r = session.execute("/bin/awk '/^IPADDR/ {print substr($1,8)};" +
                                " /^NETMASK/ {print substr($1,9)}; " +
                                "/^GATEWAY/ {print substr($1,9)}' /etc/dhcpcd-eth0.save"
                                , 25 * 1000);

                // Runs only in DHCP mode. awk prints each value from dhcpcd-eth0.save without its
                // key prefix: substr($1,8) skips the seven characters of 'IPADDR=' and
                // substr($1,9) the eight of 'NETMASK=' or 'GATEWAY='. The output lines follow the
                // order of the file, not the order of the rules.
                StringTokenizer dhcpConf =
                    new StringTokenizer
                        (r.getISO8859_1OutString().trim(), "\n");
                String ipAddress = null;
                String netMask = null;
                String gateway = null;

                int tokens = dhcpConf.countTokens();

                // With fewer than two lines nothing is taken. Lines are assigned by position only:
                // the first to address, the second to netmask, the third to gateway. Extra lines
                // are counted but never read; with exactly two lines the gateway from route is
                // kept.
                if(tokens >= 2)
                {
                    for(int i = 0; i < tokens; i++)
                    {
                        if(i == 0)
                        {
                            ipAddress  =  dhcpConf.nextToken();
                        }

                        if(i == 1)
                        {
                            netMask = dhcpConf.nextToken();
                        }

                        if(i == 2)
                        {
                            gateway = dhcpConf.nextToken();
                        }
                    }
                }

                // The null checks keep the pslave.conf and route values for anything the saved
                // file did not supply. Otherwise the DHCP values override them.
                if(ipAddress != null)
                {
                    net.setAddress(ipAddress);
                }

                if(netMask != null)
                {
                    net.setNetMask(netMask);
                }

                if(gateway != null)
                {
                    net.setDefaultGateway(gateway);
                }
            }

            // getDHCPv6Opts conf.dhcpv6_opts
            r = session.execute("/bin/egrep '^conf.dhcpv6_opts' /etc/portslave/pslave.conf"
                    , 25 * 1000);
            value = SSHUtils.lastLine(r.getISO8859_1OutString().trim());
            String dhcpv6Opts = SSHUtils.column(value, 1);
            // The options are stored as read, and empty when the key is absent. updateNetworkInfo6
            // writes them back through the opts awk variable.
            net.setDHCPv6Opts(dhcpv6Opts);

          //Considering the dhcp case, get the current ip6 address and prefix6
            if(net.getIpv6Method().equalsIgnoreCase("dhcp"))
            {
                // get ethernet IP6 address
                r = session.execute("ifconfig eth0 |grep Global |cut -f 2 -d 'r' |cut -f 2 -d ' ' |cut -f 1 -d '/'"
                        ,25 * 1000);
                // With the dhcp IPv6 method, the live address replaces the configured one. For an
                // ifconfig line 'inet6 addr: <a>/64 Scope:Global', cutting at 'r' leaves ': <a>/64
                // Scope:Global', field 2 on space gives '<a>/64', and field 1 on '/' gives '<a>'.
                // firstLine keeps the first Global address.
                eth_IP6 = SSHUtils.firstLine(r.getISO8859_1OutString().trim());
                net.setEth_IP6(eth_IP6);

                String prefix6 = "";
                // get prefix6
                if(net.getEth_IP6().length() > 0 )
                {
                	r = session.execute("ifconfig eth0 |grep Global |cut -f 2 -d 'r' " +
                			"|cut -f 2 -d ' ' |cut -f 2 -d '/' "
                            ,25 * 1000);
                	prefix6 = r.getISO8859_1OutString().trim();
                }
                net.setEth_Prefix6(prefix6);
            }
        }
        catch(ApplicationException e) {
            // An ApplicationException from one of the step checks is wrapped again under a general
            // message, with the original as its cause.
            throw new ApplicationException( "error getting network info", e );
        }
        catch(Exception e) {
            log.log( Level.SEVERE,
            "Unable to get network information echo \"LINK=/var/run/evt_syslog_pipe\" > /tmp/event_notif.lnk " +
            " && sudo mv /tmp/event_notif.lnk /etc/event_notif.lnk && sudo /bin/daemon.sh restart EVTGEN", e );
            // Every other failure is logged and wrapped here, including the IllegalStateException
            // from the DHCP check, IOException and TimeoutException.
            throw new ApplicationException( e );
        }
        finally {
            // The session is released on success and on every failure path.
            releaseSSHSession(session);
        }
        return net;
    }

    /**
     * saves a file of the format
     * nameserver 172.17.25.40
     * nameserver 172.17.25.30
     * nameserver 172.17.25.20
     * search (domain)
     * The nameserver entries are written before the search entries
     */
    public void updateDNSInfo(UnitUCTO orgUnit, UnitUCTO unit)
    throws ApplicationException {
        // The session is opened with orgUnit, the unit as it can be reached now, while the new
        // values come from unit. The new resolv.conf is built line by line in a /tmp file on the
        // unit and only then moved over the live file. A null or empty server or domain is left
        // out, but existing entries beyond the two edited slots are carried over.
        SSHSession session = null;
        try {
            session = getSSHSession(orgUnit);
            ExecResponse r = null;
            // The millisecond timestamp keeps the file name unique per call. That matters because
            // every line below appends with >>.
            String fileName = "/tmp/resolv.conf-" + System.currentTimeMillis();

            if(unit.getDnsServer1IP() != null && unit.getDnsServer1IP().length() > 0)
            {
                // shellQuote keeps the whole 'nameserver <value>' text as one echo argument, so
                // spaces or quotes in the value cannot split the command.
                r = session.execute(
                        "echo " + shellQuote("nameserver " + unit.getDnsServer1IP()) + " >> " + fileName, SSH_TIMEOUT);
                checkError(r,"error saving dns: ");
            }

            if(unit.getDnsServer2IP() != null && unit.getDnsServer2IP().length() > 0)
            {
                r = session.execute(
                    "echo " + shellQuote("nameserver " + unit.getDnsServer2IP()) + " >> " + fileName, SSH_TIMEOUT);
                checkError(r,"error saving dns: ");
            }

            // preserve scecondary name servers
           r = session.execute("awk '/ameserver/ {print}' /etc/resolv.conf | awk 'NR==3,NR==100' >> " + fileName, SSH_TIMEOUT);
           checkError(r,"error saving dns: ");


            if(unit.getDnsDomain() != null && unit.getDnsDomain().length() > 0)
            {
                r = session.execute("echo " + shellQuote("search " + unit.getDnsDomain()) + " >> " + fileName
                        , SSH_TIMEOUT);
                checkError(r,"error saving dns: ");
            }

            // preserve secondary domain entries
            r = session.execute("awk '/earch/ {print}' /etc/resolv.conf | awk 'NR==2,NR==100' >> " + fileName, SSH_TIMEOUT);
            checkError(r,"error saving dns: ");

            // The move with sudo mv -f has a 4 s limit. If any earlier step threw, the live
            // resolv.conf was never touched and the partial file stays in /tmp.
            r = session.execute("sudo mv -f " + fileName + " /etc/resolv.conf", 4 * 1000);
            checkError(r,"error saving dns: ");
        }
        catch (IOException e) {
            String msg = "IOException while changing DNS configuration";
            // IOException and TimeoutException are wrapped here. An ApplicationException from
            // checkError passes through unchanged because it is not caught.
            throw new ApplicationException(msg, e);
        }
        catch (TimeoutException e) {
            String msg = "TimeoutException while changing DNS configuration";
            throw new ApplicationException(msg, e);
        }
        finally {
            releaseSSHSession(session);
        }
    }

    /**
     * Rewrites /etc/portslave/pslave.conf with awk through a temporary file,
     * updates /etc/network/st_routes and reloads the configuration.
     *
     *  Example:
     * awk '/conf.eth_ip[ \t]+/ {sub($1, "conf.eth_ip ", $1); sub($2, "10.35.0.71", $2) };
     *      /conf.eth_mask[ \t]+/ {sub($1, "conf.eth_mask ", $1); sub($2, "255.255.0.0", $2) };
     *      {print}'  /etc/portslave/pslave.conf > /tmp/pslave1176846868561
     *      &&  sudo mv /tmp/pslave1176846868561  /etc/portslave/pslave.conf && sudo /bin/runconf
     */
    public void updateNetworkInfo( UnitUCTO orgUnit, UnitUCTO unit )
            throws ApplicationException, NetworkLostException {

        // Collects awk rules in cmdBuffer and a move-and-reload chain in cmdToMoveFiles. The awk
        // runs first, writing tmpFile, and the chain runs second. willLooseCommunication records
        // whether the change is expected to cut the current connection. If a later step throws
        // anything but ApplicationException, that flag turns the failure into
        // NetworkLostException, and in finally it closes pooled connections to the host and may
        // pause.
        SSHSession session = null;
        boolean willLooseCommunication = false;
        String tmpFile = "/tmp/pslave" + System.currentTimeMillis();  // create file
        StringBuffer cmdBuffer = new StringBuffer();
        // The st_routes moves are appended to this chain with &&. They therefore run only if the
        // pslave.conf move succeeds, and all moves finish before the reload.
        String cmdToMoveFiles = "sudo mv " + tmpFile + "  " +
                "/etc/portslave/pslave.conf";
        // runconf runs if it exists. If the test fails or runconf itself fails, the || falls back
        // to 'sudo signal_ras hup'.
        String reloadCmd = "test -f /bin/runconf  &&  sudo /bin/runconf ||  sudo signal_ras hup";

        try {
            session = getSSHSession( orgUnit );
            ExecResponse r = null;

        // construct awk command and enable or disable ipv4, set as desired ipv4 address, netmask, gateway
            cmdBuffer.append("awk -v addr=" + shellQuote(unit.getAddress())
                    + " -v mask=" + shellQuote(unit.getNetMask()) + " '");
            // Values reach awk as -v variables, each shell-quoted, so the rules refer to addr and
            // mask instead of splicing user text into the awk program. In sub($2, x, $2), the
            // field's own text is the pattern, so the whole value is swapped for x.
            if (!unit.isEnableIPv4()) {
                // disable ipv4, set as no; disable dhcp as 0; disable eth_ip; disable mask
                cmdBuffer.append("/conf.enableIPv4/ {sub($2, \"no\", $2)};");
                cmdBuffer.append("/conf.dhcp_client/ {sub($2, \"0\", $2)};");
                // FXME: need better way to disable parameter, like this comment out by #
                cmdBuffer.append("/conf.eth_ip[ \\t]+/ {sub($1, \"#conf.eth_ip \", $1)};");
                cmdBuffer.append("/conf.eth_mask[ \\t]+/ {sub($1, \"#conf.eth_mask \", $1)};");
            } else {
                // enable ipv4, set as yes
                cmdBuffer.append("/conf.enableIPv4/ {sub($2, \"yes\", $2)};");
                // Any ipMode other than exactly 'dhcp' (case-sensitive) is treated as static. The
                // static path rewrites st_routes as well as pslave.conf.
                if (!unit.getIpMode().equals("dhcp")) {
                    // With a gateway, the new st_routes starts with a default route for it.
                    // Without one it starts with a commented placeholder. In both cases the
                    // existing inet6 lines are appended after it, so IPv6 routes survive an IPv4
                    // change.
                    if (unit.getDefaultGateway() != null
                            && unit.getDefaultGateway().length() > 0) {
                        // save the user defined gateway for ipv4
                        // 1. add route add default
                        // 2. get routes which has "inet6" string and append to above

                        String st_routeTempFile = "/tmp/st_route" + System.currentTimeMillis();
                        // Writing with > starts the route temp file fresh. The file is not moved
                        // now; its move is appended to cmdToMoveFiles.
                        r = session.execute("echo route add default gw " + shellQuote(unit.getDefaultGateway()) +
                        " > " + st_routeTempFile, SSH_TIMEOUT);
                        checkError(r, "error saving default gateway");
                      
                        // reuse file to save ipv6 gateway if any
                        r = session.execute("awk '/inet6/ {print}' /etc/network/st_routes >> "
                        + st_routeTempFile, SSH_TIMEOUT);
                        // The awk keeps every line containing inet6, including a commented IPv6
                        // placeholder written by updateNetworkInfo6.
                        checkError(r, "error saving default gateway");

                        // move the temp file with routes to /etc/network/st_routes
                        cmdToMoveFiles = cmdToMoveFiles
                                + " && sudo mv " + st_routeTempFile + " /etc/network/st_routes ";
                    }
                    else {
                        // no gateway given: write a commented-out ipv4 route
                        String st_routeTempFile = "/tmp/st_route" + System.currentTimeMillis();
                        // The placeholder is single-quoted, so the shell does not treat its
                        // parentheses as syntax.
                        r = session.execute("echo '#route add default gw (IPv4 address)'" +
                        " > " + st_routeTempFile, SSH_TIMEOUT);
                        checkError(r, "error saving default gateway");

                        // reuse file to save ipv6 gateway if any
                        r = session.execute("awk '/inet6/ {print}' /etc/network/st_routes >> "
                        + st_routeTempFile, SSH_TIMEOUT);
                        checkError(r, "error saving default gateway");

                        // move the temp file with routes to /etc/network/st_routes
                        cmdToMoveFiles = cmdToMoveFiles
                                + " && sudo mv " + st_routeTempFile + " /etc/network/st_routes ";

                    }

                    // set the cmd lines for /etc/portslave/pslave.conf

                    // ensure that dhcp_client is disabled
                    cmdBuffer.append("/conf.dhcp_client/ {sub($2, \"0\", $2)};");
                    // set eth_ip to the static ip address
                    cmdBuffer.append("/conf.eth_ip[ \\t]+/ {sub($1, \"conf.eth_ip \", $1); " +
                    "sub($2, addr, $2) };");
                    // set netmask
                    cmdBuffer.append("/conf.eth_mask[ \\t]+/ {sub($1, \"conf.eth_mask \", $1);" +
                    " sub($2, mask, $2) };");

                    // check if was tunned with ipv4
                    willLooseCommunication =
                        !session.getRemoteAddress().getHostAddress().equals(
                                unit.getAddress())
                                && !session.isDialupConnection();
                }
                else
                {
                    // set ip mode to dhcp

                    // ensure that dhcp_client is enabled
                    cmdBuffer.append("/conf.dhcp_client/ {sub($2, \"2\", $2)};");

                    // comment out ip address/mask in case of dhcp
                    cmdBuffer.append("/conf.eth_ip[ \\t]+/ {sub($1, \"#conf.eth_ip \", $1)};");
                    // In DHCP mode the DHCP client value is set to 2 and the static address and
                    // mask lines are commented out, the same way as when IPv4 is disabled.
                    cmdBuffer.append("/conf.eth_mask[ \\t]+/ {sub($1, \"#conf.eth_mask \", $1)};");

                    // Under DHCP the new address is not known in advance, so any session that is
                    // not dialup is assumed to be lost.
                    willLooseCommunication = !session.isDialupConnection();

                }
            }

            // By this point willLooseCommunication is true only in two cases: static mode with a
            // new address different from the session's remote address over a non-dialup link, or
            // DHCP over a non-dialup link. With IPv4 disabled it stays false. {print} writes every
            // line, changed or not, into tmpFile, never into pslave.conf directly.
            cmdBuffer.append( "{print}'  " ).append( "/etc/portslave/pslave.conf" ).append(
                    " > " ).append( tmpFile );

            if (log.isLoggable(Level.FINE)) {
                log.fine( "cmd to be issue =" + cmdBuffer.toString() );
            }
            // The awk alone has 20 s. A nonzero exit throws before anything has been moved, so the
            // live file is left unchanged.
            r = session.execute( cmdBuffer.toString(), 20 * 1000 );

            if ( r.getCode() != 0 ) {
                String msg = "IP configuration to pslave.conf failed due to error msg="
                        + r.getISO8859_1ErrString();
                log.severe( msg );
                // This ApplicationException passes straight through the first catch. So an awk
                // failure is never reported as NetworkLostException, even when
                // willLooseCommunication is set.
                throw new ApplicationException( msg,
                        "general.cmd.failed.errorMessage" );
            }


            // The moves and the reload run as one command with a 50 s limit. A failure of this
            // command other than ApplicationException is what the catch below can report as
            // NetworkLostException.
            r = session.execute( cmdToMoveFiles + " && " + reloadCmd, 50 * 1000 );

            if ( r.getCode() != 0 ) {
                String msg = "IP configuration to pslave.conf failed due to relod error msg="
                        + r.getISO8859_1ErrString();
                log.log( Level.SEVERE, msg );
                throw new ApplicationException( msg,
                        "general.reloadfail.errorMessage" );
            }

        }
        catch ( ApplicationException e ) {
            throw e;
        }
        catch ( Exception e ) {
            // Only exceptions other than ApplicationException reach this catch. When the change
            // was expected to cut the link, they are reported as NetworkLostException without
            // being logged.
            if ( willLooseCommunication ) {
                throw new NetworkLostException(
                        "Unable to communication to unit due to change in IP"
                        + ", netmask or other network setting",
                        "general.communication.errorMessage" );
            }
            log.log( Level.SEVERE, "Unable change network configuration", e );
            throw new ApplicationException( "Unable change network configuratione",
                    e, "general.unexpectedGeneral.errorMessage" );
        }
        finally {
            // The session is released first. Its remote address is still read from the released
            // object afterwards, to find the host whose pooled connections must be closed.
            releaseSSHSession( session );
            // Runs on success as well as on failure whenever the change was judged to break the
            // connection. A failure to close the pooled connections is logged and not rethrown.
            if ( willLooseCommunication && session != null ) {
                try {
                    log.info( "closing all connection due to network changes for ip="
                                    + session.getRemoteAddress().toString() );
                    SSHSessionFactory.getInstance().closeAllConnectionsTo(
                            session.getRemoteAddress().getHostAddress() );
                }
                catch ( Exception exp ) {
                    log.log( Level.SEVERE,
                            "Unable to close all ssh connection from pool", exp );
                }
                // The pause comes after the pool is closed, and only for the terminal-server types
                // listed in sleepForTS.
                sleepForTS(orgUnit);
            }
        }
    }

    /**
     * Pauses the calling thread for 20 s when the unit type equals one of the seven listed names
     * exactly. Any other type, or null, returns at once. Since the names are distinct, at most one
     * pause happens.
     */
    private void sleepForTS(UnitUCTO orgUnit)
    {
        String type = orgUnit.getType();

        String[] tsTypes = { "avctTs100",
                             "avctTs1000",
                             "avctTs110",
                             "avctTs2000",
                             "avctTs3000",
                             "avctTs400",
                             "avctTs800"};

        for(int i = 0; i < tsTypes.length; i++)
        {
            if(tsTypes[i].equals(type))
            {
                try
                {
                    Thread.sleep(20 * 1000);
                }
                catch (InterruptedException ex)
                {
                    // An interrupted sleep is only logged, and the method then returns normally.
                    log.log(Level.WARNING, "error in sleep after ip address change", ex);
                }
            }
        }
    }

    /**
     * Rewrites the ipv6 settings of /etc/portslave/pslave.conf with awk through
     * a temporary file, updates /etc/network/st_routes and reloads the configuration.
     *
     *  Example:
     * awk '/conf.enableIPv6/ {sub($2, \"no\", $2)};
     *      /conf.IPv6method/ {sub($2, \"none\", $2)};
     *      /conf.eth_ip6/ {sub($1, "#conf.eth_ip6", $1)};
     *      /conf.eth_prefix6/ {sub($1, "#conf.eth_prefix6", $1)};
     *      {print}'  /etc/portslave/pslave.conf > /tmp/pslave1176846868561
     *      &&  sudo mv /tmp/pslave1176846868561  /etc/portslave/pslave.conf && sudo /bin/runconf
     */
    public void updateNetworkInfo6( UnitUCTO orgUnit, UnitUCTO unit )
            throws ApplicationException, NetworkLostException {

        // Follows the same two-phase shape as updateNetworkInfo, but for the IPv6 keys. Unlike the
        // IPv4 path, st_routes is rewritten on every call, whether IPv6 is enabled or not.
        SSHSession session = null;
        boolean willLooseCommunication = false;
        String tmpFile = "/tmp/pslave" + System.currentTimeMillis();  // create file
        StringBuffer cmdBuffer = new StringBuffer();
        String cmdToMoveFiles = "sudo mv " + tmpFile + "  " +
                "/etc/portslave/pslave.conf";
        String reloadCmd = "test -f /bin/runconf  &&  sudo /bin/runconf ||  sudo signal_ras hup";

        try {
            session = getSSHSession( orgUnit );
            ExecResponse r = null;

        // construct awk command and enable or disable ipv6 address, prefix, gateway
            cmdBuffer.append("awk -v method=" + shellQuote(unit.getIpv6Method())
                    + " -v opts=" + shellQuote(unit.getDHCPv6Opts())
                    + " -v ip6=" + shellQuote(unit.getEth_IP6())
                    + " -v prefix6=" + shellQuote(unit.getEth_Prefix6()) + " '");
            // Disabling sets enableIPv6 to no and dhcpv6_opts to none, stores the user's method
            // anyway, and comments out the address and prefix. shellQuote turns a null method or
            // option into the quoted text null.
            if (!unit.isEnableIPv6()) {
                // disable ipv6, comment-out all ipv6 related parameters except/enableIPv6
                cmdBuffer.append("/conf.enableIPv6/ {sub($2, \"no\", $2)};");
               //Set the IPv6method as its got from the user
                cmdBuffer.append("/conf.IPv6method/ {sub($2, method, $2)};");
                cmdBuffer.append("/conf.dhcpv6_opts/ {sub($2, \"none\", $2)};");
                // FXME: need better way to disable parameter, like this comment out by #
                cmdBuffer.append("/conf.eth_ip6/ {sub($1, \"#conf.eth_ip6\", $1)};");
                cmdBuffer.append("/conf.eth_prefix6/ {sub($1, \"#conf.eth_prefix6\", $1" +
                ")};");
            }
            else
            {
                // Enable ipv6, get the user choices of ipv6 configuration
                cmdBuffer.append("/conf.enableIPv6/ {sub($2, \"yes\", $2)};");
                //get the DHCPv6Opts as its got from the user
                cmdBuffer.append("/conf.dhcpv6_opts/ {sub($2, opts, $2)};");

                // The method is compared exactly and case-sensitively with static and dhcp. Any
                // other value goes to the final else branch.
                if (unit.getIpv6Method().equals("static")) {
                     //set the IPv6method as its got from the user
                    cmdBuffer.append("/conf.IPv6method/ {sub($2, method, $2)};");
                    // Configure eth_ip6 passed by the user
                    cmdBuffer.append("/conf.eth_ip6/ {sub($1, \"conf.eth_ip6\", $1);" +
                    " sub($2, ip6, $2) };");
                    // Configure eth_prefix6 passed by the user
                    cmdBuffer.append("/conf.eth_prefix6/ {sub($1, \"conf.eth_prefix6\", $1" +
                    ");" + " sub($2, prefix6, $2) };");

                    // check if was tunned with ipv6
                    willLooseCommunication =
                        !session.getRemoteAddress().getHostAddress().equals(
                                unit.getAddress())
                                && !session.isDialupConnection();

                }
                else if (unit.getIpv6Method().equals("dhcp"))
                {
                    //set new address parameters
                    cmdBuffer.append("/conf.IPv6method/ {sub($2, method, $2)};");

                    // set ip to dhcp
                    // comment out ip address/prefix in case of dhcp
                    cmdBuffer.append("/conf.eth_ip6/ {sub($1, \"#conf.eth_ip6\", $1)" +
                    "};");
                    cmdBuffer.append("/conf.eth_prefix6/ {sub($1, \"#conf.eth_prefix6\"" +
                            ", $1)};");
                    // With the dhcp method any non-dialup session is assumed to be lost, matching
                    // the IPv4 DHCP case.
                    willLooseCommunication = !session.isDialupConnection();

                }
                else
                {
                    // any other method: set it and comment out ip address/prefix
                     cmdBuffer.append("/conf.IPv6method/ {sub($2, method, $2)};");
                     // For any other method, the method is written and the address and prefix are
                     // commented out. willLooseCommunication stays false, so no pool close or
                     // pause follows.
                     cmdBuffer.append("/conf.eth_ip6/ {sub($1, \"#conf.eth_ip6\", $1)};");
                     cmdBuffer.append("/conf.eth_prefix6/ {sub($1, \"#conf.eth_prefix6\"," +
                             " $1)};");
                }
            }

            // Store the File containing user defined ipv6 gateway, if any
            // in /etc/network/st_routes using temperary file.
            if (unit.getDefaultGateway6() != null && unit.getDefaultGateway6().length() > 0)
            {
                // Get the temperory file in which ipv6 gateway has to be stored
                String st_routeTempFile = "/tmp/st_route" + System.currentTimeMillis();

                // a link-local gateway address is bound to interface eth0
                if(IPAddressUsable.isLinkLocal(unit.getDefaultGateway6()))
                {
                    // Store the address given by the user for ipv6 gateway for eth0
                    r = session.execute("echo route -A inet6 add default gw " + shellQuote(unit.getDefaultGateway6())
                            + " dev eth0 > " + st_routeTempFile, SSH_TIMEOUT);
                    // Both branches start the route temp file with > and a single IPv6 default
                    // route. A link-local gateway, as judged by IPAddressUsable.isLinkLocal, gets
                    // 'dev eth0' because such an address is only valid together with an interface.
                    checkError(r, "error saving default gateway ipv6");
                }
                else
                {
                    // Store the address given by the user for ipv6 gateway
                    r = session.execute("echo route -A inet6 add default gw " + shellQuote(unit.getDefaultGateway6())
                    + " > " + st_routeTempFile, SSH_TIMEOUT);
                    checkError(r, "error saving default gateway ipv6");
                }

                // keep the ipv4 default routes in the temperary file
                r = session.execute("awk '/route add default/ {print}' /etc/network/st_routes" +
                " >> " + st_routeTempFile, SSH_TIMEOUT);
                // The existing lines containing 'route add default' are appended after the new
                // route. That pattern does not match 'route -A inet6 add default', so old IPv6
                // routes are replaced, while IPv4 routes and the commented IPv4 placeholder are
                // kept.
                checkError(r, "error saving default gateway ipv6");

                // Copy temperory file to "/etc/network/st_routes"
                cmdToMoveFiles = cmdToMoveFiles
                        + " && sudo mv " + st_routeTempFile + " /etc/network/st_routes ";
            }
            else
            {
                // comment out the gateway, in case of ipv6 gateway is not set
                String st_routeTempFile = "/tmp/st_route" + System.currentTimeMillis();

                // With no IPv6 gateway, a commented placeholder takes its place. The IPv4 path's
                // awk /inet6/ later keeps this line.
                r = session.execute("echo '#route -A inet6 add default gw" +
                        " (IPv6 local address) dev eth0' > " + st_routeTempFile, SSH_TIMEOUT);
                checkError(r, "error saving default gateway ipv6");

                // keep the ipv4 default routes in the temperary file
                r = session.execute("awk '/route add default/ {print}' /etc/network/st_routes" +
                " >> " + st_routeTempFile, SSH_TIMEOUT);
                checkError(r, "error saving default gateway ipv6");

                // move the temp file with routes to /etc/network/st_routes
                cmdToMoveFiles = cmdToMoveFiles
                        + " && sudo mv " + st_routeTempFile + " /etc/network/st_routes ";
            }

            cmdBuffer.append( "{print}'  " ).append( "/etc/portslave/pslave.conf" ).append(
                    " > " ).append( tmpFile );

            if (log.isLoggable(Level.FINE)) {
                log.fine( "cmd to be issue =" + cmdBuffer.toString() );
            }
            // As in updateNetworkInfo, awk writes only tmpFile. A failure here throws before any
            // move, leaving both pslave.conf and st_routes untouched.
            r = session.execute( cmdBuffer.toString(), 20 * 1000 );

            if ( r.getCode() != 0 ) {
                String msg = "IP configuration to pslave.conf failed due to error msg="
                        + r.getISO8859_1ErrString();
                log.severe( msg );
                throw new ApplicationException( msg,
                        "general.cmd.failed.errorMessage" );
            }


            // The pslave.conf move, the st_routes move and the reload run as one && chain with a
            // 50 s limit.
            r = session.execute( cmdToMoveFiles + " && " + reloadCmd, 50 * 1000 );

            if ( r.getCode() != 0 ) {
                String msg = "IP configuration to pslave.conf failed due to relod error msg="
                        + r.getISO8859_1ErrString();
                log.log( Level.SEVERE, msg );
                throw new ApplicationException( msg,
                        "general.reloadfail.errorMessage" );
            }

        }
        catch ( ApplicationException e ) {
            throw e;
        }
        catch ( Exception e ) {
            // Only exceptions other than ApplicationException get here. With
            // willLooseCommunication set they become NetworkLostException without being logged.
            if ( willLooseCommunication ) {
                throw new NetworkLostException(
                        "Unable to communication to unit due to change in IP"
                        + ", netmask or other network setting",
                        "general.communication.errorMessage" );
            }
            log.log( Level.SEVERE, "Unable change network configuration", e );
            throw new ApplicationException( "Unable change network configuratione",
                    e, "general.unexpectedGeneral.errorMessage" );
        }
        finally {
            releaseSSHSession( session );
            // On success or failure, a change judged to break the link closes the pooled
            // connections to the old address and may pause for terminal-server types.
            if ( willLooseCommunication && session != null ) {
                try {
                    log.info( "closing all connection due to network changes for ip="
                                    + session.getRemoteAddress().toString() );
                    SSHSessionFactory.getInstance().closeAllConnectionsTo(
                            session.getRemoteAddress().getHostAddress() );
                }
                catch ( Exception exp ) {
                    log.log( Level.SEVERE,
                            "Unable to close all ssh connection from pool", exp );
                }
                sleepForTS(orgUnit);
            }
        }
    }


  /**
   * Wraps the value in single quotes and turns each embedded ' into '\'' (close the quote, an
   * escaped quote, reopen). For example, ab'c becomes 'ab'\''c', which the shell reads as one
   * literal word. String.valueOf makes a null value the quoted text null.
   */
  private static String shellQuote(String value)
  {
    return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
  }

  public void checkError(ExecResponse r, String msg) throws ApplicationException
  {
    // A nonzero exit code throws. The log line carries stderr and stdout, while the exception
    // message holds only the caller's prefix.
    if ( r.getCode() != 0) {
        String msgg = msg + r.getISO8859_1ErrString() +
            " - " + r.getISO8859_1OutString();
        log.severe( msgg );
        throw new ApplicationException( msg );
    }
  }


    /**
     * sends the text send to the unit as the file filename
     */
    public void writeFile(SSHSession session, String send, String filename) throws Exception,
    ApplicationException {
        // The string is encoded with the platform default charset and uploaded with a 20 s limit.
        // A false result from sendFile throws an ApplicationException with a fixed message about
        // the default gateway.
        boolean sendRoute = session.sendFile(new ByteArrayInputStream(send.getBytes()),  filename,
                20 * 1000);
        if (!sendRoute)
            throw new ApplicationException("Unable to save default gateway");
    }

    public String getBoardInfo( UnitUCTO unit ) throws ApplicationException {
        SSHSession session = null;
        String data = "";
        try {

            // Each call opens and releases its own session. getSNMPInfo, getSystemInfoAndManagers
            // and getInitialDiscoveryinfo each cost one extra connection because of it.
            session = getSSHSession(unit);
            ExecResponse r = session.execute("cat /proc/bdinfo", 20 *  1000);

            if (r.getCode() != 0) {
                throw new ApplicationException("Unable to run cat /proc/bdinfo on unit with ip="
                        + unit.getAddress() + " due to error=" + r.getISO8859_1ErrString() );
            }
            // The raw /proc/bdinfo text is decoded as ISO-8859-1 and returned unparsed.
            // getSystemDescription splits it on '!'.
            data = r.getISO8859_1OutString();
        }
        catch (TimeoutException e) {
            log.log(Level.SEVERE, "Timeout occured for reading file=/proc/bdinfo", e);
            throw new ApplicationException("Unable to read /proc/bdinfo for unit with ip="
                    + unit.getAddress() + " due to time out", e );
        }
        catch (IOException exp) {
            throw new ApplicationException("Unable to read /proc/bdinfo for unit with ip="
                    + unit.getAddress() + " due to IOException " + exp.getMessage(), exp );
        }
        finally {
            releaseSSHSession(session);
        }
        return data;
    }

    public String getSystemDescription( String dbInfo ) {
        String sysDesc = "";
        // At least ten fields are needed, otherwise the result is empty. Field 8 must contain a
        // space, because its text before the first space is kept. For example, fields 0, 2 and 8
        // of 'h1', 'model' and '2.1 b7' give 'model HWh1  SW 2.1'.
        String data[] = dbInfo.split("!");
        if (data.length > 9) {
            sysDesc = data[2] + " HW" + data[0] + "  SW " + data[8].substring(0,data[8].indexOf(" "));
        }
        return sysDesc;
    }

    public String getSNMPSystemName( UnitUCTO unit ) throws ApplicationException {

        // Whatever CommUtils.execute returns for the hostname command is used as the SNMP system
        // name without further processing.
        String data = CommUtils.execute(unit, "hostname");
        return data;
    }

    public void saveSNMPSystem( UnitUCTO unit ) throws ApplicationException {
        // The scratch unit keeps every snmpd.conf value except contact, name and location, which
        // come from the form.
        UnitUCTO tempUnit = new UnitUCTO();
        tempUnit.setAddress( unit.getAddress() );
        Map parsedMap = getConfiguration( "/etc/snmp/snmpd.conf", tempUnit );

        SNMPTO tempSNMPTO = tempUnit.getSnmp();
        SNMPTO dataFromForm = unit.getSnmp();

        // apply the enable/disable status of the snmp daemon
        setSNMPDStatus( dataFromForm.getIsSnmpEnabled(), unit );

        tempSNMPTO.setSystemContact( dataFromForm.getSystemContact() );
        tempSNMPTO.setSystemName( dataFromForm.getSystemName() );
        tempSNMPTO.setSystemLocation( dataFromForm.getSystemLocation() );

        saveConfiguration( "/etc/snmp/snmpd.conf", tempUnit, parsedMap );

    }

    public void saveDaemonService(UnitUCTO unit) throws ApplicationException {
        
    	boolean boolStatus = false;
        String strConfigParam = "NO";

        try {
        	
        	// The enabled flag becomes YES or NO for manageService.sh. Any exception, including
        	// one from a null DaemonServiceTO, is wrapped. The script's output is not inspected.
        	DaemonServiceTO dService = unit.getDaemonService();
            boolStatus = dService.getIsServiceEnabled();
            if (boolStatus) {
            	strConfigParam = "YES";
            }
            // run manageService.sh to enable/disable the service
            CommUtils.execute(unit,"sudo /bin/manageService.sh  WEB " + strConfigParam);     
        
        } catch (Exception ex) {
            throw new ApplicationException(" Could not save Daemon Service", ex);
        }
    } 
  
    public void saveAuthenticationType(UnitUCTO unit) throws ApplicationException {
    	// Needs to be implemented    	
    }

    private boolean isSNMPDRunning( UnitUCTO unit ) throws ApplicationException {
        // $? is the exit status of the last egrep, which is 0 only when some line survives the -v
        // filter, that is, when an snmpd process was listed. The echo turns that status into the
        // output text.
        String data = CommUtils.execute( unit,
                "ps ax | egrep /sbin/snmpd | egrep -v egrep > /dev/null; echo $?" );
        if (data == null) {
            return false;
        }
        // Any '1' in the output means not running. So '0' returns true and '1' returns false, and
        // null output also returns false.
        if (! (data.indexOf("1") < 0)) {
            return false;
        }
        return true;
    }

    /**
     * Enables or disables the snmpd daemon on boot.
     * 
     * @param isEnable
     * @throws ApplicationException
     */
    private void setSNMPDStatus( boolean isEnable, UnitUCTO unit )
            throws ApplicationException {
        // Both commands come from commandsMap. The int form of CommUtils.execute returns an exit
        // code, and any nonzero value throws.
        String cmd = null;
        if ( isEnable ) {
            cmd = (String) commandsMap.get( "ENABLE_SNMPD_ON_BOOT" );
        }
        else {
            cmd = (String) commandsMap.get( "DISABLE_SNMPD_ON_BOOT" );
        }

        int returnCode = CommUtils.execute( cmd, unit );

        if ( returnCode != 0 ) {
            throw new ApplicationException( "Enable save the system status" );
        }
    }

    public List<AuthenticationServerUCTO> getAuthenticationServers(
            UnitUCTO unit ) throws ApplicationException {

        log.info( "getAuthenticationServers() " );

        // Loads adsap2.conf into the passed unit and returns the server list that the read placed
        // on it.
        getConfiguration( "/etc/adsap2.conf", unit );

        return unit.getAuthenticationServers();
    }

    public void saveAuthenticationServers( UnitUCTO unit,
            List<AuthenticationServerUCTO> authenticationServerUctos )
            throws ApplicationException {

        log.info( "saveAuthenticationServers() " );

        ConfigFileManager.getInstance();

        // The scratch unit carries only the address. The passed list replaces the file's server
        // list as a whole before merge and reload.
        UnitUCTO tempUcto = new UnitUCTO();
        tempUcto.setAddress( unit.getAddress() );

        Map map = getConfiguration( "/etc/adsap2.conf", tempUcto );

        tempUcto.setAuthenticationServers( authenticationServerUctos );
        saveConfiguration( "/etc/adsap2.conf", tempUcto, map );

    }

    public void activateLogpipeConfiguration( UnitUCTO unit )
            throws ApplicationException {
        SSHSession session = null;
        try {
            session = getSSHSession( unit );
            // The command comes from commandsMap and runs with a 9 s limit. A nonzero exit throws
            // with stderr and stdout in the message.
            String command = (String) commandsMap.get( "ACTIVATE_LOGPIPE_CONFIGURATION" );
            ExecResponse r = session.execute( command, 9 * 1000 );

            if ( r.getCode() != 0 ) {
                String msg = "error activating LOGPIPE configuration : " +
                r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe( msg );
                throw new ApplicationException( msg );
            }
        }
        catch ( ApplicationException e ) {
            // ApplicationException is rethrown unchanged. Other failures, such as an I/O error or
            // a timeout, are logged and wrapped.
            throw e;
        }
        catch ( Exception e ) {
            log.log( Level.SEVERE,
                "Unable to push logpipe activation configuration " +
                "cmd=sudo sed s,\"^ENABLE=NO\",\"ENABLE=YES\",g " +
                "/etc/daemon.d/logpipe.sh  > /tmp/logpipe.sh.tmp " +
                " && sudo mv /tmp/logpipe.sh.tmp /etc/daemon.d/logpipe.sh ",
                e );
            throw new ApplicationException( e );
        }
        finally {
            releaseSSHSession( session );
        }
    }

    public void deactivateLogpipeConfiguration( UnitUCTO unit )
            throws ApplicationException {
        SSHSession session = null;
        try {
            session = getSSHSession( unit );

            // The deactivation command comes from commandsMap and has 20 s, compared with 9 s for
            // activation.
            String command = (String) commandsMap.get(
                        "DEACTIVATE_LOGPIPE_CONFIGURATION" );
            ExecResponse r = session.execute( command, 20 * 1000 );

            if ( r.getCode() != 0 ) {
                String msg = "error deactivating LOGPIPE configuration : " +
                r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe( msg );
                throw new ApplicationException( msg );
            }
        }
        catch ( ApplicationException e ) {
            throw e;
        }
        catch ( Exception e ) {
            log.log( Level.SEVERE,
                "Unable to push logpipe deactivation configuration " +
                "cmd=sudo sed s,\"^ENABLE=YES\",\"ENABLE=NO\",g " +
                "/etc/daemon.d/logpipe.sh  > /tmp/logpipe.sh.tmp  && " +
                "sudo mv /tmp/logpipe.sh.tmp /etc/daemon.d/logpipe.sh && " +
                "sudo /bin/daemon.sh stop LOGPIPE", e );
            throw new ApplicationException( e );
        }
        finally {
            releaseSSHSession( session );
        }
    }

    public void activateEventGenConfiguration( UnitUCTO unit )
            throws ApplicationException {
        SSHSession session = null;
        try {
            session = getSSHSession( unit );
            // Reads the ACTIVATE_EVENTGEN_LINK command from the map and runs it with a 9 s limit,
            // using the same error handling as the logpipe methods.
            String command = (String) commandsMap.get(
                        "ACTIVATE_EVENTGEN_LINK" );
            ExecResponse r = session.execute( command, 9 * 1000 );

            if ( r.getCode() != 0 ) {
                String msg = "error activating EVTGEN LINK configuration : " +
                r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe( msg );
                throw new ApplicationException( msg );
            }
        }
        catch ( ApplicationException e ) {
            throw e;
        }
        catch ( Exception e ) {
            log.log( Level.SEVERE,
                "Unable to push activation EVENTGEN configuration " +
                "cmd=echo \"LINK=/dev/evt_pipe_logpipe\" > /tmp/event_notif.lnk " +
                " && sudo mv /tmp/event_notif.lnk /etc/event_notif.lnk", e );
            throw new ApplicationException( e );
        }
        finally {
            releaseSSHSession( session );
        }
    }

    public void deactivateEventGenConfiguration( UnitUCTO unit )
            throws ApplicationException {
        SSHSession session = null;
        try {
            session = getSSHSession( unit );

            // The deactivation command has a 20 s limit. A nonzero exit throws with stderr and
            // stdout in the message.
            String command = (String) commandsMap.get(
                    "DEACTIVATE_EVENTGEN_LINK" );
            ExecResponse r = session.execute( command, 20 * 1000 );

            if ( r.getCode() != 0 ) {
                String msg =
                    "error deactivating EVTGEN LINK configuration : " +
                r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe( msg );
                throw new ApplicationException( msg );
            }
        }
        catch ( ApplicationException e ) {
            throw e;
        }
        catch ( Exception e ) {
            log.log( Level.SEVERE,
                "Unable to push deactivation EVENTGEN configuration " +
                "cmd=echo \"LINK=/var/run/evt_syslog_pipe\" > /tmp/event_notif.lnk " +
                " && sudo mv /tmp/event_notif.lnk /etc/event_notif.lnk && sudo " +
                "/bin/daemon.sh restart EVTGEN", e );
            throw new ApplicationException( e );
        }
        finally {
            releaseSSHSession( session );
        }
    }

    public SSHSession getSSHSession( UnitUCTO ucto ) throws ApplicationException {
        SSHSession session = null;
        try {
            // The session is opened through the factory with the unit's address and controller
            // map. Each session returned here should be passed to releaseSSHSession.
            session = SSHSessionFactory.getInstance()
            .createSessionWithMap(ucto.getAddress(), ucto.getControllerMap());
            return session;
        }
        catch ( CommunicationException ex ) {
            log.throwing( getClass().getName(), "getSSHSession()", ex );
            // CommunicationException becomes ApplicationException with the
            // general.communication.errorMessage key, after being recorded with log.throwing.
            throw new ApplicationException( "error getting SSHSession for ip=" +
            		ucto.getAddress(), ex, "general.communication.errorMessage" );
        }
    }

    public void releaseSSHSession( SSHSession session ) {
        try {
            // Accepts null, so finally blocks can call it even when opening the session threw.
            // Disconnect failures are logged as warnings and never thrown.
            if ( session != null ) {
                session.disconnect();
            }
        }
        catch ( Exception exp ) {
            log.warning( "SSH Session was not disconnected " );
        }
    }

    public String getClientAddress() throws ResourceException {
        InetAddress ipAddress = null;
        try {
            // Asks the add-on context for the client of the current request. Any failure along the
            // chain, including a null at any step, becomes ResourceException.
            NmmAddonContextFactory nmmAddonContextFactory = NmmAddonContextFactory.getNmmAddonContextFactory();
            NmmAddonContext nmmAddonContext = nmmAddonContextFactory.getNmmAddonContext();
            ClientInfo clientInfo = nmmAddonContext.getClientInfo();
            ipAddress = clientInfo.getClientAddress();
        }
        catch ( Exception e ) {
            log.log( Level.SEVERE, "Unable to get client address", e );
            throw new ResourceException( "Unable to get client address", e );
        }
        return ipAddress.getHostAddress();
    }

    /**
     * Executes the command "sudo saveconf" in the given unit.
     * 
     * @param unit the unit to execute the command
     */
    public void runSaveconf(UnitUCTO unit) throws ApplicationException {
        SSHSession session = null;
        try {
            // Opens the session through the factory directly rather than through getSSHSession,
            // but maps CommunicationException to the same message key.
            session = SSHSessionFactory.getInstance()
            .createSessionWithMap(unit.getAddress(), unit.getControllerMap());
        }
        catch (CommunicationException ex) {
            throw new ApplicationException("error saving configuration to flash", ex,
                "general.communication.errorMessage");
        }
        try {
            // Changes to /tmp before running saveconf. The 300 s limit is the longest in this
            // class.
            ExecResponse r = session.execute("cd /tmp; sudo saveconf", 300 * 1000);
            if ( r.getCode() != 0 ) {
                String msg = "error executing saveconf: " +
                r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe( msg );
                throw new ApplicationException( msg );
            }
        }
        catch (IOException ex) {
            log.log(Level.SEVERE, "error executing saveconf", ex);
            throw new ApplicationException("error executing saveconf (I/O)", ex);
        }
        catch (TimeoutException ex) {
            log.log(Level.SEVERE, "error executing saveconf", ex);
            throw new ApplicationException("error executing saveconf (timeout)", ex);
        }
        finally {
            if (session != null) {
                try {
                    session.disconnect();
                }
                catch (Exception ex) {
                    log.log(Level.WARNING, "error closing ssh session", ex);
                }
            }
        }
    }

    /**
     * Marks the unit as changed by DSView by creating the
     * /tmp/.changedByDSView control file.
     */
    public void setSaveToFlashRequired(UnitUCTO unit)
    throws ApplicationException {
        SSHSession session = null;
        // echo with a redirect creates the marker file, or truncates it to one newline if it
        // already exists. isSaveToFlashRequired tests for it, and setRadiusAuthServerConfiguration
        // calls this method after a successful write.
        String cmd = "echo > /tmp/.changedByDSView";
        try {
            session = SSHSessionFactory.getInstance()
            .createSessionWithMap(unit.getAddress(), unit.getControllerMap());
        }
        catch (CommunicationException ex) {
            throw new ApplicationException(
                "Error in " +cmd+ ". ", ex, "general.communication.errorMessage");
        }
        try {
            ExecResponse r = session.execute(cmd, SSH_TIMEOUT);
            if ( r.getCode() != 0 ) {
                String msg = "Error in " +cmd+ ". " +
                r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe( msg );
                throw new ApplicationException( msg );
            }
        }
        catch (IOException ex) {
            log.log(Level.SEVERE, "Error in " +cmd+ ". ", ex);
            throw new ApplicationException("Error in " +cmd+ ". ", ex);
        }
        catch (TimeoutException ex) {
            log.log(Level.SEVERE, "Error in " +cmd+ ". ", ex);
            throw new ApplicationException("Error in " +cmd+ ". ", ex);
        }
        finally {
            if (session != null) {
                try {
                    session.disconnect();
                }
                catch (Exception ex) {
                    log.log(Level.WARNING, "Error closing ssh session. ", ex);
                }
            }
        }
    }

    /**
     * Returns true if the /tmp/.changedByDSView control file exists on the unit.
     */
    public boolean isSaveToFlashRequired(UnitUCTO unit)
    throws ApplicationException {
        SSHSession session = null;
        // The shell prints 1 when the marker file exists and 0 otherwise, so a normal run exits 0
        // either way.
        String cmd = "if [ -f /tmp/.changedByDSView ] ; then echo 1 ; else echo 0; fi";
        try {
            session = SSHSessionFactory.getInstance()
            .createSessionWithMap(unit.getAddress(), unit.getControllerMap());
        }
        catch (CommunicationException ex) {
            log.log(Level.SEVERE, "error getting SSH connection", ex);
            throw new ApplicationException(
                "Error in " +cmd+ ". ", ex, "general.communication.errorMessage");
        }
        try {
            ExecResponse r = session.execute(cmd, SSH_TIMEOUT);
            if ( r.getCode() != 0 ) {
                String msg = "Error in " +cmd+ ". " +
                r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                log.severe( msg );
                throw new ApplicationException( msg );
            }
            // Only the first raw output byte is checked. For example, '1\n' returns true, while
            // '0\n' or no output returns false.
            if (r.getOut() == null || r.getOut().length == 0) {
                return false;
            }
            if (r.getOut()[0] == '1') {
                return true;
            }
            return false;
        }
        catch (IOException ex) {
            log.log(Level.SEVERE, "Error in " +cmd+ ". ", ex);
            throw new ApplicationException("Error in " +cmd+ ". ", ex);
        }
        catch (TimeoutException ex) {
            log.log(Level.SEVERE, "Error in " +cmd+ ". ", ex);
            throw new ApplicationException("Error in " +cmd+ ". ", ex);
        }
        finally {
            if (session != null) {
                try {
                    session.disconnect();
                }
                catch (Exception ex) {
                    log.log(Level.WARNING, "Error closing ssh session. ", ex);
                }
            }
        }
    }

    public final DiscoveryInfoTO getInitialDiscoveryinfo(UnitUCTO unit) throws ApplicationException {
        // The address is set before the board info is read. The returned object carries the raw
        // bdinfo text and status OK; a failure throws instead of returning a partial object.
        DiscoveryInfoTO discoveryTo = new DiscoveryInfoTO();
        discoveryTo.setIpAddress(unit.getAddress());
        try {
            String boardINfo = getBoardInfo(unit);
            if (log.isLoggable(Level.FINE)) {
                log.fine("Discovery info from appliance with unit ip=" + unit.getAddress());
                log.fine("----->Board info =" + boardINfo);
            }
            discoveryTo.setBordInfoContent(boardINfo);
            discoveryTo.setConnectionStatus("OK");

            // The product name and model in this log line are read back from DiscoveryInfoTO after
            // the board info has been set on it.
            log.log(Level.FINE, "AlterPath Product =" + discoveryTo.getProductName() +
            "and model=" + discoveryTo.getProductModel()  +
            " was found at target ip=" + unit.getAddress());

            return discoveryTo;
        }
        catch (ApplicationException e) {
            log.log(Level.SEVERE, "During the discovery info error occured", e);
            throw e;
        }
        catch (Exception e) {
            log.log(Level.SEVERE, "During the discovery info error occured", e);
            ApplicationException exp = new ApplicationException(e.getMessage(), e);
            throw exp;
        }
    }

    public void enableTelnetWithAlertEnabled(UnitUCTO unit, boolean enable)
    throws ApplicationException {
        SSHSession session = null;
        ExecResponse r = null;
        try {
            session = getSSHSession(unit);

            // All three branches run one sed over inetd.conf into a temp file, move it back and
            // restart NET, within 12 s. The first three edits are the same everywhere: remove the
            // # in front of telnetd and ktelnetd, comment out lines starting with telnet, and
            // delete commented telnet lines bound to -L /bin/login. That deletion keeps repeated
            // calls from piling up inserted lines.
            if (enable) {
                //Check whether an active line starting with 'telnet' exists
                r = session.execute("sudo grep '^telnet' /etc/inetd.conf", 12 * 1000);
                // grep exits 0 when some line starts with telnet, that is, telnet is active. Only
                // in that case is an active telnet line bound to /bin/login inserted.
                if(r.getCode() == 0) {
                    //Bind telnet to /usr/local/sbin/telnetd with /bin/login
                    r = session.execute("sudo sed "
                    //Uncomment telnetd and ktelnetd entry
                    +" -e 's/[#][#]*telnetd/telnetd/ ;"
                    + " s/k[#][#]*telnet/ktelnet/'"

                    //Comment telnet entry
                    + " -e 's/^telnet/#telnet/'"

                    //Delete commented telnet line bound to /bin/login
                    + " -e'/^#telnet.*-L \\/bin\\/login/ d '"

                    //Insert telnet line before the commented line having in.telnetd
                    + " -e '/^#telnet[a-zA-Z .\\t/]*in\\.telnetd[ \\t]*/ i"
                    + " telnet  stream  tcp     nowait  root    /usr/sbin/tcpd /usr/local/sbin/telnetd -L /bin/login '"
                    + " /etc/inetd.conf "
                    + ">/tmp/inetd.conf.tmp"
                    + " && sudo mv /tmp/inetd.conf.tmp"
                    +" /etc/inetd.conf"
                    +" && sudo /bin/daemon.sh restart NET", 12 * 1000);

                    if ( r.getCode() != 0 ) {
                        String msg = "Error enabling telnet with DLA: " +
                        r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                        log.severe(msg);
                        throw new ApplicationException( msg );
                    }
                } else {
                    //Uncomment entry for telnetd and ktelnetd and insert a commented
                    //telnet line bound to /usr/local/sbin/telnetd
                    r = session.execute("sudo sed "
                    //Uncomment telnetd and ktelnetd entry
                    +" -e 's/[#][#]*telnetd/telnetd/ ;"
                    + " s/k[#][#]*telnet/ktelnet/'"

                    //Comment telnet entry
                    + " -e 's/^telnet/#telnet/'"

                    //Delete commented telnet line bound to /bin/login
                    + " -e'/^#telnet.*-L \\/bin\\/login/ d '"

                    //Insert commented telnet line before the commented line having in.telnetd
                    + " -e '/^#telnet[a-zA-Z .\\t/]*in\\.telnetd[ \\t]*/ i"
                    + " #telnet  stream  tcp     nowait  root    /usr/sbin/tcpd /usr/local/sbin/telnetd -L /bin/login '"
                    + " /etc/inetd.conf "
                    + ">/tmp/inetd.conf.tmp"
                    + " && sudo mv /tmp/inetd.conf.tmp"
                    +" /etc/inetd.conf"
                    +" && sudo /bin/daemon.sh restart NET", 12 * 1000);

                    if ( r.getCode() != 0 ) {
                        String msg = "Error disabling telnet with DLA: " +
                        r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                        log.severe(msg);
                        throw new ApplicationException( msg );
                    }
                }
            } else {
                //Comment the telnet line bound to /usr/local/sbin/telnetd

                r = session.execute("sudo sed "
                //Uncomment telnetd and ktelnetd entry
                +" -e 's/[#][#]*telnetd/telnetd/ ;"
                + " s/k[#][#]*telnet/ktelnet/'"

                //Comment telnet entry
                + " -e 's/^telnet/#telnet/'"

                //Delete commented telnet line bound to /bin/login
                + " -e'/^#telnet.*-L \\/bin\\/login/ d '"

                //Insert commented telnet line before the commented line having in.telnetd
                + " -e '/^#telnet[a-zA-Z .\\t/]*in\\.telnetd[ \\t]*/ i"
                + " #telnet  stream  tcp     nowait  root    /usr/sbin/tcpd /usr/local/sbin/telnetd -L /bin/login '"
                + " /etc/inetd.conf "
                + ">/tmp/inetd.conf.tmp"
                + " && sudo mv /tmp/inetd.conf.tmp"
                +" /etc/inetd.conf"
                +" && sudo /bin/daemon.sh restart NET", 12 * 1000);

                if ( r.getCode() != 0 ) {
                    String msg = "Error disabling telnet with DLA: " +
                    r.getISO8859_1ErrString() + " - " + r.getISO8859_1OutString();
                    log.severe(msg);
                    throw new ApplicationException( msg );
                }
            }
        }
        catch ( ApplicationException e ) {
            throw e;
        }
        catch ( Exception e ) {
            // Failures other than ApplicationException are logged with the enable form of the
            // command text, whichever branch ran.
            log.log( Level.SEVERE,
                "Failed to enable telnet with DLA, cmd=sudo sed "
                +" -e 's/[#][#]*telnetd/telnetd/ ;"
                + " s/k[#][#]*telnet/ktelnet/'"
                + " -e 's/^telnet/#telnet/'"
                + " -e'/^#telnet.*-L \\/bin\\/login/ d '"
                + " -e '/^#telnet[a-zA-Z .\\t/]*in\\.telnetd[ \\t]*/ i"
                + " telnet  stream  tcp     nowait  root    /usr/sbin/tcpd /usr/local/sbin/telnetd -L /bin/login '"
                + " /etc/inetd.conf "
                + ">/tmp/inetd.conf.tmp"
                + " && sudo mv /tmp/inetd.conf.tmp"
                +" /etc/inetd.conf"
                +" && sudo /bin/daemon.sh restart NET", e );
            throw new ApplicationException( e );
        }
        finally {
            releaseSSHSession( session );
        }
    }
    
    
    public static void setCommandsMap( HashMap productCommands ) {
        // Replaces the shared static map, which changes the commands used by every instance and by
        // getCommand.
        commandsMap = productCommands;
    }
    
    public static String getCommand( String key ) {
        // Returns null for an unknown key and throws ClassCastException if the stored value is not
        // a String.
        return (String) commandsMap.get( key );
    }


    protected Map getConfiguration(String filename,UnitUCTO unit)
    throws ApplicationException {
        ConfigFileManager configFilemanager = ConfigFileManager.getInstance();
        // Delegates to the ConfigFileManager singleton, which returns the parsed file as a map.
        // The callers here read the unit afterwards as filled by this call.
        return configFilemanager.getConfigFile(filename, unit);
    }

    protected void saveConfiguration(String fileName,UnitUCTO unit,Map fileContent)
    		throws ApplicationException {
        ConfigFileManager configFilemanager = ConfigFileManager.getInstance();
        // Hands the unit, the file name and the earlier parsed map to ConfigFileManager, which
        // merges, pushes and reloads the file.
        configFilemanager.mergePushAndReloadConfiguration(unit, fileName, fileContent);
    }

    protected static Map buildDCDOnMap(String dcdOutput) {
        Map portsOn = new HashMap();
        StringTokenizer tokenizer =
            new StringTokenizer(dcdOutput, "\n");

        while (tokenizer.hasMoreTokens()) {

            String line = tokenizer.nextToken();

            // 'CD' is matched as a plain substring, so any line containing those two letters
            // counts.
            if ((line.indexOf("CTS") != -1)
                    || (line.indexOf("CD") != -1)
                    || (line.indexOf("DSR") != -1)) {
                // This is a line with DCD states. Extract port id and save.
                int i = line.indexOf(":");
                if (i == -1) {
                    // bad input, ignore.
                    continue;
                }

                // The text before the first colon becomes the port key, mapped to an empty string,
                // so the map works as a set. For example, a line '3: ... CD' gives the key '3'.
                // Duplicate ports collapse into one key.
                String port = line.substring(0, i);
                portsOn.put(port, "");
            }
        }
        return portsOn;
    }

    public Map getDCDOnPortMap( UnitUCTO unit )
            throws ApplicationException {
        SSHSession session = null;
        try {
            session = getSSHSession( unit );
            ExecResponse r;

            // avctAcs1 units use the grep-filtered command, while every other type reads the
            // serial_ttyS file. Both commands have a 240 s limit.
            if ("avctAcs1".equals(unit.getType())) {
                r = session.execute( DCD_STATUS_ACS1, 240 * 1000 );
            } else {
                r = session.execute( DCD_STATUS, 240 * 1000 );
            }

            // grep exits 1 when no line matches, which is treated as success and gives an empty
            // map. Other nonzero codes throw.
            if ( r.getCode() != 0 && r.getCode() != 1 ) {
                String msg =
                    "error getting UNIT Ports DCD during status polling " +
                    r.getISO8859_1ErrString() + " - " +
                    r.getISO8859_1OutString();
                log.severe( msg );
                throw new ApplicationException( msg );
            }

            return buildDCDOnMap(r.getISO8859_1OutString());
        }

        catch ( TimeoutException ex ) {
            String msg =
                "timeout executing getting UNIT Ports during status polling ";
            log.log( Level.SEVERE, msg, ex );
            throw new ApplicationException( msg, ex );
        }
        catch ( IOException ex ) {
            String msg =
                "Midterm reported I/O exception during status polling ";
            log.log( Level.SEVERE, msg, ex );
            throw new ApplicationException( msg, ex );
        }
        finally {
            releaseSSHSession( session );
        }
    }
    
    public void saveNFSConfiguration( UnitUCTO unit, String nfsDestination )
            throws ApplicationException {

        SSHSession session = null;

        String pslaveFile = "/etc/portslave/pslave.conf";
        // The steps work on a timestamped copy. Any failure before the move leaves pslave.conf
        // untouched and the copy in /tmp.
        String pslaveTmpFile = "/tmp/pslave.conf." + System.currentTimeMillis();
        String reloadCmd = "test -f /bin/runconf  &&  sudo /bin/runconf ||  sudo signal_ras hup";
        String cpFileCmd = "/bin/cp " + pslaveFile + " " + pslaveTmpFile;
        // sed -i deletes every conf.nfs_data_buffering line from the copy, so only one line
        // remains after the append below.
        String removeNfsCmd = "/bin/sed -i '/^conf.nfs_data_buffering/d' " + pslaveTmpFile;
        String addNfsCmd = "/bin/echo " + shellQuote("conf.nfs_data_buffering " + nfsDestination) + " >> " + pslaveTmpFile;
        String mvFileCmd = "sudo /bin/mv " + pslaveTmpFile + " " + pslaveFile;

        ExecResponse r = null;
        try {
            session = getSSHSession( unit );

            // copy pslave.conf to a temporary file
            // and then remove old nfs info (if any)
            r = session.execute( cpFileCmd + " && " + removeNfsCmd, 50 * 1000 );
            if ( r.getCode() != 0 ) {
                log.severe( "error removing conf.nfs_data_buffering " + r.getISO8859_1ErrString() );
                throw new ApplicationException( "error removing conf.nfs_data_buffering " + r.getISO8859_1ErrString() );
            }

            // An empty destination appends nothing. Saving an empty string therefore removes the
            // setting.
            if( nfsDestination.length() > 0 ) {
                // add new nfs information
                r = session.execute( addNfsCmd, 50 * 1000 );
                if ( r.getCode() != 0 ) {
                    log.severe( "error adding conf.nfs_data_buffering " + r.getISO8859_1ErrString() );
                    throw new ApplicationException( "error adding conf.nfs_data_buffering " + r.getISO8859_1ErrString() );
                }
            }

            // move new file to /etc/portslave
            r = session.execute( mvFileCmd, 50 * 1000 );
            if ( r.getCode() != 0 ) {
                log.severe( "error moving new pslave.conf file to /etc/portslave " + r.getISO8859_1ErrString() );
                throw new ApplicationException( "error moving new pslave.conf file to /etc/portslave " + r.getISO8859_1ErrString() );
            }

            // reload configuration
            r = session.execute( reloadCmd, 50 * 1000 );
            if ( r.getCode() != 0 ) {
                log.severe( "error reloading configuration " + r.getISO8859_1ErrString() );
                throw new ApplicationException( "error reloading configuration " + r.getISO8859_1ErrString() );
            }
        }
        catch ( TimeoutException ex ) {
            log.severe( "timeout executing saveNFSConfiguration" );
            throw new ApplicationException( "timeout executing saveNFSConfiguration", ex );
        }
        catch ( IOException ex ) {
            log.severe( "IOException executing saveNFSConfiguration" );
            throw new ApplicationException( "IOException executing saveNFSConfiguration", ex );
        }
        finally {
            releaseSSHSession( session );
        }
    }

   public String getNFSConfiguration( UnitUCTO unit ) throws ApplicationException {

        SSHSession session = null;

        String pslaveFile = "/etc/portslave/pslave.conf";
        // The pipeline's status is that of awk, so a missing key gives empty output rather than an
        // error. The output is returned trimmed of awk's line end.
        String command = "/bin/grep '^conf.nfs_data_buffering' " + pslaveFile + " | /bin/awk '{print $2}'";

        ExecResponse r = null;
        try {
            session = getSSHSession( unit );

            // read the nfs destination from pslave.conf
            r = session.execute( command, 50 * 1000 );
            if ( r.getCode() != 0 ) {
                log.severe( "error getting nfs configuration " + r.getISO8859_1ErrString() );
                throw new ApplicationException( "error getting nfs configuration" + r.getISO8859_1ErrString() );
            }
        }
        catch ( TimeoutException ex ) {
            log.severe( "timeout executing getNFSConfiguration" );
            throw new ApplicationException( "timeout executing getNFSConfiguration", ex );
        }
        catch ( IOException ex ) {
            log.severe( "IOException executing getNFSConfiguration" );
            throw new ApplicationException( "IOException executing getNFSConfiguration", ex );
        }
        finally {
            releaseSSHSession( session );
        }

        // r is non-null here because every failure path above throws. Several matching lines come
        // back joined by newlines.
        return r.getISO8859_1OutString().trim();
    }
   
   public  RadiusAuthServerTO getRadiusAuthServerConfiguration( UnitUCTO unit) 
   throws ApplicationException
   {
	   
        SSHSession session = null;
        ExecResponse execResponse = null;
        RadiusAuthServerTO radiusAuthServerTO = null;
        
        try {
        	// Reads the non-comment lines of /etc/raddb/server that start with 'a' and splits each
        	// with Utils.stringParseByAnyChar on ' '. The exit code is not checked, and the output
        	// is decoded with the platform default charset.
        	session = SSHSessionFactory.getInstance().createSessionWithMap(unit.getAddress(), unit.getControllerMap());
        	execResponse = session.execute(" sudo grep '^[^#]' /etc/raddb/server | sudo grep '^a'", 25 * 1000);
        	
        	radiusAuthServerTO = new RadiusAuthServerTO();
        	BufferedReader bufferedReader = new BufferedReader(new StringReader(new String(execResponse.getOut())));
        	String line = null;
        	
        	while((line = bufferedReader.readLine()) != null)
        	{
        		String[] array = Utils.stringParseByAnyChar(line, ' ');
        		
        		// auth lines need at least five fields, and a sixth field equal to '1' sets the
        		// service type to true. For example, 'auth1 h s 3 5 1' gives server h, secret s,
        		// timeout 3, retries 5 and service true.
        		if("auth1".equalsIgnoreCase(array[0]))
        		{
        			radiusAuthServerTO.setFirstAuthServer(array[1]);
        			radiusAuthServerTO.setSecret(array[2]);
        			radiusAuthServerTO.setTimeout(array[3]);
        			radiusAuthServerTO.setRetries(array[4]);
        			
        			if ( array.length == 6 ) {
            			radiusAuthServerTO.setServiceType(
                        "1".equals(array[5]) ? "true" : "false");
        			}
        			else
        			{
        				radiusAuthServerTO
                        .setServiceType("false");
        			}
        		}
        		if("auth2".equalsIgnoreCase(array[0]))
        		{
        			// secret, timeout, retries and service type are single fields. When both auth
        			// lines are present, the later one in the file sets them.
        			radiusAuthServerTO.setSecondAuthServer(array[1]);
        			radiusAuthServerTO.setSecret(array[2]);
        			radiusAuthServerTO.setTimeout(array[3]);
        			radiusAuthServerTO.setRetries(array[4]);
        			
        			if ( array.length == 6 ) {
            			radiusAuthServerTO.setServiceType(
                                "1".equals(array[5]) ? "true" : "false");
        			}
        			else
        			{
        				radiusAuthServerTO
                        .setServiceType("false");
        			}
        		}
        		// Accounting lines provide only the server name. Their secret, timeout and retry
        		// fields are not read.
        		if("acct1".equalsIgnoreCase(array[0]))
        		{
        			radiusAuthServerTO.setFirstAccServer(array[1]);
        		}
        		if("acct2".equalsIgnoreCase(array[0]))
        		{
        			radiusAuthServerTO.setSecondAccServer(array[1]);
        		}
        	}
        	       	
        } catch (CommunicationException e) {
            String msg = "Get Radius service type failed due to error msg="
                    + (execResponse != null ? execResponse.getISO8859_1ErrString() : e.getMessage());
            log.severe( msg );
            throw new ApplicationException( msg,  "general.cmd.failed.errorMessage" );
        } catch (TimeoutException e) {
            String msg = "Get Radius service type failed due to error msg="
                    + (execResponse != null ? execResponse.getISO8859_1ErrString() : e.getMessage());
            log.severe( msg );
            throw new ApplicationException( msg,  "general.cmd.failed.errorMessage" );
        } catch (IOException e) {
            String msg = "Get Radius service type failed due to error msg="
                    + (execResponse != null ? execResponse.getISO8859_1ErrString() : e.getMessage());
            log.severe( msg );
            throw new ApplicationException( msg,  "general.cmd.failed.errorMessage" );
        } finally
        {
        	if (session != null) {
        		// disconnect is called directly rather than through releaseSSHSession, so an
        		// exception from it is not caught here.
        		session.disconnect();
        	}
        }
        
        return radiusAuthServerTO;
        
   }
     
   public  void setRadiusAuthServerConfiguration( UnitUCTO unit,RadiusAuthServerTO radiusAuthServer) 
   throws ApplicationException
   {       
        // The command is a single shell script. rc starts at 0, and each step's '|| rc=1' records
        // a failure without stopping later steps, so the final 'exit $rc' reports any failure to
        // checkError. sed keeps comment lines and deletes every other line.
        String cmd =  "rc=0; sudo /bin/sed -i '/^[^#]/d' /etc/raddb/server || rc=1; ";
        // The appends below run without sudo between this chown to admin and the final chown back
        // to root.
        cmd += "sudo /bin/chown admin /etc/raddb/server || rc=1; ";

        // An empty server name skips its line. Each auth line carries the shared secret, timeout,
        // retries and a 1 or 0 service flag, 1 only when the type equals true, ignoring case.
        if(radiusAuthServer.getFirstAuthServer().length() > 0)
        {
        	cmd += "/bin/echo  " + shellQuote("auth1 " +radiusAuthServer.getFirstAuthServer() + " " +radiusAuthServer.getSecret()+ " " +radiusAuthServer.getTimeout()+ " " +
        	radiusAuthServer.getRetries()+ " " +("true".equalsIgnoreCase(radiusAuthServer.getServiceType()) ? "1" : "0")) + " >> /etc/raddb/server || rc=1; ";
         }
        
        if(radiusAuthServer.getSecondAuthServer().length() > 0)
        {
        	cmd += "/bin/echo  " + shellQuote("auth2 " +radiusAuthServer.getSecondAuthServer()+ " " +radiusAuthServer.getSecret()+ " " +radiusAuthServer.getTimeout()+ " " +
        	radiusAuthServer.getRetries()+ " " +("true".equalsIgnoreCase(radiusAuthServer.getServiceType()) ? "1" : "0")) + " >> /etc/raddb/server || rc=1; ";
        }
        
        // Accounting lines get the shared secret, timeout and retries but no service flag.
        if(radiusAuthServer.getFirstAccServer().length() > 0)
        {
        	cmd += "/bin/echo  " + shellQuote("acct1 " +radiusAuthServer.getFirstAccServer()+ " " +radiusAuthServer.getSecret()+ " " +radiusAuthServer.getTimeout()+ " " +
        	radiusAuthServer.getRetries()) + " >> /etc/raddb/server || rc=1; ";
        }
        
        if(radiusAuthServer.getSecondAccServer().length() > 0)
        {
        	cmd += "/bin/echo  " + shellQuote("acct2 " +radiusAuthServer.getSecondAccServer()+ " " +radiusAuthServer.getSecret()+ " " +radiusAuthServer.getTimeout()+ " " +
        	radiusAuthServer.getRetries()) + " >> /etc/raddb/server || rc=1; ";
        }
        
        cmd = cmd + "sudo /bin/chown root /etc/raddb/server || rc=1; exit $rc";
        
        SSHSession session = null;
        ExecResponse r = null;
        
        try {
        	session = SSHSessionFactory.getInstance().createSessionWithMap(unit.getAddress(), unit.getControllerMap());
        	r = session.execute(cmd, 25 * 1000);
        	checkError(r, "error saving radius servers: ");
        	
        	// The save-to-flash marker is set only after checkError passes. It opens a second
        	// session while this one is still connected.
        	setSaveToFlashRequired(unit);
        } catch (CommunicationException e) {
            // An ApplicationException from checkError or setSaveToFlashRequired is not caught
            // here, so r is non-null in these messages only if the failure came after execute.
            String msg = "Set Radius service type failed due to error msg="
                    + (r != null ? r.getISO8859_1ErrString() : e.getMessage());
            log.severe( msg );
            throw new ApplicationException( msg,  "general.cmd.failed.errorMessage" );
        } catch (TimeoutException e) {
            String msg = "Set Radius service type failed due to error msg="
                    + (r != null ? r.getISO8859_1ErrString() : e.getMessage());
            log.severe( msg );
            throw new ApplicationException( msg,  "general.cmd.failed.errorMessage" );
        } catch (IOException e) {
            String msg = "Set Radius service type failed due to error msg="
                    + (r != null ? r.getISO8859_1ErrString() : e.getMessage());
            log.severe( msg );
            throw new ApplicationException( msg,  "general.cmd.failed.errorMessage" );
        } finally {
        	if (session != null) {
        		session.disconnect();
        	}
        }
        
   }
}
