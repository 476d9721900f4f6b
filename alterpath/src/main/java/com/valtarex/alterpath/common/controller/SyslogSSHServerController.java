/*
 * Saves and loads an appliance's remote syslog and SSH tunnel settings, together with its NFS
 * destination, on a single card. executeSave validates the card and, if the server address is
 * usable, fills a DLSCommunicationTO from the form, registers the server as a known host and saves
 * it through the CycUnitFacade singleton. The NFS path is checked and saved after that.
 * populateCardImpl reverses the path, loading the DLS configuration into the unit and copying each
 * value into its form field, but only while the inherited populate flag is set.
 */
package com.valtarex.alterpath.common.controller;

import com.valtarex.alterpath.common.business.CycUnitFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.dls.DLSCommunicationTO;
import com.valtarex.alterpath.common.utils.IPAddressUsable;
import com.valtarex.alterpath.nmm.acs.forms.SyslogSSHServerForm;
import com.valtarex.alterpath.nmm.common.DSViewHelper;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the integreation logic of Syslog configuration information of
 * Appliance which will be called methods from CycUnitFacade.java class.
 * 
 */

public class SyslogSSHServerController extends BaseController
{
    private static Logger logger = LoggerUtil.getLogger();

    /**
     * Validation runs in two stages, the framework's default card checks and then the form's own
     * validate; saving proceeds only if the card has no errors after both.
     */
    @Override
    public void executeSave()
    {
        if (logger.isLoggable(Level.INFO))
        {
            logger.entering(this.getClass().getName(), "executeSave()");
        }

        ControllerData cd = getControllerData();
        cd.performDefaultCardValidation();

        SyslogSSHServerForm syslogSSHServerForm = new SyslogSSHServerForm(cd);
        syslogSSHServerForm.validate();
        // Cleared so that a following populateCardImpl keeps the entered values rather than
        // reloading them.
        populate = false;

        // any error occurs during validation then return to the card.
        if (cd.getErrorCount() == 0)
        {

            FormData fd = cd.getCardForm();
            CycUnitFacade facade = getUnitFacade();

            try
            {
                String localText = loadKeyFromNNMProperty("form.syslog.server.ip.invalid");
                // The address is trimmed before the check and again when stored, so surrounding
                // spaces never reach the appliance.
                IPAddressUsable ipAddressUsable = new IPAddressUsable(fd.getPropertyValue("serverIP").trim(), cd.getControllerEntityMap());
                UnitUCTO unit = super.getUnit();
                if (ipAddressUsable.isUsable())
                {
                    DLSCommunicationTO dlsConfig = new DLSCommunicationTO();
                    dlsConfig.setSyslogServerIP(fd.getPropertyValue("serverIP").trim());
                    // Ports are parsed as int and the timeout, threshold and buffer values as
                    // long, each after trimming.
                    dlsConfig.setRemoteServerSyslogPort(Integer.parseInt(fd.getPropertyValue("syslogServerPort").trim()));
                    dlsConfig.setRemoteServerSSHDport(Integer.parseInt(fd.getPropertyValue("sshServerPort").trim()));
                    dlsConfig.setTunnelTimeout(Long.parseLong(fd.getPropertyValue("sshTimeout").trim()));
                    dlsConfig.setTunnelThreshold(Long.parseLong(fd.getPropertyValue("threshold").trim()));
                    dlsConfig.setMaxBufferSize(Long.parseLong(fd.getPropertyValue("bufferSize").trim()));
                    dlsConfig.setLowBufferfulAlert(Long.parseLong(fd.getPropertyValue("bufferFirstWarning").trim()));
                    dlsConfig.setMedBufferfulAlert(Long.parseLong(fd.getPropertyValue("bufferSecondWarning").trim()));

                    // register the syslog server as a known host for this unit
                    DSViewHelper dsviewHelper = DSViewHelperFactory.getInstance();
                    // The unit's object id comes from the controller entity map under "AvctOid"
                    // and is passed with the unit address and the server IP.
                    Long unitOid = (Long) this.getControllerData().getControllerEntityMap().get("AvctOid");
                    dsviewHelper.addToKnownHosts(unit.getAddress(), unitOid, dlsConfig.getSyslogServerIP());

                    // Save this updated information to the Appliance
                    unit.setDlsCommConfiguration(dlsConfig);
                    // The DLS settings are saved here, before the NFS path is checked, so an
                    // invalid NFS path does not stop them from being stored.
                    facade.saveDLSConfiguration(unit);
                } else
                {
                    cd.addError("serverIP", localText);
                }

                // validate nfsDestination field
                String nfsDestination = fd.getPropertyValue("nfsDestination");
                // an empty nfsDestination is accepted, otherwise verify its format
                if (nfsDestination.length() > 0
                        && !nfsDestination.matches("^[A-Za-z0-9-._]+:/[A-Za-z0-9-._/]+$"))
                {
                    // The pattern needs a host part, a colon, then a path starting with a slash;
                    // e.g. nas1:/exports/logs passes and nas1/exports fails for lack of a colon.
                    cd.addError("nfsDestination", loadKeyFromNNMProperty("form.syslog.server.nfs.path.error"));
                }

                // now save the nfs configuration
                if (cd.getErrorCount() == 0)
                {
                    // Checks the card's whole error count, so an unusable server IP also blocks
                    // the NFS save.
                    facade.saveNFSConfiguration(unit, nfsDestination);
                }

            } catch (ApplicationException exp)
            {
                logger.log(Level.SEVERE, "Unable to save Logpipe information", exp);
                addErrorMesssage("form.snmp.traps.error.unable.to.save", exp);
            }
        }
    }

    /**
     * populates the feilds of syslog deck cards in the nnm.xml for the deck Id
     * 
     */
    @Override
    protected void populateCardImpl()
    {
        if (logger.isLoggable(Level.INFO))
        {
            logger.entering(this.getClass().getName(), "populateCard()");
        }

        // cardId is used to refresh the card after performing the action.
        setCardId("syslog");

        // After a save, no field is reloaded, so the card keeps the submitted values.
        if (!populate)
        {
            logger.info(this.getClass().getName() + " populateCard() method exiting wihtout populate");
            return;
        }

        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        CycUnitFacade facade = getUnitFacade();

        try
        {
            UnitUCTO unit = getUnit();

            // Get the DLS Configuration information for the Appliance
            facade.getDLSConfiguration(unit);
            // getDLSConfiguration fills the unit's DLS object, which is then read back from the
            // unit rather than from a return value.
            DLSCommunicationTO dlsTo = unit.getDlsCommConfiguration();

            // A missing server IP is shown as an empty field; the numeric values below are written
            // as text with String.valueOf.
            if (dlsTo.getSyslogServerIP() == null) dlsTo.setSyslogServerIP("");

            // These key values are used to populate the fields
            fd.setPropertyValue("serverIP", dlsTo.getSyslogServerIP());

            // populate the rest of in card
            fd.setPropertyValue("syslogServerPort", String.valueOf(dlsTo.getRemoteServerSyslogPort()));
            fd.setPropertyValue("sshServerPort", String.valueOf(dlsTo.getRemoteServerSSHDport()));
            fd.setPropertyValue("sshTimeout", String.valueOf(dlsTo.getTunnelTimeout()));
            fd.setPropertyValue("threshold", String.valueOf(dlsTo.getTunnelThreshold()));
            fd.setPropertyValue("bufferSize", String.valueOf(dlsTo.getMaxBufferSize()));
            fd.setPropertyValue("bufferFirstWarning", String.valueOf(dlsTo.getLowBufferfulAlert()));
            fd.setPropertyValue("bufferSecondWarning", String.valueOf(dlsTo.getMedBufferfulAlert()));

            // populate nfs configuration
            fd.setPropertyValue("nfsDestination", facade.getNFSConfiguration(unit));
        } catch (ApplicationException exp)
        {
            logger.log(Level.SEVERE, "Unable to get Logpipe settings from appliance", exp);
            addErrorMesssage("form.snmp.traps.error.unable.to.populate", exp);
        }

    }

    /**
     * This method will be used to return the singleton instance of
     * CycUnitFacade.java
     * 
     * @return CycUnitFacade.
     */
    protected CycUnitFacade getUnitFacade()
    {
        // Protected, so a subclass can supply another facade for both save and load.
        return CycUnitFacade.getInstance();
    }
}
