/*
 * Builds the power-device card for a console unit and resets hardware overcurrent protection on
 * rows the user selects. populateCardImpl reads the unit's entity map and fetches a map from port
 * identifiers to DSView names. On units at or above firmware 3.3.0 it switches the card id and
 * hands off to populateCardImplNg, which reads a PDU summary through IpduCommandHelper. Older
 * units go through IPDU auto-discovery instead, which fills a six-column table with one row per
 * cascaded unit. executeHwocpReset reads the selected keys of the Ng table, whose first
 * comma-separated field is the PDU name, and sends one reset per row through a single helper that
 * is closed in finally.
 */
package com.valtarex.alterpath.nmm.pm.controllers;

import com.valtarex.alterpath.common.business.AbstractConnectionFacade;
import com.valtarex.alterpath.common.business.ConnectionFacadeFactory;
import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.acs.business.AcsFacade;
import com.valtarex.alterpath.nmm.common.DeviceComm;
import com.valtarex.alterpath.nmm.common.TableHelper;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
import com.valtarex.alterpath.nmm.pm.resource.IpduCommandHelper;
import com.valtarex.alterpath.nmm.pm.to.PmdConfigurationFileTO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduCascadeTO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** This class implements a specialized controller. */
public class PortsPowerController extends BaseController {

    private static Logger logger = Logger.getLogger(Utils.getClassName());
    /**
     * Assigned only by the legacy path of populateCardImpl; populateCardImplNg declares its own
     * local table with the same name.
     */
    private TableHelper table;
    
    // ----------------------------------------------------------------------
    // CONTROLLER
    // ----------------------------------------------------------------------
    public void executeHwocpReset() {
        ControllerData cd = getControllerData();
        
        Map unitMap = cd.getControllerEntityMap();
        String ipAddress = (String) cd
                .getControllerEntityMap().get("AvctAddress");

        String action = cd.getControlId();
        // With no control id there is no action to run.
        if (null == action) {
            return;
        }

        // Only the "HwocpReset" control does anything; any other id falls through to the final
        // return without opening a connection.
        if ("HwocpReset".equals(action)) {
            List<String> selectedIpdusList = cd.getCardForm()
                    .getPropertyValues("portsPowerTableNg");
            // An empty selection returns before a device connection is opened.
            if (selectedIpdusList == null || selectedIpdusList.isEmpty()) {
                return;
            }

            IpduCommandHelper isch = null;

            try {
                isch = new IpduCommandHelper(ipAddress, unitMap);

                for (String rowId : selectedIpdusList) {
                    if (null != rowId) {
                        // Row keys come from populateCardImplNg as
                        // "name,port,ipdun,status,vendor", so fields[0] is the PDU name that is
                        // passed to the reset.
                        String[] fields = Utils.stringParseByAnyChar(rowId, ',');

                        // If one reset throws, the remaining selected rows are skipped and the
                        // catch below reports a single failure.
                        isch.resetHwOCP(fields[0]);
                    }
                }
            } catch (ApplicationException e) {
                this.addErrorMesssage("controller.power.hwocp.resetFail");
            } finally {
                // isch stays null when the constructor itself threw, so close is called only on a
                // helper that was actually created.
                if (isch != null) {
                    isch.close();
                }
            }
        }

        return;
    }

    // ----------------------------------------------------------------------
    // SPECIALISED METHODS
    // ----------------------------------------------------------------------
    @Override
    public void populateCardImpl() {
        
        NmmAddonContext nmmCtx = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext();
        Map sessionMap = nmmCtx.getSessionMap();
        ControllerData cd = getControllerData();
        // This is the legacy card id; units that pass the version check below replace it with
        // "portsPowerNg".
        setCardId("portsPower");
        Map unitMap = cd.getControllerEntityMap();
        logger.finest("PortsPowerController.populateCard");

        String ipAddress = (String) 
        cd.getControllerEntityMap().get("AvctAddress");
        // The result is passed into DeviceComm; it is the first matching substring of AvctType, or
        // null when nothing matches.
        String unitType = this.getUnitType(unitMap);

        DeviceComm deviceComm = new DeviceComm(ipAddress, unitType, cd.getControllerEntityMap());

        String dsviewName = null;
        String dsviewNameKey = null;
        int outlets;
        String current;
        
        try {

            AbstractConnectionFacade connFacade = 
                ConnectionFacadeFactory.getInstanceConnection(unitMap.get("AvctType").toString());

            // Keys in this map are strings such as "ttyS3", "ttyA2" or
            // "pmsInDaisyChain__SerialPort3__PM2"; both selectDSViewName overloads and
            // retrievePowerDeviceDSViewName look names up here.
            Map identifiersToNames = connFacade.getIdentifierToDSViewNameMap(cd.getControllerEntityMap());

            UnitUCTO unitUCTO = getUnit();
            AcsFacade acsFacade = AcsFacade.getInstanceAcs();
            // The return keeps newer units from also running auto-discovery; the Ng path fetches
            // its own name map and handles its own errors.
            if(acsFacade.isMinimumVersionRequired(unitUCTO, "3.3.0")){
                this.setCardId("portsPowerNg");
                populateCardImplNg();
                return;
            }
            IpduFacade ipduFacade = IpduFactory.createIpdu();
            Collection ipduCollection = ipduFacade.autoDiscoverIPDUs(deviceComm);

            // The configuration map is read from deviceComm only after autoDiscoverIPDUs has run
            // on it, and its PMD configuration object is stored in the session under the same key.
            Map ipduConfigurationFileMap = (HashMap)deviceComm.getIpduConfigurationFileMap();
            PmdConfigurationFileTO pmdConfigurationFileTO = (PmdConfigurationFileTO)ipduConfigurationFileMap.get("PmdConfigurationFileTO");
            sessionMap.put("PmdConfigurationFileTO",pmdConfigurationFileTO);

            // The six columns match the six-element arrays passed to addRow below; flush clears
            // rows left over from an earlier population of the same table.
            table = TableHelper.getTableHelperObject("portsPowerTable", 6, cd);
            if (table.isPopulated()) {
                table.flush();
            }
            
            outlets = 0;
            current = "";
            
            Iterator iter = ipduCollection.iterator();
            while (iter.hasNext()) {
                IpduTO ipduTO = (IpduTO) iter.next();
                // IPDUs whose base port is disabled get no rows and are not stored in the session.
                if (!ipduTO.isBasePortEnable()){
                    continue;
                }
                // Each IPDU is stored in the session under its name, so two IPDUs with the same
                // name leave only the later one.
                sessionMap.put(ipduTO.getName() , ipduTO);

                // outlets is a running outlet offset within one chain; for example, with 8-outlet
                // and 16-outlet units cascaded, the first row gets offset 0 and the second gets
                // offset 8.
                outlets = 0;
                Iterator iter1 = ipduTO.getIpduCascadeList().iterator();
                while (iter1.hasNext()) {
                    IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) iter1.next();

                    dsviewNameKey = selectDSViewName(identifiersToNames, ipduCascadeTO, ipduTO);
                    // A "__PM" placeholder key is kept in the row key but is shown as an empty
                    // name.
                    dsviewName = this.getPMPortNameInDSView(dsviewNameKey) ;

                    current = setCurrent(ipduCascadeTO);

                    // Every cascaded unit found by discovery is shown with the online status text.
                    String ipduOnline = loadKeyFromNNMProperty("form.ports.power.status.online");

                    // The row key is "port,name,nameKey,offset,ipduNumber,outlets"; in the example
                    // above the second unit, with cascade number 2, gets the key
                    // "3,name,nameKey,8,2,16" on port 3.
                    table.addRow(ipduTO.getPort()+","+
                                 ipduTO.getName()+","+
                                 dsviewNameKey+","+
                                 outlets+","+
                                 ipduCascadeTO.getIpduNumber()+","+
                                 ipduCascadeTO.getOutlets()
                                 ,
                                 new String[] { ipduTO.getName(),
                                                dsviewName,
                                                ipduOnline,
                                                ipduCascadeTO.getIpduType(),
                                                ipduCascadeTO.getSoftwareVer(),
                                                current});

                    outlets += ipduCascadeTO.getOutlets();
                }
                
                // An IPDU with no cascaded units gets a single offline row keyed only by its port,
                // with blank type, version and current columns.
                if(ipduTO.getIpduCascadeList().size() ==0) {
                    String ipduOffline = loadKeyFromNNMProperty("form.ports.power.status.offline");
                    dsviewName = retrievePowerDeviceDSViewName(identifiersToNames, ipduTO);
                    if(dsviewName==null){
                        continue;
                    }
                    table.addRow(
                            ipduTO.getPort()+"",
                            new String[] { ipduTO.getName(), dsviewName, ipduOffline,"", "", ""});
                    
                }
            }

            // initForm and drawTable run once, after all rows have been added.
            table.initForm(cd);
            table.drawTable();

        } catch (ApplicationException e) {
            // Any ApplicationException in the try block ends population without drawing the table,
            // and the failure is both logged and shown to the user.
            logger.log(Level.SEVERE, "Unable to do IPDU auto discovery for unit ip=" + ipAddress, e);
            addErrorMesssage("form.ports.power.error.unable.to.autodiscoverIPDU", e);
        }
    }

    /**
     *  Populates the card for units that meet the minimum firmware version 3.3.0.
     */
    public void populateCardImplNg() {

        ControllerData cd = getControllerData();
        Map unitMap = cd.getControllerEntityMap();

        AbstractConnectionFacade connFacade =
            ConnectionFacadeFactory.getInstanceConnection(unitMap.get("AvctType").toString());

        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");
        IpduCommandHelper isch = null;
        try {
            Map identifiersToNames = connFacade.getIdentifierToDSViewNameMap(cd.getControllerEntityMap());

            // The helper is closed and set to null as soon as the summary is read, so the
            // connection is not held while the table is built and finally does not close it a
            // second time.
            isch = new IpduCommandHelper(ipAddress, unitMap);
            List<Map<String, String>> pduSummary = isch.getPdusInfo();
            isch.close();
            isch = null;

            // Nine columns match the nine-element arrays below.
            TableHelper table = TableHelper.getTableHelperObject("portsPowerTableNg", 9, cd);

            if (table.isPopulated()) {
                table.flush();
            }

            Iterator iter = pduSummary.listIterator();
            while (iter.hasNext()) {
                Map<String, String> row = (Map<String, String>) iter.next();
                // When the ttyS lookup misses, the "port" value is parsed as an integer, so it
                // must be numeric text.
                String dsviewName = selectDSViewName(identifiersToNames, row.get("port"), row.get("ipdun"));
                dsviewName = this.getPMPortNameInDSView(dsviewName);
                // String.valueOf turns a missing name into the text "null". The key layout
                // "name,port,ipdun,status,vendor" is what executeHwocpReset splits, reading field
                // 0.
                StringBuffer key = new StringBuffer(String.valueOf(row.get("name")));
                key.append(",");
                key.append(row.get("port"));
                key.append(",");
                key.append(row.get("ipdun"));
                key.append(",");
                key.append(row.get("status"));
                key.append(",");
                key.append(row.get("vendor"));

                StringBuffer description = new StringBuffer(60);
                // The description is the vendor followed by a space and the model, with an empty
                // string used for either part when it is missing.
                description.append((row.get("vendor") == null) ? "" : row.get("vendor"));
                String model = row.get("model");
                // Only for vendor "Valtarex" is the model treated as a resource key and translated.
                // Other models are shown as reported.
                if ("Valtarex".equals(row.get("vendor"))) {
                    model = loadKeyFromNNMProperty(model);
                }
                description.append(" ").append((model == null) ? "" : model);

                // The status text is looked up with the "form.ports.power.status" prefix; version,
                // current, PDU number and alarm fall back to "N/A" when missing.
                table.addRow(key.toString(),
                             new String[] {
                                 row.get("name"),
                                 dsviewName,
                                 row.get("port"),
                                 (row.get("ipdun") == null ? "N/A" : row.get("ipdun")),
                                 loadKeyFromNNMProperty(row.get("status"), "form.ports.power.status"),
                                 (description.toString() == null ?"N/A": description.toString()),
                                (row.get("version") == null ? "N/A" : row.get("version"))  ,
                                (row.get("current") == null ?"N/A": row.get("current")),
                                loadKeyFromNNMProperty(row.get("alarm")) == null ?"N/A" :loadKeyFromNNMProperty(row.get("alarm")) 
                                     });
            }

            table.initForm(cd);
            table.drawTable();

        } catch (ApplicationException e) {
            logger.log(Level.SEVERE, "Unable to read the PDU summary for unit ip=" + ipAddress, e);
            addErrorMesssage("form.ports.power.error.unable.to.autodiscoverIPDU", e);
            return;
        } finally {
            // This close runs only when an exception was thrown before the early close above.
            if (isch != null) {
                isch.close();
            }
        }
    }

    private String getPMPortNameInDSView(String dsviewNameKey) {
        String dsviewName;
        // For example, "__PM2" becomes "" while a real name such as "Rack A" is returned
        // unchanged.
        dsviewName = dsviewNameKey.startsWith("__PM") ? "" : dsviewNameKey;
        return dsviewName;
    }

    private String retrievePowerDeviceDSViewName(Map identifiersToNames, IpduTO ipduTO) {
        String dsviewName;
        String id;
        // Port 3 is looked up as "ttyS3"; for a negative port such as -2, the fallback key is
        // "ttyA2". The result is "" when neither key is found.
        dsviewName =  (String)identifiersToNames.get("ttyS"+ ipduTO.getPort());
        
        if (dsviewName == null  && ipduTO.getPort() < 0){
            id = "ttyA"+ (-ipduTO.getPort());
            dsviewName = (String)identifiersToNames.get(id);           
        }

        dsviewName = (dsviewName == null )? "" : dsviewName;
        return dsviewName;
    }

    private String selectDSViewName(Map identifiersToNames, String port, String pduNumber) 
    {
        String dsviewName;
        String id;

        dsviewName =  (String)identifiersToNames.get("ttyS"+ port );

        // Same order as the IpduTO overload: ttyS, then ttyA for negative ports, then the
        // daisy-chain key; port "3" with PDU "2" tries "pmsInDaisyChain__SerialPort3__PM2" last
        // and returns "__PM2" if nothing matches.
        if (dsviewName == null && Integer.parseInt(port)  < 0){
            id = "ttyA"+ (-Integer.parseInt(port));
            dsviewName = (String)identifiersToNames.get(id);
        }

        if(dsviewName == null)
        {
            dsviewName = (String) identifiersToNames.get("pmsInDaisyChain__SerialPort" + port + "__PM" + pduNumber);
        }
        dsviewName = (dsviewName == null )? ("__PM" + pduNumber) : dsviewName;
        return dsviewName;
    }

    private String selectDSViewName(Map identifiersToNames, IpduCascadeTO ipduCascadeTO, IpduTO ipduTO) 
    {
        String dsviewName;
        String id;
        // The result is never null: when no name is found it returns the placeholder "__PM" plus
        // the cascade number, which getPMPortNameInDSView blanks for display.
        dsviewName =  (String)identifiersToNames.get("ttyS"+ ipduTO.getPort());
        
        if (dsviewName == null  && ipduTO.getPort() < 0){
            id = "ttyA"+ (-ipduTO.getPort());
            dsviewName = (String)identifiersToNames.get(id);
            
        }

        if(dsviewName == null)
        {
            dsviewName = (String) identifiersToNames.get("pmsInDaisyChain__SerialPort" + ipduTO.getPort() + "__PM" + ipduCascadeTO.getIpduNumber());
        }
        dsviewName = (dsviewName == null )? ("__PM" + ipduCascadeTO.getIpduNumber()) : dsviewName;
        return dsviewName;
    }

    /**
     * Builds the current display text from the infeed or phase readings.
     */
    private String setCurrent(IpduCascadeTO ipduCascadeTO) {
        String current = null;
        // Single-phase units format one to three infeeds as "4A", "(A=4A, B=3A)" or "(A=..A,
        // B=..A, C=..A)"; any other infeed count returns null. Three-phase units always use the X,
        // Y and Z labels.
        if( ! ipduCascadeTO.has3Phases())
        {
            if(ipduCascadeTO.getInfeeds()==1)
            {
                current = ipduCascadeTO.getCurrent() + "A";
            }else if(ipduCascadeTO.getInfeeds()==2)
            {
                current = "(A=" + ipduCascadeTO.getCurrentA() + "A, " + "B=" + ipduCascadeTO.getCurrentB() + "A)";
            }else if(ipduCascadeTO.getInfeeds()==3)
            {
                current = "(A=" + ipduCascadeTO.getCurrentA() + "A, " + "B=" + ipduCascadeTO.getCurrentB() + "A, " + "C=" + ipduCascadeTO.getCurrentC() + "A)";
            }

        }
        else{
            current = "(X=" + ipduCascadeTO.getCurrentA() + "A, "+ "Y=" + ipduCascadeTO.getCurrentB() + "A, " + "Z=" + ipduCascadeTO.getCurrentC() + "A)";

        }
        return current;
    }
    
    /**
     * Return unit name according to the types: ACS, ACS5000, TS, OnSite, KVMnet
     * @param unitMap HashMap from DS View
     * @return unitType name (see above)
     */
    private String getUnitType(Map unitMap)
    {
        // The checks run in order, and the first substring found in the upper-cased AvctType
        // decides the result; null is returned when none match.
        String unitType = null;
        
        if (unitMap.get("AvctType").toString().toUpperCase().indexOf("ACS".toUpperCase()) >= 0)
            unitType = "ACS";
        else if (unitMap.get("AvctType").toString().toUpperCase().indexOf("TS".toUpperCase()) >= 0)
            unitType = "TS";
        else if (unitMap.get("AvctType").toString().toUpperCase().indexOf("KVMnet".toUpperCase()) >= 0)
            unitType = "KVMnet";
        else if (unitMap.get("AvctType").toString().toUpperCase().indexOf("OnSite".toUpperCase()) >= 0)
            unitType = "OnSite";
        else if (unitMap.get("AvctType").toString().toUpperCase().indexOf("ACS5000".toUpperCase()) >= 0)
            unitType = "ACS5000";
        
        return unitType;
    }

}
