/*
 * Drives the serial-port cards of an appliance unit: a table of all its connections, plus general,
 * communication, alert and multi-user cards for the one port chosen as the first target resource.
 * Populate methods fetch the connection and its profile through AcsConnectionFacade and copy the
 * values into the card form. Save methods, chosen by deck id in executeSave, fetch the connection
 * again, overwrite profile fields from the form and write it back. populateCardImpl first offers
 * the deck to findPopulateController and otherwise rebuilds the table held in the table field,
 * which executePushPullName later reads. The populate flag lets a failed multi-user save skip one
 * reload of that card.
 */
package com.valtarex.alterpath.nmm.acs.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.form.AlertsForm;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.nmm.acs.AcsNmmToolImpl;
import com.valtarex.alterpath.nmm.acs.business.AcsConnectionFacade;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.acs.forms.MultiUserForm;
import com.valtarex.alterpath.nmm.acs.to.AcsConnectionUCTO;
import com.valtarex.alterpath.nmm.acs.to.AcsUnitUCTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.alterpath.nmm.common.TableHelper;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SerialPortsController extends BaseController
{
    private static java.util.logging.Logger logger = LoggerUtil.getLogger();
    /**
     * Table helper for "serialportstable" with 7 columns. populateCardImpl fills it with rows
     * keyed by port number, and executePushPullName reads rows from it, so the listing must have
     * been built before names can be pushed or pulled.
     */
    private TableHelper table;

    /**
     * Picks the save routine by deck id, using the same ids as findPopulateController. A deck id
     * matching no branch (including the table deck "portsSerial") saves nothing.
     */
    @Override
    public void executeSave()
    {
        String deckId = super.getControllerData().getDeckId();
        if ("portAlerts".equals(deckId))
        {
            saveOnPortAlerts();
        }
        else if ("portGeneral".equals(deckId))
        {
            saveOnPortGeneral();
        }
        else if ("portCommunication".equals(deckId))
        {
            saveOnPortCommunication();
        }
        else if ("portAlerts".equals(deckId))
        {
            saveOnPortAlerts();
        }
        else if ("portMultiUser".equals(deckId))
        {
            saveOnPortMultiUser();
        }
    }

    public void executePushName()
    {
        executePushPullName(true);
    }

    public void executePullName()
    {
        executePushPullName(false);
    }

    /**
     * The form property "serialportstable" holds the keys of the selected rows, which are port
     * numbers as strings. They are turned into the stored rows and handed to the facade together
     * with two views of the unit; push selects the direction.
     */
    public void executePushPullName(boolean push)
    {
        ControllerData cd = getControllerData();

        logger.info("pull names()...");

        // Runs only if no error has been recorded yet; otherwise it does nothing and the existing
        // errors stand.
        if (cd.getErrorCount() == 0)
        {
            FormData fd = cd.getCardForm();
            List keys = fd.getPropertyValues("serialportstable");

            // find table helper object
            table = TableHelper.getTableHelperObject("serialportstable", 7, cd);
            // getTableHelperObject only looks up the helper here and does not fill it. If
            // populateCardImpl has not filled it, the selected keys cannot be mapped to rows, so
            // the method stops with an error.
            if (!table.isPopulated())
            {
                cd.addError(null, "Unable to find previous viewed serial port table");
                return;
            }
            try
            {
                AcsFacade acsFacade = AcsFacade.getInstanceAcs();

                // Keys match the ones given to table.addRow in populateCardImpl (port + ""), so
                // selecting ports 3 and 5 passes {"3","5"} and yields a map from those keys to
                // their rows.
                Map nameList = table.getRows((String[]) keys.toArray(new String[0]));

                // The same unit is passed in two forms: one built from the controller entity map
                // and one from getUnit(). The appliance type "ACS" is set on the second before the
                // facade call.
                UnitUCTO dsviewUnit = new UnitUCTO(NmmHelper.convertUnitEntityMap(cd
                        .getControllerEntityMap()));
                AcsUnitUCTO acsUnitUCTO = new AcsUnitUCTO(getUnit());
                acsUnitUCTO.setApplianceType("ACS");
                acsFacade.pushPullNames(dsviewUnit, acsUnitUCTO, nameList, push);
                logger.info("pull names ok ...");
            }
            catch (ApplicationException ex)
            {
                // The push flag picks both the verb in the log text and which of the two error
                // keys is shown on the form.
                logger.log(Level.SEVERE, "unable to " + (push ? "push" : "pull")
                        + " name information", ex);
                if(push){
                    addErrorMesssage("form.portsSerial.control.pushname.error.unable.to.save", ex);
                } else {
                    addErrorMesssage("form.portsSerial.control.pullname.error.unable.to.save", ex);
                }
            }
        }
    }

    /**
     * Fills the general card for the selected port. The card is chosen from the stored profile
     * protocol: "portGeneralIPDU" if it equals IPDU ignoring case, else "portGeneral". setCardId
     * runs before each cd.getCardForm() so the form returned belongs to the chosen card. Fields
     * the chosen card may lack (line feed, terminal type, ems, timeout) are only set when its
     * property names contain them.
     */
    public void populateGeneral()
    {

        logger.info("general populate card()...");
        ControllerData cd = getControllerData();
        Map values = Collections.EMPTY_MAP;
        Map entityMap = cd.getControllerEntityMap();

        // A null port means no target resource was selected; an error is recorded and the card is
        // left unfilled.
        String port = getPort();
        if (port == null)
        {
            cd.addError(null, "Unable to get port clicked on");
            return;
        }

        try
        {
            AcsConnectionFacade acsConnFacade = AcsConnectionFacade.getInstanceAcs();

            // Integer.parseInt requires the port to be a decimal number, e.g. "4" gives 4.
            AcsConnectionUCTO conn = (AcsConnectionUCTO) acsConnFacade
                    .getConnection(Integer.parseInt(port), new AcsUnitUCTO(getUnit()));
            ProfileUCTO profile = conn.getProfile();
            String protocol = profile.getProtocol();

            Map protoption = new HashMap();
            FormData fd = null;

            // The protocol is upper-cased before comparing, so "ipdu" and "Ipdu" also select the
            // IPDU card. It must not be null here.
            if (protocol.toUpperCase().equals("IPDU"))
            {

                setCardId("portGeneralIPDU");
                fd = cd.getCardForm();

            }
            else
            {

                setCardId("portGeneral");
                fd = cd.getCardForm();

                // Only the non-IPDU card gets the protocol choices; the IPDU card shows the
                // protocol through protocolIPDU instead.
                protoption = getOptionValues("form.port.general.protocol.option");
                fd.getPropertyOptionsMap("protocol").putAll(protoption);
            }
            // Taken from the card chosen above, so the optional-field checks further down match
            // the fields that card actually has.
            Set propertyset = fd.getPropertyNames();

            Map authOption = new HashMap();
            authOption = getOptionValues("form.port.general.authtype.option");
            fd.getPropertyOptionsMap("authtype").putAll(authOption);

            String dsviewName = acsConnFacade
                    .findDSViewNameByPort(port, cd.getControllerEntityMap());

            // Shown as the port label followed by a space and the number, e.g. "<label> 4".
            fd.setPropertyValue("port", loadKeyFromNNMProperty("form.port.general.portlabel") + " "
                    + port);

            String alias = conn.getAlias();
            fd.setPropertyValue("nameInAppliance", alias);
            fd.setPropertyValue("nameInDsview", dsviewName);

            // set the type
            String type = loadKeyFromNNMProperty("form.port.general.standard");
            String ctype = conn.getConnectionType();
            if ("avctSpc".equals(ctype))
            {
                type = loadKeyFromNNMProperty("form.port.general.type.power");
            }
            fd.setPropertyValue("type", type);

            String authType = profile.getAuthType();
            // If the stored auth type is not among the loaded choices, it is added with the
            // "unknown" label, so the drop-down can still show the current value. E.g. a stored
            // value "xyz" appears as "xyz" mapped to the unknown text.
            if (authOption.get(authType) == null)
            {
                String unKnownOption = loadKeyFromNNMProperty("form.port.general.unknown");
                authOption.put(authType, unKnownOption);
                fd.getPropertyOptionsMap("authtype").putAll(authOption);
            }
            fd.setPropertyValue("authtype", authType);

            if (protocol.toUpperCase().equals("IPDU"))
            {
                // On the IPDU card the protocol field shows the type label computed above, not the
                // raw protocol string.
                fd.setPropertyValue("protocolIPDU", type);
            }
            else
            {
                // Same approach as for the auth type: an unrecognised stored protocol is added as
                // an "unknown" choice before it is selected.
                if (protoption.get(protocol) == null)
                {
                    String unKnownProtocolOption = loadKeyFromNNMProperty("form.port.general.unknown");
                    protoption.put(protocol, unKnownProtocolOption);
                    fd.getPropertyOptionsMap("protocol").putAll(protoption);
                }
                fd.setPropertyValue("protocol", protocol);
            }

            final String breakSeq = profile.getBreakSequence();
            fd.setPropertyValue("breakseq", breakSeq);

            UnitUCTO unitUCTO = getUnit();
            AcsFacade acsFacade = AcsFacade.getInstanceAcs();

            // Poll rate applies only to IPDU ports. Units at or above version "3.3.0-8" show the
            // stored rate, with an empty or null value shown as "20". Older units get the field
            // hidden. Non-IPDU ports skip this block.
            if (protocol.toUpperCase().equals("IPDU"))
            {
                if (acsFacade.isMinimumVersionRequired(unitUCTO, "3.3.0-8"))
                {
                    String pollrate = profile.getPollrate();

                    if (pollrate == null || pollrate.equals(""))
                    {
                        pollrate = "20";
                    }

                    fd.setPropertyValue("pollrate", pollrate);
                }
                else
                {
                    // hide poll rate field...
                    hidePrompt(fd, "pollrate");
                }
            }

            // The choices are rebuilt each time: "0" none, "1" after CR, "2" null. A profile with
            // no line-feed option shows "0".
            if (propertyset.contains("lineFeedSupress"))
            {
                Map options = fd.getPropertyOptionsMap("lineFeedSupress");
                options.clear();
                options.put("0", loadKeyFromNNMProperty("form.port.general.linefeedSuppression.none"));
                options.put("1", loadKeyFromNNMProperty("form.port.general.linefeedSuppression.afterCR"));
                options.put("2", loadKeyFromNNMProperty("form.port.general.linefeedSuppression.null"));

                if (profile.getLinefeedOption() == null)
                {
                    fd.setPropertyValue("lineFeedSupress", "0");
                }
                else
                {
                    fd.setPropertyValue("lineFeedSupress", profile
                            .getLinefeedOption());
                }
            }

            // Terminal-type choices use the same string as key and label, and clear() drops any
            // earlier entries first. A profile with no terminal type shows "vt100".
            if (propertyset.contains("termType"))
            {
                Map options = fd.getPropertyOptionsMap("termType");
                options.clear();
                options.put("aixterm", "aixterm");
                options.put("ansi", "ansi");
                options.put("at386", "at386");
                options.put("att6386", "att6386");
                options.put("ibm3151", "ibm3151");
                options.put("linux", "linux");
                options.put("linux-lat", "linux-lat");
                options.put("scoansi", "scoansi");
                options.put("sun", "sun");
                options.put("vt52", "vt52");
                options.put("vt100", "vt100");
                options.put("vt102", "vt102");
                options.put("vt220", "vt220");
                options.put("vt320", "vt320");
                options.put("xterm", "xterm");
                options.put("xtermcolor", "xtermcolor");

                if (profile.getTermType() == null)
                {
                    fd.setPropertyValue("termType", "vt100");
                }
                else
                {
                    fd.setPropertyValue("termType", profile.getTermType());
                }
            }

            if (propertyset.contains("ems"))
            {
                // "1".equals is null-tolerant: a stored "1" shows "true", and any other value,
                // including null, shows "false".
                fd.setPropertyValue("ems", String.valueOf("1".equals(profile
                        .getEms())));
            }

            if (propertyset.contains("timeout"))
            {
                fd.setPropertyValue("timeout", String.valueOf(profile
                        .getSessionTimeout()));
            }

        }
        catch (ApplicationException e)
        {
            logger.log(Level.SEVERE, "Unable to get information from pslave.conf");
            addErrorMesssage("form.port.general.port.error.unable.to.save", e);
        }

    }

    /**
     * Saves the general card. It validates first and only continues without errors. It then
     * reloads the connection from the appliance, so profile fields not on this card keep their
     * stored values. The card is chosen again from the stored protocol, not from the form,
     * matching the choice made in populateGeneral.
     */
    public void saveOnPortGeneral()
    {
        ControllerData cd = getControllerData();
        cd.performDefaultCardValidation();
        logger.info("general save()...");
        if (cd.getErrorCount() == 0)
        {
            FormData fd = cd.getCardForm();
            Map entityMap = cd.getControllerEntityMap();
            Set propertyset = fd.getPropertyNames();

            String port = getPort();

            if (port == null)
            {
                cd.addError(null, "Unable to get port clicked on");
                return;
            }

            try
            {
                AcsConnectionFacade acsConnFacade = AcsConnectionFacade.getInstanceAcs();
                AcsUnitUCTO unit = new AcsUnitUCTO(getUnit());
                AcsConnectionUCTO conn = (AcsConnectionUCTO) acsConnFacade
                        .getConnection(Integer.parseInt(port), unit);
                ProfileUCTO profile = conn.getProfile();
                String protocol = profile.getProtocol();

                if (protocol.toUpperCase().equals("IPDU"))
                {
                    setCardId("portGeneralIPDU");
                    fd = cd.getCardForm();
                }
                else
                {
                    setCardId("portGeneral");
                    fd = cd.getCardForm();

                    // Only the non-IPDU card carries a protocol field, so an IPDU port keeps its
                    // stored protocol.
                    profile.setProtocol(fd.getPropertyValue("protocol"));
                }

                conn.setAlias(fd.getPropertyValue("nameInAppliance"));
                profile.setAuthType(fd.getPropertyValue("authtype"));
                profile.setBreakSequence(fd.getPropertyValue("breakseq"));

                if (propertyset.contains("termType"))
                {
                    profile.setTermType(fd.getPropertyValue("termType"));
                }

                if (propertyset.contains("ems"))
                {
                    // The single ems checkbox drives two profile fields: "true" sets both ems and
                    // the XML monitor to "1"; anything else sets both to "0".
                    if ("true".equals(fd.getPropertyValue("ems")))
                    {
                        profile.setEms("1");
                        profile.setXmlMonitor("1");
                    }
                    else
                    {
                        profile.setEms("0");
                        profile.setXmlMonitor("0");
                    }
                }

                if (propertyset.contains("lineFeedSupress"))
                {
                    profile.setLinefeedOption(fd.getPropertyValue("lineFeedSupress"));
                }

                UnitUCTO unitUCTO = getUnit();
                AcsFacade acsFacade = AcsFacade.getInstanceAcs();

                // The poll rate is taken from the form only for IPDU ports on units at version
                // "3.3.0-8" or later, matching when populateGeneral shows the field. In all other
                // cases it is stored as an empty string.
                if (protocol.toUpperCase().equals("IPDU")
                        && acsFacade.isMinimumVersionRequired(unitUCTO, "3.3.0-8"))
                {
                    String pollrate = fd.getPropertyValue("pollrate");
                    profile.setPollrate(pollrate);
                }
                else
                {
                    profile.setPollrate("");
                }

                if (propertyset.contains("timeout"))
                {
                    // A value that cannot be parsed is logged as a warning, the old session
                    // timeout stays in the profile, and the save goes on. E.g. " 30 " is trimmed
                    // and stored as 30, while "abc" leaves the previous timeout.
                    try
                    {
                        profile.setSessionTimeout(Long.parseLong(fd.getPropertyValue(
                                "timeout").trim()));
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.WARNING, "Parse exception e", e);
                    }
                }

                acsConnFacade.saveConnection(unit, conn);
                // After saving, the port's entry in the target entity map is refreshed. An enabled
                // port records its profile protocol, which may have just changed from the form; a
                // disabled port records null.
                protocol = conn.getPortEnabled() ? profile.getProtocol() : null;
                AcsNmmToolImpl.replacePortsMapEntry(cd.getTargetEntityMap(), conn
                        .getId(), protocol);
                logger.info("save network here....");
            }
            catch (ApplicationException ex)
            {
                logger.log(Level.SEVERE, "Unable to save executeSaveOnPortGeneral to pslave.conf", ex);
                addErrorMesssage("form.port.general.port.error.unable.to.save", ex);
            }
        }
    }

    /**
     * Fills the communication card. The choice lists are set before the port check, so the card
     * has its drop-downs even when the port is missing. Numeric profile values are turned into
     * strings with + "" so they match the string keys of the choice lists, e.g. baud 9600 becomes
     * "9600".
     */
    public void populateCommunication()
    {
        logger.info("communication populate card()...");
        setCardId("portCommunication");
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        Map values = Collections.EMPTY_MAP;

        // Fixed baud choices, where each value serves as both key and label through setOptions.
        setOptions(fd.getPropertyOptionsMap("baud"), new String[] { "50", "75",
                "110", "134", "150", "200", "300", "600", "1200", "1800", "2400",
                "4800", "9600", "14400", "19200", "28800", "38400", "57600",
                "76800", "115200", "230400", "460800", "921600" });


        Map flowOptions = getOptionValues("form.port.communication.flow.option");
        fd.getPropertyOptionsMap("flow").putAll(flowOptions);


        Map parityOptions = getOptionValues("form.port.communication.parity.option");
        fd.getPropertyOptionsMap("parity").putAll(parityOptions);

        setOptions(fd.getPropertyOptionsMap("stopbits"), new String[] { "1", "2" });

        Map DcdOptions = getOptionValues("form.port.communication.dcd.option");
        fd.getPropertyOptionsMap("dcd").putAll(DcdOptions);

        setOptions(fd.getPropertyOptionsMap("datasize"), new String[] { "8", "7",
                "6", "5", "4" });

        Map entityMap = cd.getControllerEntityMap();

        String port = getPort();

        if (port == null)
        {
            cd.addError(null, "Unable to get port clicked on");
            return;
        }

        try
        {
            AcsConnectionFacade acsConnFacade = AcsConnectionFacade.getInstanceAcs();
            AcsConnectionUCTO conn = (AcsConnectionUCTO) acsConnFacade
                    .getConnection(Integer.parseInt(port), new AcsUnitUCTO(getUnit()));

            String dsviewName = acsConnFacade
                    .findDSViewNameByPort(port, cd.getControllerEntityMap());
            ProfileUCTO profile = conn.getProfile();

            fd.setPropertyValue("baud", profile.getBaudSpeed() + "");
            fd.setPropertyValue("datasize", profile.getDatasize() + "");
            fd.setPropertyValue("flow", profile.getFlow());
            fd.setPropertyValue("parity", profile.getParity());
            fd.setPropertyValue("stopbits", profile.getStopbits() + "");

            // The DCD flag is shown as "on" only when the profile value is 1; any other number
            // shows "off".
            String dcd = "off";
            if (profile.getDcd() == 1)
            {
                dcd = "on";
            }
            fd.setPropertyValue("dcd", dcd);

        }
        catch (ApplicationException ex)
        {
            logger.log(Level.SEVERE, "Unable to get populateCommunication from pslave.conf", ex);
            addErrorMesssage("form.port.general.port.error.unable.to.populate", ex);
        }
    }

    /**
     * Saves the communication card. It validates, reloads the connection, overwrites the
     * serial-line settings from the form and saves. This is the reverse of populateCommunication:
     * baud, data size and stop bits are parsed back to ints, e.g. "115200" becomes 115200.
     */
    public void saveOnPortCommunication()
    {
        ControllerData cd = getControllerData();
        cd.performDefaultCardValidation();
        logger.info("communication save()...");
        if (cd.getErrorCount() == 0)
        {
            FormData fd = cd.getCardForm();
            Map entityMap = cd.getControllerEntityMap();

            String port = getPort();

            if (port == null)
            {
                cd.addError(null, "Unable to get port clicked on");
                return;
            }

            try
            {
                AcsConnectionFacade acsConnFacade = AcsConnectionFacade.getInstanceAcs();
                AcsUnitUCTO unit = new AcsUnitUCTO(getUnit());
                AcsConnectionUCTO conn = (AcsConnectionUCTO) acsConnFacade
                        .getConnection(Integer.parseInt(port), unit);

                ProfileUCTO profile = conn.getProfile();
                profile.setBaudSpeed(Integer.parseInt(fd.getPropertyValue("baud")));
                profile.setDatasize(Integer
                        .parseInt(fd.getPropertyValue("datasize")));
                profile.setFlow(fd.getPropertyValue("flow"));
                profile.setParity(fd.getPropertyValue("parity"));
                profile.setStopbits(Integer.parseInt(fd
                        .getPropertyValue("stopbits")));

                // Reverse of the populate mapping: "on" stores 1, and any other value, including
                // null, stores 0.
                int dcd = 0;
                if ("on".equals(fd.getPropertyValue("dcd")))
                {
                    dcd = 1;
                }
                profile.setDcd(dcd);

                acsConnFacade.saveConnection(unit, conn);

                logger.info("save communication here....");
            }
            catch (ApplicationException ex)
            {
                logger.log(Level.SEVERE, "Unable to save executeSaveOnPortCommunication from pslave.conf", ex);
                addErrorMesssage("form.port.general.port.error.unable.to.save", ex);
            }
        }
    }

    /**
     * Fills alertString1 to alertString10 from list positions 0 to 9. Entries after the tenth are
     * not shown. A shorter list leaves the remaining fields unset, e.g. 3 alerts fill fields 1 to
     * 3 only.
     */
    public void populateAlert()
    {
        logger.info("alert populate card()...");
        setCardId("portAlerts");

        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        Map values = Collections.EMPTY_MAP;
        Map entityMap = cd.getControllerEntityMap();

        String port = getPort();

        if (port == null)
        {
            cd.addError(null, "Unable to get port clicked on");
            return;
        }

        try
        {
            AcsConnectionFacade acsConnFacade = AcsConnectionFacade.getInstanceAcs();
            AlertTO alertTo = acsConnFacade.getAlertTO(Integer.parseInt(port),
                    new AcsUnitUCTO(getUnit()));

            List alerts = alertTo.getAlertList();

            for (int i = 1; i <= 10 && i <= alerts.size(); i++)
            {
                String alert = (String) alerts.get(i - 1);
                fd.setPropertyValue("alertString" + i, alert);
            }

            // Shown as the string "true" or "false", the same form saveOnPortAlerts compares
            // against.
            fd.setPropertyValue("enablePortAlert", String.valueOf(alertTo
                    .isDsviewAlarmEnable()));

        }
        catch (ApplicationException ex)
        {
            logger.log(Level.SEVERE, "Unable to get populateAlert from pslave.conf", ex);
            addErrorMesssage("form.port.general.port.error.unable.to.populate", ex);
        }

    }

    /**
     * Saves the alert card. Both the default card validation and AlertsForm validation run before
     * the error check. A new AlertTO is built from the form alone rather than read from the
     * appliance, and updateAlerts stores it for the port.
     */
    public void saveOnPortAlerts()
    {
        boolean isEnabled = false;
        ControllerData cd = getControllerData();
        cd.performDefaultCardValidation();
        logger.info("port alert controller save()...");
        FormData fd = cd.getCardForm();


        // The enabled state is read before validation runs, and the same "true" test is repeated
        // below as portAlertStatus.
        if ("true".equals(fd.getPropertyValue("enablePortAlert")))
        {
            isEnabled = true;
        }

        AlertsForm form = new AlertsForm(cd);
        form.validate();
        if (cd.getErrorCount() == 0)
        {
            Map entityMap = cd.getControllerEntityMap();

            String port = getPort();

            if (port == null)
            {
                cd.addError(null, "Unable to get port clicked on");
                return;
            }

            try
            {
                AcsConnectionFacade acsConnFacade = AcsConnectionFacade.getInstanceAcs();
                AlertTO alertTo = new AlertTO();
                String portsAlertEnable = fd.getPropertyValue("enablePortAlert");
                boolean portAlertStatus = portsAlertEnable != null
                        && portsAlertEnable.equals("true");
                alertTo.setDsviewAlarmEnable(portAlertStatus);
                List alerts = new ArrayList();

                // When alerts are enabled, all ten fields are sent in order, including empty or
                // unset ones, so positions stay aligned with alertString1 to 10. When disabled, an
                // empty list is sent with the flag false.
                if (portAlertStatus || isEnabled)
                {
                    for (int i = 1; i <= 10; i++)
                    {
                        String alert = fd.getPropertyValue("alertString" + i);
                        alerts.add(i - 1, alert);
                    }
                }

                alertTo.setAlertList(alerts);
                acsConnFacade.updateAlerts(new AcsUnitUCTO(getUnit()), Integer
                        .parseInt(port), alertTo);

                logger.info("save network here....");
            }
            catch (ApplicationException ex)
            {
                logger.log(Level.SEVERE, "Unable to save executeSaveOnPortAlerts to pslave.conf",ex);
                addErrorMesssage("form.port.general.port.error.unable.to.save", ex);
            }
        }
    }

    /**
     * Saves the multi-user card. The populate flag is set to true at the start and reset to false
     * on a validation failure or facade error. This makes the next populateMultiUser refill only
     * the choice lists and keep what the user typed, instead of reloading stored values.
     */
    public void saveOnPortMultiUser()
    {
        ControllerData cd = getControllerData();
        cd.performDefaultCardValidation();
        logger.info("communication save()...");
        if (cd.getErrorCount() == 0)
        {
            FormData fd = cd.getCardForm();
            try
            {
                populate = true;
                // The port string is boxed into an Integer and unboxed to an int, so it must be
                // numeric.
                int port = new Integer(getPort());
                AcsUnitUCTO unit = new AcsUnitUCTO(getUnit());
                AcsConnectionFacade acsConnFacade = AcsConnectionFacade.getInstanceAcs();
                AcsConnectionUCTO conn = (AcsConnectionUCTO) acsConnFacade
                        .getConnection(port, unit);
                ProfileUCTO profile = conn.getProfile();
                // With multi-session enabled, MultiUserForm validation must pass before any
                // profile field is changed. A failure returns early without saving.
                if (fd.getPropertyValue("enableMultiSession").equals("true"))
                {

                    MultiUserForm mForm = new MultiUserForm(
                            cd);
                    mForm.validate();
                    if (cd.getErrorCount() != 0)
                    {
                        populate = false;
                        return;
                    }
                    profile.setMultipleSessions(fd.getPropertyValue("multiSession"));
                    profile.setAdminUsers(fd.getPropertyValue("privilegedUsers"));
                    profile.setEscapeChar(fd.getPropertyValue("menuHotKey"));
                    // The checkbox value "true" is stored as "on", and anything else as "off", the
                    // form populateMultiUser reads back.
                    if (fd.getPropertyValue("notifyUsers").equals("true"))
                    {
                        profile.setMultiuserNotif("on");
                    }
                    else
                    {
                        profile.setMultiuserNotif("off");
                    }
                    profile.setSniffMode(fd.getPropertyValue("sniffMode"));
                }
                else
                {
                    // With multi-session off, the multi-user fields are cleared to null. Sniff
                    // mode is kept unless it is "no", which is stored as null, matching the
                    // null-to-"no" default in populateMultiUser.
                    profile.setMultipleSessions(null);
                    profile.setAdminUsers(null);
                    profile.setEscapeChar(null);
                    profile.setMultiuserNotif(null);
                    if (fd.getPropertyValue("sniffMode").equals("no"))
                    {
                        profile.setSniffMode(null);
                    }
                    else
                    {
                        profile.setSniffMode(fd.getPropertyValue("sniffMode"));
                    }
                }
                acsConnFacade.saveConnection(unit, conn);
                logger.info("save communication here....");
            }
            catch (ApplicationException ex)
            {
                populate = false;
                logger.log(Level.SEVERE, "Unable to save executeSaveOnPortMultiUser to pslave.conf", ex);
                addErrorMesssage("form.port.general.port.error.unable.to.save", ex);
            }
        }
    }

    /**
     * Fills the multi-user card. The choice lists are always loaded first. When a prior save
     * failed (populate false), the method stops after that and re-arms the flag, so the user's
     * rejected entries stay on the form for this one refresh. Only the socket_server, socket_ssh,
     * socket_server_ssh and raw_data protocols get the card; any other protocol switches to the
     * error card.
     */
    public void populateMultiUser()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        Map sniffModeOptions = getOptionsTable("sniffModeOptions");
        Map multiSessionOptions = getOptionsTable("multiSessionOptions");

        fd.getPropertyOptionsMap("multiSession").putAll(multiSessionOptions);
        fd.getPropertyOptionsMap("sniffMode").putAll(sniffModeOptions);

        if (populate != true)
        {
            populate = true;
            return;
        }

        setCardId("portMultiUser");
        int port = new Integer(getPort());
        try
        {
            AcsConnectionFacade acsConnFacade = AcsConnectionFacade.getInstanceAcs();
            AcsUnitUCTO unit = new AcsUnitUCTO(getUnit());
            AcsConnectionUCTO conn = (AcsConnectionUCTO) acsConnFacade
                    .getConnection(port, unit);
            ProfileUCTO profile = conn.getProfile();

            if (!((profile.getProtocol().equals("socket_server"))
                    || (profile.getProtocol().equals("socket_ssh"))
                    || (profile.getProtocol().equals("socket_server_ssh")) || profile
                    .getProtocol().equals("raw_data")))
            {
                // The card id is changed and findPopulateController is called with it, so the
                // "multiUserError" branch runs populateError in place of this card.
                cd.setCardId("multiUserError");
                findPopulateController(cd.getCardId());
                return;
            }

            // The enable checkbox is set only when multiple sessions are stored. Otherwise the
            // form keeps whatever value it already has.
            if (profile.getMultipleSessions() != null)
            {
                fd.setPropertyValue("enableMultiSession", "true");
                fd.setPropertyValue("multiSession", profile.getMultipleSessions());

            }

            if (profile.getSniffMode() == null)
            {
                fd.setPropertyValue("sniffMode", "no");
            }
            else
            {
                fd.setPropertyValue("sniffMode", profile.getSniffMode());
            }
            if (profile.getAdminUser() != null)
            {
                fd
                        .setPropertyValue("privilegedUsers", profile
                                .getAdminUser());
            }

            // A profile with no escape character shows "^Z" as the default menu hot key.
            if (profile.getEscapeChar() != null)
            {
                fd.setPropertyValue("menuHotKey", profile.getEscapeChar());
            }
            else
            {
                fd.setPropertyValue("menuHotKey", "^Z");
            }

            // A null notification setting shows "false" and "on" shows "true". Any other stored
            // value leaves the field as it is.
            if (profile.getMultiuserNotif() == null)
            {
                fd.setPropertyValue("notifyUsers", "false");
            }
            else if (profile.getMultiuserNotif().equals("on"))
            {
                fd.setPropertyValue("notifyUsers", "true");
            }
        }
        catch (ApplicationException ex)
        {
            logger.log(Level.SEVERE, "Unable to get populateMultiUser from pslave.conf",ex);
            addErrorMesssage("form.port.general.port.error.unable.to.populate", ex);
        }
    }

    public void populateError()
    {
        ControllerData cd = getControllerData();
    }

    /**
     * Runs the populate routine for the five port-level deck ids and returns true. It returns
     * false for any other id, which tells populateCardImpl to build the ports table instead.
     */
    public boolean findPopulateController(String deckId)
    {
        if ("portGeneral".equals(deckId))
        {
            populateGeneral();
        }
        else if ("portCommunication".equals(deckId))
        {
            populateCommunication();
        }
        else if ("portAlerts".equals(deckId))
        {
            populateAlert();
        }
        else if ("portMultiUser".equals(deckId))
        {
            populateMultiUser();
        }
        else if ("multiUserError".equals(deckId))
        {
            populateError();
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * The selected port is the first entry of the target resource list. The list must have at
     * least one entry, and callers treat a null entry as "no port selected".
     */
    public String getPort()
    {
        ControllerData cd = getControllerData();
        List targetResourceList = cd.getTargetResourceList();
        String port = (String) targetResourceList.get(0);
        return port;
    }

    public void executeEnablePorts()
    {
        savePortsStatusImp(true);
    }

    public void executeDisablePorts()
    {
        savePortsStatusImp(false);
    }

    /**
     * Builds one bare connection per selected port, carrying only the port number and the new
     * status, and sends them together. The map returned by the facade replaces the ports map in
     * the controller entity map. When no port is selected, nothing is sent. Any Throwable,
     * including a non-numeric port key, becomes a form error.
     */
    private void savePortsStatusImp(boolean status)
    {
        ControllerData cd = getControllerData();
        try
        {
            if (logger.isLoggable(Level.INFO))
            {
                logger.entering(this.getClass().getName(),
                        "savePortsStatusImp() called with status = " + status);
            }

            FormData fd = cd.getCardForm();
            List selectedConnections = new ArrayList();
            Collection selectedPorts = fd.getPropertyValues("serialportstable");
            Iterator iter = selectedPorts.iterator();

            while (iter.hasNext())
            {
                String portNumber = (String) iter.next();
                AcsConnectionUCTO conn = new AcsConnectionUCTO();
                conn.setPortEnabled(status);
                conn.setAEndPort(Integer.parseInt(portNumber));
                selectedConnections.add(conn);
            }

            if (selectedPorts.size() > 0)
            {
                AcsUnitUCTO unit = new AcsUnitUCTO(getUnit());
                AcsConnectionFacade connFacade = AcsConnectionFacade.getInstanceAcs();
                Map ports = connFacade.savePortsStatus(selectedConnections, unit);

                AcsNmmToolImpl.setPortsMap(cd.getControllerEntityMap(), ports);
            }
        }
        catch (Throwable th)
        {
            logger.log(Level.SEVERE,"unable to save port status",th);
            addErrorMesssage("form.port.general.port.error.unable.to.save", th);
        }

    }

    /**
     * Offers the deck to findPopulateController first. If no port card claims it, builds the
     * serial ports table: one 7-column row per connection (port label, alias, name from the name
     * map, enabled state, type, baud, data bits), keyed by port number.
     */
    @Override
    public void populateCardImpl()
    {

        logger.info("ports populate card()...");
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        Map values = Collections.EMPTY_MAP;
        String deckId = cd.getDeckId();
        if (findPopulateController(deckId))
        {
            return;
        }

        try
        {
            setCardId("portsSerial");

            AcsConnectionFacade connFacade = AcsConnectionFacade.getInstanceAcs();
            List conns = connFacade.getConnections(new AcsUnitUCTO(getUnit()));
            Map portsToNames = connFacade.getSerialPortToDSViewNameMap(cd
                    .getControllerEntityMap());

            // find table helper object
            table = TableHelper.getTableHelperObject("serialportstable", 7, cd);
            // A table that already holds rows is flushed so a refresh does not add each port a
            // second time.
            if (table.isPopulated())
            {
                table.flush();
            }

            ArrayList row = null;

            Iterator p = conns.iterator();
            String portEnableText = loadKeyFromNNMProperty("form.portsSerial.list.port.status.enabled.label");
            String portDisableText = loadKeyFromNNMProperty("form.portsSerial.list.port.status.disabled.label");
            String stdLabelText = loadKeyFromNNMProperty("form.port.general.standard");
            String powerTypeText = loadKeyFromNNMProperty("form.port.general.type.power");

            // columns: port, name in appliance, DSView name, state, type, baud, data bits
            while (p.hasNext())
            {
                row = new ArrayList();
                AcsConnectionUCTO conn = (AcsConnectionUCTO) p.next();

                int port = conn.getAEndPort();
                String alias = conn.getAlias();

                ProfileUCTO profile = conn.getProfile();
                String baud = profile.getBaudSpeed() + "";
                String dataBits = profile.getDatasize() + "";
                String flowCtrl = profile.getFlow();
                String parity = profile.getParity();
                String stopBits = profile.getStopbits() + "";
                String dcs = profile.getDcd() + "";
                String protocol = profile.getProtocol();
                String breakSequence = profile.getBreakSequence();

                // The name map is keyed by the port number as a string. A port missing from it
                // shows an empty name.
                String dsviewName = (String) portsToNames.get(Integer.toString(port));
                if (null == dsviewName)
                {
                    dsviewName = "";
                }
                String type = prepareTypeToDisplay(port, protocol);

                row = new ArrayList();
                row.add(loadKeyFromNNMProperty("form.port.general.portlabel") + " " + port);
                row.add(alias);
                row.add(dsviewName);

                row.add(conn.getPortEnabled() ? portEnableText : portDisableText);
                row.add(type);
                row.add(baud);
                row.add(dataBits);

                // The key is the port number as a string, the same key executePushPullName later
                // receives from the selected rows.
                table.addRow(port + "", row);
            }

            // initForm is called before drawTable, once every row has been added.
            table.initForm(cd);
            table.drawTable();
        }
        catch (ApplicationException ex)
        {
            logger.log(Level.SEVERE, "unable to get port information from pslave.conf",ex);
            addErrorMesssage("form.port.general.port.error.unable.to.populate", ex);
        }

    }

    /**
     * The type column is the standard label plus an optional protocol suffix, e.g. a protocol
     * starting with "login" gives "<standard> / Login", and "socket_server" gives the standard
     * label alone.
     */
    private String prepareTypeToDisplay(int port, String protocol)
    {
        String standard = loadKeyFromNNMProperty("form.port.general.standard");
        String newType = standard + prepareProtocolToDisplay(protocol);

        return newType;
    }

    /**
     * Prefix tests ignore case. PPP, LOGIN, IPDU and PM cannot overlap, so at most one suffix
     * applies. An unmatched protocol gives "". The protocol must not be null.
     */
    private String prepareProtocolToDisplay(String protocol)
    {
        String result = "";

        final String protocolSeparator = " / ";

        if (protocol.toUpperCase().startsWith("PPP"))
        {
            result = protocolSeparator + "PPP";
        }
        if (protocol.toUpperCase().startsWith("LOGIN"))
        {
            result = protocolSeparator + "Login";
        }
        if (protocol.toUpperCase().startsWith("IPDU")
                || protocol.toUpperCase().startsWith("PM"))
        {
            result = protocolSeparator + "IPDU";
        }
        return result;
    }

    /**
     * Keys are the values stored in the profile, and the labels come from properties. Any name
     * other than the two handled returns an empty map.
     */
    private Map getOptionsTable(String name)
    {
        Map table = new HashMap();
        if (name.equals("multiSessionOptions"))
        {
            table.put("yes", loadKeyFromNNMProperty("form.port.multiUser.multiSession.option1"));
            table.put("RW_session", loadKeyFromNNMProperty("form.port.multiUser.multiSession.option2"));
            table.put("sniff_session", loadKeyFromNNMProperty("form.port.multiUser.multiSession.option3"));
            table.put("no", loadKeyFromNNMProperty("form.port.multiUser.multiSession.option4"));
        }
        else
        {
            if (name.equals("sniffModeOptions"))
            {
                table.put("out", loadKeyFromNNMProperty("form.port.multiUser.sniffMode.option1"));
                table.put("in", loadKeyFromNNMProperty("form.port.multiUser.sniffMode.option2"));
                table.put("i/o", loadKeyFromNNMProperty("form.port.multiUser.sniffMode.option3"));
                table.put("no", loadKeyFromNNMProperty("form.port.multiUser.sniffMode.option4"));
            }
        }
        return table;
    }

}
