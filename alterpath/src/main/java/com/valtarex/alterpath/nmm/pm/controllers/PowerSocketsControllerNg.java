/*
 * Drives the outlets card of a power distribution unit (PDU). It fills the outlet table, fills the
 * settings form for one outlet, saves that form, and runs power actions on the checked outlets.
 * The selected PDU comes from the first target resource, a comma-separated row whose fields are
 * read by PMConstants indexes; the selected outlet row, when present, is the second. Each device
 * call goes through an IpduCommandHelper opened on the unit's "AvctAddress", and the helper is
 * closed either right after the reads or in a finally block. The table layout is chosen by the
 * same model and "postoffdelay" test in both the table builder and the outlet selection, so both
 * read rows with the same number of columns. Names of the targets plugged into each outlet come
 * from topology connections.
 */
package com.valtarex.alterpath.nmm.pm.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.utils.TopologyHelper;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.TableHelper;
import com.valtarex.alterpath.nmm.pm.common.PMConstants;
import com.valtarex.alterpath.nmm.pm.resource.IpduCommandHelper;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerSocketsControllerNg extends BaseController
{
    private static Logger logger = Logger.getLogger(Utils.getClassName());
    /**
     * Column counts of "socketsNgTable": 4 is number, name, target, status; 5 adds postondelay
     * before status; 6 adds postondelay and postoffdelay before status.
     */
    private static final int SOCKETS_TABLE_COLUMNS_METERED = 4;
    private static final int SOCKETS_TABLE_COLUMNS = 5;
    private static final int SOCKETS_TABLE_COLUMNS_WITH_POSTOFF = 6;
    
    /**
     * Joins the name column of each checked table row with commas, giving for example "A,B" for
     * two checked rows. Returns null when no checked row is in the table, when the PDU lookup
     * returns nothing, or when the PDU reports "0" outlets. In that last case it also switches the
     * card to "socketsMeteredServerTech".
     */
    private String buildSelectedOutletList(ControllerData cd) throws ApplicationException
    {
        String outletList = null;
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");
        Map unitMap = cd.getControllerEntityMap();

        List targetResourceList = cd.getTargetResourceList();
        String rowId = (String) targetResourceList.get(0);
        String[] pduRow = Utils.stringParseByAnyChar(rowId, ',');
        String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];
        
        IpduCommandHelper isch = null;
        try
        {
            isch = new IpduCommandHelper(ipAddress, unitMap);            
            List<Map<String,String>> pduList = isch.getPduInfo(pduId);  
            List<Map<String,String>> pduSockets = isch.getOutletsInfo(pduId);
            // The helper is closed once both reads are done and then set to null, so the finally
            // block does not close it a second time.
            isch.close();
            isch = null;
            if (pduList.isEmpty())
            {
                addErrorMesssage("controller.settings.populatecard.error");
                return null;
            }
            Map<String,String> pdu = pduList.get(0);
            String nOutlets = pdu.get("outlets");
            if ("0".equals(nOutlets)) {
                getControllerData().setCardId("socketsMeteredServerTech");
                return null;
            }
            // The first outlet row is read only to see whether the device reports "postoffdelay".
            // This needs the outlet list to hold at least one row.
            Map<String,String> row = pduSockets.get(0);
            String pduModel = pdu.get("model");
            int nColumns = SOCKETS_TABLE_COLUMNS;
            // A model such as "PM2008" is six characters long and starts with "PM20", and its tail
            // from index 2, "2008", is checked with Utils.isNumber. Such a model gets the 4-column
            // metered layout. Any other model falls through to the postoffdelay test.
            if((pduModel.length() == 6) && (pduModel.startsWith("PM10") || pduModel.startsWith("PM20" )) && Utils.isNumber(pduModel.substring(2))) {
            	nColumns = SOCKETS_TABLE_COLUMNS_METERED;
            }
            else if (row.containsKey("postoffdelay")) {
            	nColumns = SOCKETS_TABLE_COLUMNS_WITH_POSTOFF;
            }
            // The values are the row keys of the checked table rows.
            List<String> socketsList = cd.getCardForm().getPropertyValues("socketsNgTable");
            TableHelper socketTable = TableHelper.getTableHelperObject("socketsNgTable", nColumns, cd);
            for (String curRow : socketsList)
            {
                // Keys that are not in the rebuilt table are skipped, so they add nothing to the
                // list.
                if (null != socketTable.getRow(curRow))
                {
                    if (null == outletList)
                        outletList = socketTable.getRow(curRow)[1];
                    else
                        outletList += "," + socketTable.getRow(curRow)[1];
                }
            }
        }
        catch (ApplicationException e)
        {
            // The exception is rethrown unchanged; the finally block still closes a helper that is
            // left open.
            throw e;
        }
        finally
        {
            if (isch != null)
                isch.close();
        }
        return outletList;
    }

    /**
     * Saves the single-outlet settings form. Default validation and both delay checks run before
     * the device is contacted, so invalid input writes nothing. After that, the rename is applied
     * first and then each non-blank setting is applied one at a time. A failure part way through
     * leaves the earlier writes in place.
     */
    @Override
    public void executeSave()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        Map unitMap = cd.getControllerEntityMap();
        cd.performDefaultCardValidation();
        if (cd.getErrorCount() > 0)
            return;     
        List targetResourceList = cd.getTargetResourceList();
        String rowId = (String) targetResourceList.get(0);
        String[] pduRow = Utils.stringParseByAnyChar(rowId, ',');
        String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];
        String vendor = pduRow[PMConstants.PDUS_TABLE_VENDOR];
        // The second target resource is the outlet row key, "number,name", as built in
        // populateCardImpl; field 0 is the outlet number.
        String socketRowId = (String) targetResourceList.get(1);   
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");

        if (null == socketRowId)
            return;

        String[] fields = Utils.stringParseByAnyChar(socketRowId, ',');
        String socketNo = fields[0];
        String oldName = null;

        String value = null;
        // Both delays are validated before either result is acted on, so the form can show an
        // error on each field at once.
        value = fd.getPropertyValue("postoffdelay");
        if (null != value && value.trim().length() != 0) {
        	try {
        	validateDelay( value, vendor);
        	} catch (ApplicationException ex) {
        		cd.addError("postoffdelay", ex.getMessage());
        	}
        }
        value = fd.getPropertyValue("postondelay");
        if (null != value && value.trim().length() != 0) {
        	try {
        	validateDelay( value, vendor);
        	} catch (ApplicationException ex) {
        		cd.addError("postondelay", ex.getMessage());
        	}
        }
        if (cd.getErrorCount() > 0)
        	return;
        
        IpduCommandHelper isch = null;
        String outletMsg = "";
        try
        {
            isch = new IpduCommandHelper(ipAddress, unitMap);  
            List<Map<String,String>> socketSettingsList = isch.getOutletInfo(pduId, socketNo);  
            if (socketSettingsList.size() == 0)
            {
                addErrorMesssage("controller.socketsettings.populatecard.error");
                return;
            }
            Map<String,String> socketSettings = socketSettingsList.get(0);
            oldName = socketSettings.get("name");

            // The stored name is compared with the form value. setOutletName addresses the outlet
            // by its old name.
            if (!oldName.equals(fd.getPropertyValue("name")))
            {
                isch.setOutletName(oldName, fd.getPropertyValue("name"));
                // This text is shown only in the "locked" error branch. It tells the user that the
                // rename took effect before a later setter failed.
                outletMsg = "But,the outlet's name has been changed sucessfully.";
            }

            value = fd.getPropertyValue("minon");
            if (null != value && value.trim().length() != 0)            
                isch.setMinimumOn(pduId, socketNo, value);

            value = fd.getPropertyValue("minoff");
            if (null != value && value.trim().length() != 0)
                isch.setMinimumOff(pduId, socketNo, value);            
            
            value = fd.getPropertyValue("postoffdelay");
            if (null != value && value.trim().length() != 0)
            	isch.setPowerOffDelay(pduId, socketNo, value);            

            value = fd.getPropertyValue("postondelay");
            if (null != value && value.trim().length() != 0)
                isch.setPowerOnDelay(pduId, socketNo, value);

            // Only "ON", "OFF" and "LAST" trigger a wake-up command; any other value sends
            // nothing.
            if (null != fd.getPropertyValue("wakeupstate"))
            {
                if ("ON".equals(fd.getPropertyValue("wakeupstate")))
                    isch.wakeUpOn(pduId, socketNo);
                else if ("OFF".equals(fd.getPropertyValue("wakeupstate")))
                    isch.wakeUpOff(pduId, socketNo);
                else if ("LAST".equals(fd.getPropertyValue("wakeupstate")))
                    isch.wakeUpLast(pduId, socketNo);
            }
            isch.close();
            isch = null;
        }
        catch (ApplicationException e)
        {
            // A message that contains "locked" in any case gets the outlet-locked text plus
            // outletMsg; every other failure gets the generic save error.
            if (!e.getMessage().toLowerCase().contains("locked"))
                addErrorMesssage("controller.power.save.error", e);
            else
                addErrorMesssage("Outlet is locked, and some of its properties cannot be changed." + outletMsg  + " Exception-> ", e);
            return;
        }
        finally
        {
            if (isch != null)
                isch.close();
        }
    }
    
    /**
     * Throws an ApplicationException with a localized range or format message when a delay is out
     * of bounds for the vendor. Vendors are matched by substring. Vendors other than Cyclades,
     * Valtarex and ServerTech are not checked.
     */
    private void validateDelay(String value, String vendor) throws ApplicationException {
        int decimalCount = 0;
        double doubleVal = Double.valueOf(value);
        if (value.lastIndexOf(".") > 0) {
        	// This counts the digits after the last dot: for "12.25" it gives 5 - 2 - 1 = 2. A
        	// value with the dot at index 0, such as ".5", keeps a count of 0.
        	decimalCount = value.length() - value.lastIndexOf(".") - 1;
        }
        
        if (vendor.contains("Cyclades") || vendor.contains("Valtarex")) {
        	// Cyclades and Valtarex accept 0 to 100 with at most one decimal. "2.5" passes and
        	// "2.55" fails.
        	if (decimalCount > 1 || !(doubleVal >= PMConstants.PM_POSTONDELAY_MIN && doubleVal <= PMConstants.PM_POSTONDELAY_MAX)) {
        		// MessageFormat fills placeholders 0 and 1 of the loaded text with the minimum and
        		// the maximum.
        		MessageFormat msg = new MessageFormat(loadKeyFromNNMProperty("form.power.sockets.postondelay.cyc.validation"));
				Object[] args = {PMConstants.PM_POSTONDELAY_MIN, PMConstants.PM_POSTONDELAY_MAX};
				throw new ApplicationException(msg.format(args));
        	}
        } 
        else {        	
        	if (vendor.contains("ServerTech")) {
        		if (!(doubleVal >= PMConstants.SERVERTECH_POSTONDELAY_MIN && doubleVal <= PMConstants.SERVERTECH_POSTONDELAY_MAX)) {
	    			MessageFormat msg = new MessageFormat(loadKeyFromNNMProperty("form.power.sockets.postondelay.validation"));
					Object[] args = {PMConstants.SERVERTECH_POSTONDELAY_MIN, PMConstants.SERVERTECH_POSTONDELAY_MAX};
					throw new ApplicationException(msg.format(args));
        		}
        		// The integer check runs after the range check. So "3.5" inside the range fails
        		// with the require-integer message, and an out-of-range value reports the range
        		// message first.
        		try {
        			Integer.parseInt(value);
        		} catch (NumberFormatException e) {
    				throw new ApplicationException(loadKeyFromNNMProperty("form.syslog.error.requireInteger"));
        		}
    		}
        }
    }

    /**
     * Runs the power action named by the control id on the outlets checked in the table. If no
     * outlet list results, an error is added and no helper is opened. An action id other than the
     * five listed sends no command.
     */
    public void execute()
    {
        ControllerData cd = getControllerData();
        Map unitMap = cd.getControllerEntityMap();
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");  
        String action = cd.getControlId();
        if (null == action) 
            return;            
        IpduCommandHelper isch = null;
        try
        {
            // buildSelectedOutletList opens and closes its own helper. A failure it throws is
            // handled by the catch below.
            String outletList = buildSelectedOutletList(cd);            
            if (null == outletList)
            {
                logger.log(Level.SEVERE, "Power on failed");
                // This message key is the power-on one whatever the action was.
                addErrorMesssage("controller.sockets.executepower.on.error");
            }
            else
            {
                isch = new IpduCommandHelper(ipAddress, unitMap);  
                if ("powerOn".equals(action))
                    isch.socketOn(outletList);
                else if ("powerOff".equals(action))
                    isch.socketOff(outletList);
                else if ("powerCycle".equals(action))
                    isch.socketCycle(outletList);
                else if ("powerLock".equals(action))
                    isch.socketLock(outletList);
                else if ("powerUnlock".equals(action))
                    isch.socketUnlock(outletList);
            }
        }
        catch (ApplicationException e)
        {            
            // Each known action gets its own localized prefix followed by the exception text. Any
            // other action gets only the exception text.
            String localizeText = new String();
            if("powerOn".equals(action))
            {
                logger.log(Level.SEVERE, "Power on failed", e);
                localizeText = loadKeyFromNNMProperty("controller.sockets.executepower.on.error")
                + e.getMessage();                       
            }
            else if("powerOff".equals(action))
            {
                logger.log(Level.SEVERE, "Power off failed", e);
                localizeText = loadKeyFromNNMProperty("controller.sockets.executepower.off.error")
                + e.getMessage();                      
            }
            else if ("powerCycle".equals(action))
            {
                logger.log(Level.SEVERE, "Power cycle failed", e);
                localizeText = loadKeyFromNNMProperty("controller.sockets.executepower.cycle.error")
                + e.getMessage();                        
            }
            else if ("powerLock".equals(action))
            {
                logger.log(Level.SEVERE, "Power lock failed", e);
                localizeText = loadKeyFromNNMProperty("controller.sockets.executepower.lock.error")
                + e.getMessage();                        
            }
            else if ("powerUnlock".equals(action))
            {
                logger.log(Level.SEVERE, "Power unlock failed", e);
                localizeText = loadKeyFromNNMProperty("controller.sockets.executepower.unlock.error")
                + e.getMessage();                        
            }
            else
                localizeText = e.getMessage();
            // A null field name makes this a card-level error rather than one tied to a form
            // field.
            cd.addError(null,localizeText);
            return;
        }
        finally
        {
            if (isch != null)
                isch.close();
        }
    }

    /**
     * Performs the default card transition first, then calls saveToPdu with the unit address and
     * the serial port number taken from the selected PDU row. A failure adds the generic settings
     * save error.
     */
    public void executePowerSaveSocketsStatus()
    {
        ControllerData cd = getControllerData();

        cd.performDefaultCardTransition();    
        
        List targetResourceList = cd.getTargetResourceList();
        String rowId = (String) targetResourceList.get(0);
        String[] pduRow = Utils.stringParseByAnyChar(rowId, ',');
        String port = pduRow[PMConstants.PDUS_TABLE_PORT_NUMBER];
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");  
        
        try
        {
            saveToPdu(ipAddress, port);             
        } catch (ApplicationException e)
        {
            addErrorMesssage("controller.settings.executesave.error", e);
            return;
        }
    }

    /**
     * When the card is "socketSettingsNg", this delegates to the drill-down form. Otherwise it
     * rebuilds the outlet table for the selected PDU and picks the card variant that matches the
     * column layout.
     */
    @Override
    public void populateCardImpl()
    {
        if (getControllerData().getCardId().equals("socketSettingsNg")) {
            populateDrilldownImpl();
            return;
        }
        
        ControllerData cd = getControllerData();
        Map unitMap = cd.getControllerEntityMap();        

        //Retrieve the pdu info
        List targetResourceList = cd.getTargetResourceList();
        String rowId = (String) targetResourceList.get(0);
        String[] pduRow = Utils.stringParseByAnyChar(rowId, ',');
        String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];
        String port = pduRow[PMConstants.PDUS_TABLE_PORT_NUMBER];
        String pduNumber = pduRow[PMConstants.PDUS_TABLE_PDU_NUMBER];
        String status = pduRow[PMConstants.PDUS_TABLE_STATUS];
        String vendor = pduRow[PMConstants.PDUS_TABLE_VENDOR];
        
        // check license and online status
        if ("unlicensed".equals(status))
        {
            addErrorMesssage("form.power.settings.unlicensed.error");
            return;
        }
        else if ("offline".equals(status))
        {
            addErrorMesssage("form.power.settings.offline.error");
            return;
        }

        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");  
        IpduCommandHelper ich = null;
        try
        {
            ich = new IpduCommandHelper(ipAddress, unitMap);
            List<Map<String,String>> pduList = ich.getPduInfo(pduId);  
            List<Map<String,String>> pduSockets = ich.getOutletsInfo(pduId);
            ich.close();
            ich = null;
            if (pduList.isEmpty())
            {
                addErrorMesssage("controller.settings.populatecard.error");
                return;
            }
            Map<String,String> pdu = pduList.get(0);
            String nOutlets = pdu.get("outlets");
            if ("0".equals(nOutlets)) {
                getControllerData().setCardId("socketsMeteredServerTech");
                return;
            }
            Map<String,String> row = pduSockets.get(0);
            String pduModel = pdu.get("model");
            int nColumns = SOCKETS_TABLE_COLUMNS;
            if((pduModel.length() == 6) && (pduModel.startsWith("PM10") || pduModel.startsWith("PM20" )) && Utils.isNumber(pduModel.substring(2))) {
            	nColumns = SOCKETS_TABLE_COLUMNS_METERED;
            } 
            else if (row.containsKey("postoffdelay")) {
            	nColumns = SOCKETS_TABLE_COLUMNS_WITH_POSTOFF; 
            }            
            
            TableHelper socketTable =TableHelper.getTableHelperObject("socketsNgTable", nColumns, cd);

            // Rows from an earlier population are flushed so the table holds only the outlets read
            // now.
            if (socketTable.isPopulated())
                socketTable.flush();

            // The map is keyed by outlet number counted from 1. It is empty when the topology has
            // no matching connection or cannot be read.
            Map socketsFromTopology = getOutletNamesFromTopology(cd, port, pduNumber);
            
            for(Iterator iter = pduSockets.listIterator(); iter.hasNext();)
            {
                row = (Map) iter.next();
                // The row key "outlet,name" is the format that executeSave splits to get the
                // outlet number.
                String key = row.get("outlet") + "," +row.get("name");
                String outletNumber = row.get("outlet");
                
                // get name from topology if existent
                String outletTargetName = (String)socketsFromTopology.get(Integer.parseInt(outletNumber));
                if(outletTargetName == null) {
                	outletTargetName = "";
                }
                
                if (nColumns == SOCKETS_TABLE_COLUMNS_WITH_POSTOFF)
                	socketTable.addRow(key, new String[]{outletNumber, row.get("name"), outletTargetName, row.get("postondelay"), row.get("postoffdelay"), loadKeyFromNNMProperty(row.get("status"))});
                else if (nColumns == SOCKETS_TABLE_COLUMNS_METERED)
                    socketTable.addRow(key, new String[]{outletNumber, row.get("name"), outletTargetName, loadKeyFromNNMProperty(row.get("status"))});
                else
                	socketTable.addRow(key, new String[]{outletNumber, row.get("name"), outletTargetName, row.get("postondelay"), loadKeyFromNNMProperty(row.get("status"))});
            }           

            // The metered and post-off layouts decide the card first. Only the 5-column layout
            // then looks at the vendor, which must equal "ServerTech" or "SPC" exactly to get the
            // card without lock.
            if (nColumns == SOCKETS_TABLE_COLUMNS_METERED)
                getControllerData().setCardId("socketsMeteredValtarex");
            else if (nColumns == SOCKETS_TABLE_COLUMNS_WITH_POSTOFF)
                getControllerData().setCardId("socketsNgPostOff");
            else if (vendor.equals("ServerTech") || vendor.equals("SPC"))
            	getControllerData().setCardId("socketsNgNoLock");
            else
            	getControllerData().setCardId("socketsNg");

            // The form is initialized after the card id is set, and only then is the table drawn.
            socketTable.initForm(cd);                
            socketTable.drawTable();
        }
        catch (ApplicationException e)
        {
            addErrorMesssage("controller.settings.populatecard.error", e);
            return;
        }
        finally
        {
            if(ich != null)
                ich.close();
        }
    }    
    
    /**
     * Fills the settings form for one outlet. Option lists are loaded first, and "minon" and
     * "minoff" share the same options. Each setting is copied from the device reply, and the
     * prompt of any setting the device does not report is hidden, so the form shows only the
     * settings this outlet has.
     */
    public void populateDrilldownImpl()
    {
        ControllerData cd = getControllerData();
        Map unitMap = cd.getControllerEntityMap();        
        FormData fd = cd.getCardForm();
        List targetResourceList = cd.getTargetResourceList();
        String rowId = (String) targetResourceList.get(0);
        String[] pduRow = Utils.stringParseByAnyChar(rowId, ',');
        String pduId = pduRow[PMConstants.PDUS_TABLE_PDU_ID];
        String vendor = pduRow[PMConstants.PDUS_TABLE_VENDOR];
        String socketRowId = (String) targetResourceList.get(1);        
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");  

        // Without an outlet row there is nothing to show, so the form is left as it is.
        if (null == socketRowId)
            return;

        String[] fields = Utils.stringParseByAnyChar(socketRowId, ',');
        String socketId = fields[0];

        Map options = getOptionValues("form.power.socket.settings.minimumon.option");
        fd.getPropertyOptionsMap("minon").putAll(options);
        fd.getPropertyOptionsMap("minoff").putAll(options);

        options = getOptionValues("form.power.socket.settings.wakeup.option");
        fd.getPropertyOptionsMap("wakeupstate").putAll(options);

        IpduCommandHelper isch = null;
        try
        {
            isch = new IpduCommandHelper(ipAddress, unitMap);            
            List<Map<String,String>> socketSettingsList = isch.getOutletInfo(pduId, socketId);  
            isch.close();
            isch = null;
            if (socketSettingsList.size() == 0)
            {
                addErrorMesssage("controller.socketsettings.populatecard.error");
                return;
            }
            Map<String,String> socketSettings = socketSettingsList.get(0);
            fd.setPropertyValue("socket", socketSettings.get("outlet"));
            fd.setPropertyValue("name", socketSettings.get("name"));

            if (null == socketSettings.get("minimumon"))
                hidePrompt(fd, "minon");
            else
                fd.setPropertyValue("minon", socketSettings.get("minimumon"));

            if (null == socketSettings.get("minimumoff"))
                hidePrompt(fd, "minoff");
            else
                fd.setPropertyValue("minoff", socketSettings.get("minimumoff"));

            if (null == socketSettings.get("postondelay"))
                hidePrompt(fd, "postondelay");
            else {
                String postOnDelay = socketSettings.get("postondelay");
                if ("ServerTech".equals(vendor)) {
                	// For a vendor equal to "ServerTech", the delay is cut to a whole number:
                	// "5.0" becomes "5" and "2.7" becomes "2", because the cast to int drops the
                	// fraction. This matches the integer check in validateDelay.
                	float postOnDelayFloat = Float.parseFloat(postOnDelay);
                	int postOnDelayInt = (int) postOnDelayFloat;
                	postOnDelay = Integer.toString(postOnDelayInt);
                }
                fd.setPropertyValue("postondelay", postOnDelay);
            }

            if (null == socketSettings.get("postoffdelay"))
                hidePrompt(fd, "postoffdelay");
            else
                fd.setPropertyValue("postoffdelay", socketSettings.get("postoffdelay"));

            if (null == socketSettings.get("wakeup"))
                hidePrompt(fd, "wakeupstate");
            else
                fd.setPropertyValue("wakeupstate", socketSettings.get("wakeup"));
        }
        catch (ApplicationException e)
        {
            addErrorMesssage("controller.socketsettings.populatecard.error", e);
            return;
        }
        finally
        {
            if(isch != null)
                isch.close();
        }
    }
    
	/**
	 * Maps each outlet number to the name of the target plugged into it. It builds the daisy-chain
	 * connection id, finds that connection among the unit's connections on the port, and follows
	 * its Z end. It then reads that end's connections, one per outlet, where the A-end port is the
	 * outlet and the Z-end name is the target. A DSViewException is logged and whatever was
	 * collected so far is returned.
	 */
	private Map getOutletNamesFromTopology(ControllerData cd,
			String port, String pduNumber) {
		int min = 0;
		HashMap<Integer,String> outlets = new HashMap<Integer,String>();
		// With port "3" and pduNumber "2", the id becomes "pmsInDaisyChain__SerialPort3__PM2".
		StringBuffer cascadeId = new StringBuffer("pmsInDaisyChain__SerialPort");
		cascadeId.append(port);
		cascadeId.append("__PM");
		cascadeId.append(pduNumber);
		String connId = cascadeId.toString();

		try {

			Map filterMap = new HashMap();
			filterMap.put("AvctAEnd", cd.getControllerEntityMap());
			filterMap.put("AvctAEndPort", Integer.parseInt(port));
			List unit_Connections = TopologyHelper
					.getInstance().loadConnections(filterMap);
			// The filter map is cleared so it can be reused for the second lookup, which filters
			// on the A end only.
			filterMap.clear();

			// get pdu cascade ID
			HashMap connection = null;
			for (Iterator iter = unit_Connections.listIterator(); iter
					.hasNext();) {
				connection = (HashMap) iter.next();
				if (connId.equals((String) connection.get("AvctIdentifier"))) {
					break;
				}
				// connection is reset after each mismatch, so it is non-null after the loop only
				// when a matching identifier was found.
				connection = null;
			}

			// if we found the cascade ID, go for the outlets
			if (connection != null) {

				HashMap connection_ZEnd = (HashMap) connection
						.get("AvctZEnd");

				// filter by new ZEnd
				if (connection_ZEnd != null) {

					filterMap.put("AvctAEnd", connection_ZEnd);
					List power_Connections = TopologyHelper
							.getInstance().loadConnections(filterMap);
					if (power_Connections.size() > 0) {
						HashMap<Integer,String> sockets = new HashMap<Integer,String>();
						// get name and number for each outlet
						HashMap socket = null;
						HashMap socket_ZEnd = null;
						int socketNo = 0;
						for (Iterator iterator = power_Connections
								.iterator(); iterator.hasNext();) {
							socket = (HashMap) iterator.next();
							socket_ZEnd = (HashMap) socket
									.get("AvctZEnd");
							if (socket_ZEnd == null) {
								// A connection without a Z end gets an empty map, so its outlet is
								// stored with a null name instead of failing.
								socket_ZEnd = new HashMap();
							}
							socketNo = (Integer) socket.get("AvctAEndPort");
							// check the lower socketNo;
							if ((min == 0) || (min > socketNo))
								min = socketNo;

							sockets.put(socketNo, (String) socket_ZEnd.get("AvctName"));
						}
						// normalize the socket numbers
						for(Map.Entry<Integer, String> entry : sockets.entrySet()) {
							// Ports are renumbered so the lowest becomes 1: ports 9, 10 and 11
							// become 1, 2 and 3, which lines them up with the outlet numbers the
							// device reports.
							int newKey = entry.getKey() - min + 1;
							String newVal = entry.getValue();
							outlets.put(newKey, newVal);
						}
						// just in case...
						sockets.clear();
						min = 0;
					}
				}
			}
		} catch (DSViewException e) {
			logger.log(Level.SEVERE,
					"Error to retrieve outlet names", e);
		}
		return outlets;
	}
}
