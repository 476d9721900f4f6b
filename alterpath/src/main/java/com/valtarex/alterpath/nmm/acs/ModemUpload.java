/*
 * Points an appliance's PPP modem link at a chosen serial port, for units whose type starts with
 * "avctAcs". modemSupportInPslave loads the unit's port data through the AcsBO singleton and edits
 * the connection profiles in memory. Each changed connection is also passed to
 * AcsNmmToolImpl.replacePortsMapEntry, and the whole unit is written back in one
 * saveUnitInformation call at the end. The two small overrides give the parent class a fixed
 * directory and file name for its OTP file.
 */
package com.valtarex.alterpath.nmm.acs;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.modem.ModemConfiguration;
import com.valtarex.alterpath.common.modem.UploadException;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.nmm.acs.business.AcsBO;
import com.valtarex.alterpath.nmm.acs.to.AcsConnectionUCTO;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/*******************************************************************************
 * Modem Upload/Download to appliance. This class is used to load configuration
 * from modem configuration to appliance or the appliance to modem
 * configuration.
 ******************************************************************************/
public class ModemUpload extends com.valtarex.alterpath.common.modem.ModemUpload
{
    /** Logger */
    private static Logger log = LoggerUtil.getLogger();

    /**
     * The directory keeps its trailing slash, so joining the two constants directly gives
     * /usr/local/bin/sh.pppd.
     */
    private static final String OTP_FILE_NAME = "sh.pppd";
    private static final String OTP_FILE_DIR = "/usr/local/bin/";

    public ModemUpload(
            ModemConfiguration cs, String sudo,
            SSHSession csSession)
    {
        super(cs, sudo, csSession);
    }

    /**
     * pamAuthType may be null, which clears the PPP authentication type. portProperty may be null,
     * which leaves the serial settings alone. Otherwise it must map speed, parity, datasize, dcd,
     * flow and stopbits to String values.
     */
    public void modemSupportInPslave(int dsviewModemPortNumber, Map portProperty,
            String pamAuthType, UnitUCTO unit) throws IOException,
            TimeoutException, UploadException
    {
        // Any other unit type returns at once with nothing read or saved. A null type throws
        // NullPointerException here.
        if (unit.getType().startsWith("avctAcs"))
        {
            // Only the address is copied; getPortsInformation fills in the ports, connections and
            // current external modem port from the appliance.
            AcsUnitUCTO acsUnit = new AcsUnitUCTO();
            acsUnit.setAddress(unit.getAddress());

            try
            {
                AcsBO.getInstance().getPortsInformation(acsUnit);

                // The old port is read before it is overwritten, because the loop below uses it to
                // find the connection that must give up PPP.
                int currentExternalModemPort = acsUnit.getExternalModemPort();
                acsUnit.setExternalModemPort(dsviewModemPortNumber);

                // PPP authentication type is only set when one was given;
                // otherwise it is cleared.
                AuthenticationTypeTO authType = null;
                if (pamAuthType != null)
                {
                    authType = new AuthenticationTypeTO();
                    authType.setAuthenticationType(pamAuthType);
                }
                acsUnit.setPPPAuthenticationType(authType);

                // Example: old modem port 3, new port 5. The connection on port 3 goes back to
                // socket_ssh and port 5 becomes ppp. If old and new are both 3, the first branch
                // is skipped and port 3 is simply set to ppp again. Connections on any other port
                // are not changed.
                List list = acsUnit.getConnectionList();
                Iterator iterator = list.iterator();
                while (iterator.hasNext())
                {
                    AcsConnectionUCTO conn = (AcsConnectionUCTO) iterator
                            .next();
                    if ((conn.getAEndPort() == currentExternalModemPort)
                            && (dsviewModemPortNumber != currentExternalModemPort))
                    {
                        // Port in ACS appliance has ppp connection and is not
                        // the
                        // same port specified here. Set it to ssh back
                        conn.getProfile().setProtocol("socket_ssh");
                        // The PPP-only fields are cleared so the port keeps no leftover modem
                        // settings after it leaves PPP.
                        conn.getProfile().setInitChat(null);
                        conn.getProfile().setPppOpt(null);
                        conn.getProfile().setAutoPpp(null);

                        // Change properties in DSView
                        AcsNmmToolImpl.replacePortsMapEntry(unit.getOid(), conn);
                    }
                    else if (conn.getAEndPort() == dsviewModemPortNumber)
                    {
                        // Port in ACS appliance is the port passed to us.
                        // Update connection with modem settings from
                        // DSView
                        conn.getProfile().setProtocol("ppp");
                        conn.getProfile().setInitChat(INIT_CHAT.toString());

                        // Change properties in DSView
                        AcsNmmToolImpl.replacePortsMapEntry(unit.getOid(), conn);

                        String applianceIp = cs.getPppDeviceIP();
                        String dsviewIp = cs.getPppLocalIP();
                        applianceIp = (applianceIp == null) ? "0.0.0.0"
                                : applianceIp;
                        dsviewIp = (dsviewIp == null) ? "0.0.0.0" : dsviewIp;
                        StringBuffer buffer = new StringBuffer(AUTO_PPP
                                .toString());
                        buffer.insert(0, applianceIp + ":" + dsviewIp + " ");
                        conn.getProfile().setAutoPpp(buffer.toString());

                        buffer = new StringBuffer(PPP_OPT);
                        buffer.insert(0, applianceIp + ":" + dsviewIp + " ");
                        conn.getProfile().setPppOpt(buffer.toString());

                        // A null or non-numeric speed, datasize, dcd or stopbits value makes
                        // Integer.parseInt throw NumberFormatException. A non-String value throws
                        // ClassCastException. Neither is caught below, so both reach the caller
                        // unwrapped.
                        if (portProperty != null)
                        {
                            conn.getProfile().setBaudSpeed(
                                    Integer.parseInt((String) portProperty
                                            .get("speed")));
                            conn.getProfile().setParity(
                                    (String) portProperty.get("parity"));
                            conn.getProfile().setDatasize(
                                    Integer.parseInt((String) portProperty
                                            .get("datasize")));
                            conn.getProfile().setDcd(
                                    Integer.parseInt((String) portProperty
                                            .get("dcd")));
                            conn.getProfile().setFlow(
                                    (String) portProperty.get("flow"));
                            conn.getProfile().setStopbits(
                                    Integer.parseInt((String) portProperty
                                            .get("stopbits")));
                        }
                    }
                }
                // All the edits above, including the new external modem port and authentication
                // type, exist only in memory until this single save.
                AcsBO.getInstance().saveUnitInformation(acsUnit);
            }
            catch (ApplicationException ex)
            {
                // Only ApplicationException is turned into UploadException. Runtime errors from
                // the loop pass through unchanged.
                log.log(Level.SEVERE, "error reading pslave.conf information",
                        ex);
                throw new UploadException(
                        "error reading pslave.conf information", ex);
            }
        }
    }

    protected String getOTPFileDir()
    {
        return OTP_FILE_DIR;
    }

    protected String getOTPFileName()
    {
        return OTP_FILE_NAME;
    }

}
