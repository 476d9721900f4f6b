/*
 * Runs outlet actions on an intelligent power unit and fills the outlet table shown on its card.
 * Each action method reads the unit address from the entity map key "AvctAddress" and the port
 * from the first target resource. It collects the outlets selected in the "powerSocketsTable" form
 * property and passes them in a one-element collection to a facade from IpduFactory.
 * populateCardImpl asks the facade for the unit's details and picks the card layout from the unit
 * type. It keeps only the outlets in the range encoded in the target resource and labels each with
 * a target name read from the topology. Facade failures are logged and reported through
 * addErrorMesssage instead of being thrown.
 */
package com.valtarex.alterpath.nmm.pm.controllers;

import com.valtarex.alterpath.common.controller.BaseController;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.utils.TopologyHelper;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.TableHelper;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
import com.valtarex.alterpath.nmm.pm.to.base.IpduCascadeTO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.alterpath.nmm.pm.to.base.OutletI18nTO;
import com.valtarex.alterpath.nmm.pm.to.base.OutletTO;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerSocketsController extends BaseController
{
    private static Logger logger = Logger.getLogger(com.valtarex.alterpath.common.utils.Utils.getClassName());

    /**
     * Name shared by the table helper built in populateCardImpl and the form property the action
     * methods read, so the selected rows come back under this key.
     */
    private static final String POWERSOCKETSTABLE =  "powerSocketsTable";
    
    /**
     * Set by populateCardImpl on each population and flushed there when it already holds rows.
     */
    private TableHelper table;
    
    private TableHelper previousTable;
    
    /**
     * Only logs; the real work is in the executePower methods and populateCardImpl.
     */
    public void execute() 
    {
        logger.finest("PowerSocketsController.execute");
    }
    
    /**
     * Turns on every outlet selected in the table. Unlike the other outlet actions, it does not
     * call performDefaultCardTransition before reading the target.
     */
    public void executePowerOn()
    {
        ControllerData cd = getControllerData();
        List targetResourceList = cd.getTargetResourceList();
            
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");
                
        List outletList = new ArrayList();            
        IpduTO ipduTO = new IpduTO();
        ipduTO.setIp(ipAddress);
        // The port is the first comma-separated field of the first target resource, e.g. "4,..."
        // gives port 4. An empty target list or a non-numeric field throws here, outside the catch
        // below.
        String[] id = Utils.stringParseByAnyChar((String)targetResourceList.get(0), ',');
        ipduTO.setPort(Integer.parseInt(id[0]));
        // The selected outlets are added to outletList after this call, inside the error check
        // below.
        ipduTO.setOutletList(outletList);
            
        Collection ipduCollection = new ArrayList();
        
        // Skips the device call when the controller data already holds errors, so nothing is sent
        // after a failed validation.
        if (cd.getErrorCount() == 0)
        {
            FormData fd = cd.getCardForm();
            List propertyValues = fd.getPropertyValues(POWERSOCKETSTABLE);
                    
            // Row keys are built in populateCardImpl as "outletNumber,targetName", so the first
            // field is the outlet number, e.g. "9,web01" gives outlet 9.
            Iterator iter = propertyValues.iterator();
            while (iter.hasNext()) 
            {
                String[] id1 = Utils.stringParseByAnyChar((String)iter.next(), ',');
                String outletNumber = id1[0];
                
                OutletTO outletTO = new OutletTO();
                outletTO.setOutletNumber(Integer.parseInt(outletNumber));
                outletList.add(outletTO);
            }
            
			try
			{
                // A facade is created for each request, and the single unit is wrapped in a
                // collection because the facade takes a collection of units.
                IpduFacade ipdu = IpduFactory.createIpdu();
                ipduCollection.add(ipduTO);
                ipdu.turnOnOutlet(ipduCollection);
			}
			catch (ApplicationException e)
			{
			    // Only ApplicationException is caught; parse or cast failures above propagate to
			    // the caller.
			    logger.log(Level.SEVERE, "Power on failed", e);
			    addErrorMesssage("controller.sockets.executepower.on.error", e);
			}
        }
    }
    
    /**
     * Same steps as executePowerOn, but it performs the default card transition first and calls
     * turnOffOutlet.
     */
    public void executePowerOff()
    {
        ControllerData cd = getControllerData();
        cd.performDefaultCardTransition();
        List targetResourceList = cd.getTargetResourceList();
            
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");
                
        List outletList = new ArrayList();            
        IpduTO ipduTO = new IpduTO();
        ipduTO.setIp(ipAddress);
        String[] id = Utils.stringParseByAnyChar((String)targetResourceList.get(0), ',');
        ipduTO.setPort(Integer.parseInt(id[0]));
        ipduTO.setOutletList(outletList);
            
        Collection ipduCollection = new ArrayList();
        
        if (cd.getErrorCount() == 0)
        {
            FormData fd = cd.getCardForm();
            List propertyValues = fd.getPropertyValues(POWERSOCKETSTABLE);
                    
            Iterator iter = propertyValues.iterator();
            while (iter.hasNext()) 
            {
                String[] id1 = Utils.stringParseByAnyChar((String)iter.next(), ',');
                String outletNumber = id1[0];
                
                OutletTO outletTO = new OutletTO();
                outletTO.setOutletNumber(Integer.parseInt(outletNumber));
                outletList.add(outletTO);
            }
            
			try
			{
                IpduFacade ipdu = IpduFactory.createIpdu();
                ipduCollection.add(ipduTO);
                ipdu.turnOffOutlet(ipduCollection);
			}
			catch (ApplicationException e)
			{
			    logger.log(Level.SEVERE, "Power off failed", e);
			    addErrorMesssage("controller.sockets.executepower.off.error", e);
			}
        }
    }
    
    /**
     * Same steps as executePowerOff, calling cycleOutlet on the selected outlets.
     */
    public void executePowerCycle()
    {
        ControllerData cd = getControllerData();
        cd.performDefaultCardTransition();
        List targetResourceList = cd.getTargetResourceList();
            
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");
                
        List outletList = new ArrayList();            
        IpduTO ipduTO = new IpduTO();
        ipduTO.setIp(ipAddress);
        String[] id = Utils.stringParseByAnyChar((String)targetResourceList.get(0), ',');
        ipduTO.setPort(Integer.parseInt(id[0]));
        ipduTO.setOutletList(outletList);
            
        Collection ipduCollection = new ArrayList();
        
        if (cd.getErrorCount() == 0)
        {
            FormData fd = cd.getCardForm();
            List propertyValues = fd.getPropertyValues(POWERSOCKETSTABLE);
                    
            Iterator iter = propertyValues.iterator();
            while (iter.hasNext()) 
            {
                String[] id1 = Utils.stringParseByAnyChar((String)iter.next(), ',');
                String outletNumber = id1[0];
                
                OutletTO outletTO = new OutletTO();
                outletTO.setOutletNumber(Integer.parseInt(outletNumber));
                outletList.add(outletTO);
            }
            
			try
			{
                IpduFacade ipdu = IpduFactory.createIpdu();
                ipduCollection.add(ipduTO);
                ipdu.cycleOutlet(ipduCollection);
			}
			catch (ApplicationException e)
			{
			    logger.log(Level.SEVERE, "Power cycle failed", e);
			    addErrorMesssage("controller.sockets.executepower.cycle.error", e);
			}
        }
    }
    
    /**
     * Same steps as executePowerOff, calling lockOutlet on the selected outlets.
     */
    public void executePowerLock()
    {
        ControllerData cd = getControllerData();
        cd.performDefaultCardTransition();
        List targetResourceList = cd.getTargetResourceList();
            
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");
                
        List outletList = new ArrayList();            
        IpduTO ipduTO = new IpduTO();
        ipduTO.setIp(ipAddress);
        String[] id = Utils.stringParseByAnyChar((String)targetResourceList.get(0), ',');
        ipduTO.setPort(Integer.parseInt(id[0]));
        ipduTO.setOutletList(outletList);
            
        Collection ipduCollection = new ArrayList();
        
        if (cd.getErrorCount() == 0)
        {
            FormData fd = cd.getCardForm();
            List propertyValues = fd.getPropertyValues(POWERSOCKETSTABLE);
                    
            Iterator iter = propertyValues.iterator();
            while (iter.hasNext()) 
            {
                String[] id1 = Utils.stringParseByAnyChar((String)iter.next(), ',');
                String outletNumber = id1[0];
                
                OutletTO outletTO = new OutletTO();
                outletTO.setOutletNumber(Integer.parseInt(outletNumber));
                outletList.add(outletTO);
            }
            
			try
			{
                IpduFacade ipdu = IpduFactory.createIpdu();
                ipduCollection.add(ipduTO);
                ipdu.lockOutlet(ipduCollection);
			}
			catch (ApplicationException e)
			{
			    logger.log(Level.SEVERE, "Power lock failed", e);
			    addErrorMesssage("controller.sockets.executepower.lock.error", e);
			}
        }
    }
    
    /**
     * Same steps as executePowerOff, calling unlockOutlet on the selected outlets.
     */
    public void executePowerUnlock()
    {
        ControllerData cd = getControllerData();
        cd.performDefaultCardTransition();
        List targetResourceList = cd.getTargetResourceList();
            
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");
                
        List outletList = new ArrayList();            
        IpduTO ipduTO = new IpduTO();
        ipduTO.setIp(ipAddress);
        String[] id = Utils.stringParseByAnyChar((String)targetResourceList.get(0), ',');
        ipduTO.setPort(Integer.parseInt(id[0]));
        ipduTO.setOutletList(outletList);
            
        Collection ipduCollection = new ArrayList();
        
        if (cd.getErrorCount() == 0)
        {
            FormData fd = cd.getCardForm();
            List propertyValues = fd.getPropertyValues(POWERSOCKETSTABLE);
                    
            Iterator iter = propertyValues.iterator();
            while (iter.hasNext()) 
            {
                String[] id1 = Utils.stringParseByAnyChar((String)iter.next(), ',');
                String outletNumber = id1[0];
                
                OutletTO outletTO = new OutletTO();
                outletTO.setOutletNumber(Integer.parseInt(outletNumber));
                outletList.add(outletTO);
            }
            
			try
			{
                IpduFacade ipdu = IpduFactory.createIpdu();
                ipduCollection.add(ipduTO);
                ipdu.unlockOutlet(ipduCollection);
			}
			catch (ApplicationException e)
			{
			    logger.log(Level.SEVERE, "Power unlock failed", e);
			    addErrorMesssage("controller.sockets.executepower.unlock.error", e);
			}
        }
    } 
    
    /**
     * Asks the unit to save its outlet settings through saveToFlash. Only address and port are
     * set, because no outlet list is needed.
     */
    public void executePowerSaveSocketsStatus(){
    	ControllerData cd = getControllerData();
        cd.performDefaultCardTransition();
        List targetResourceList = cd.getTargetResourceList();
            
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");
                        
        IpduTO ipduTO = new IpduTO();
        ipduTO.setIp(ipAddress);
        String[] id = Utils.stringParseByAnyChar((String)targetResourceList.get(0), ',');
        ipduTO.setPort(Integer.parseInt(id[0]));
          
        Collection ipduCollection = new ArrayList();
        
        if (cd.getErrorCount() == 0)
        {
			try
			{
                IpduFacade ipdu = IpduFactory.createIpdu();
                ipduCollection.add(ipduTO);
                // The facade receives a unit with no outlet list attached.
                ipdu.saveToFlash(ipduCollection);
			}
			catch (ApplicationException e)
			{
			    logger.log(Level.SEVERE, "Power unlock failed", e);
			    addErrorMesssage("controller.sockets.executepower.unlock.error", e);
			}
        }       
    }  
    
    @Override
    public void populateCardImpl()
    {
        logger.finest("PowerSocketsController.populateCard");
        // The default card is set before the early return below, so an offline unit still gets a
        // card id.
        setCardId("powerSockets");
        
        ControllerData cd = getControllerData();
        
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");
                        
        List targetResourceList = cd.getTargetResourceList();
        
        IpduTO ipduTO = new IpduTO();
        ipduTO.setIp(ipAddress);
        
        // Fields of the target resource used below: id[0] port, id[1] prefix for default outlet
        // names, id[2] topology device name, id[3] outlet offset, id[5] outlet count.
        String[] id = Utils.stringParseByAnyChar((String)targetResourceList.get(0), ',');
        
        // A target resource with a single field is treated as an offline unit, and no table is
        // built.
        if (id.length == 1) 
        {
            logger.log(Level.INFO, "could not populate card because the power device is offline");
            return;
        }

        Map ipdusFromTopology = getIPDUsFromTopology(cd);
        Map socketsFromTopology = new HashMap();
        
        // Names starting with "__PM" map to "", which skips the topology lookup.
        // socketsFromTopology then stays empty and every target name is blank.
        if (getPMPortNameInDSView(id[2]).length() > 0 && ipdusFromTopology != null)
        {
            // The inner map goes from socket port to the name of the connected target, as built by
            // getIPDUsFromTopology.
            Map ipduSockets = (Map) ipdusFromTopology.get(id[2]);
            // keep the empty map when the topology has no sockets for this port
            if (ipduSockets != null)
            {
                socketsFromTopology = ipduSockets;
            }
        }
        
        ipduTO.setPort(Integer.parseInt(id[0]));
        String ipduBrand = "";
        // A unit type other than the three handled below keeps the five-column "powerSockets"
        // layout.
        int tableColumns = 5;
			
		try
		{
            IpduFacade ipdu = IpduFactory.createIpdu();
            ipdu.getIpduInformation(ipduTO);
            
            // The first cascade entry whose type matches one of the three brands decides the card
            // and column count. ipduBrand is overwritten on every pass, so if none matches it
            // holds the last entry's type.
            for (Iterator it = ipduTO.getIpduCascadeList().iterator(); it.hasNext();)
            {
                IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) it.next();
                ipduBrand = ipduCascadeTO.getIpduType();
                
                if ("Cyclades".equalsIgnoreCase(ipduCascadeTO.getIpduType()))
                {
                    setCardId("powerSockets");
                    tableColumns = 5;
                    break;
                }
                else if ("SPC".equalsIgnoreCase(ipduCascadeTO.getIpduType()))
                {
                    setCardId("powerSocketsSPC");
                    tableColumns = 6;
                    break;
                }
                else if ("ServerTech".equalsIgnoreCase(ipduCascadeTO.getIpduType()))
                {
                    setCardId("powerSocketsSentry");
                    tableColumns = 6;
                    break;
                }
            }

            // The helper is looked up by name. Flushing it drops rows left from an earlier
            // population, so outlets are not listed twice.
            table = TableHelper.getTableHelperObject(POWERSOCKETSTABLE, tableColumns, cd);
        
            if (table.isPopulated()) {
                table.flush();
            }
            
            // Outlets shown are offset+1 through offset+count. With id[3] = 8 and id[5] = 8,
            // outlets 9 to 16 are kept.
            int outletFirst = Integer.parseInt(id[3]) + 1;
            int outletLast = Integer.parseInt(id[3]) + Integer.parseInt(id[5]);
            // Display counter that restarts at 1 for the kept range, so outlet 9 above is labelled
            // socket 1.
            int outlet = 1;
            
            String powerStatus = null;
            
            for (Iterator iterator = ipduTO.getOutletList().iterator(); iterator.hasNext();)
            {
                OutletTO outletTO = (OutletTO) iterator.next();
                // Turned into text so it can become "N/A" for SPC units, where it is not shown as
                // a number.
                String postOnDelayTime = "" + outletTO.getInterval();
                String control = outletTO.getState();
                
                if (outletTO.getOutletNumber() >= outletFirst && outletTO.getOutletNumber() <= outletLast) 
                {
                	OutletI18nTO outletI18nTO = new OutletI18nTO(outletTO);
                	
                	// The status starts as the translated on/off text. A locked outlet gets the
                	// translated state before it. A pending state adds the state in parentheses
                	// instead, and because that check runs later it wins over the locked form.
                	powerStatus = super.loadKeyFromNNMProperty(outletI18nTO.getTurn());
                	
                	if ("locked".equals(outletTO.getState().toLowerCase())) 
                	{
                		powerStatus = super.loadKeyFromNNMProperty(outletI18nTO.getState()) + " " + super.loadKeyFromNNMProperty(outletI18nTO.getTurn());
                	}                	
                	
                	if (outletTO.getState().toLowerCase().startsWith("pend"))
                    {
                        powerStatus = super.loadKeyFromNNMProperty(outletI18nTO.getTurn()) + " (" + super.loadKeyFromNNMProperty(outletI18nTO.getState()) + ")";
                    }
                    
                    // SPC units show "N/A" as the delay and, like ServerTech units, blank the
                    // control column when it reports a lock. The lock already appears in the
                    // status text.
                    if ("SPC".equalsIgnoreCase(ipduBrand))
                    {
                        postOnDelayTime = "N/A";
                        
                        if (control.indexOf("locked") >= 0) { control = ""; }
                        
                    }
                    else if ("ServerTech".equalsIgnoreCase(ipduBrand))
                    {
                        if (control.indexOf("locked") >= 0) { control = ""; }
                    }
                    
                    String outletNumber  = String.valueOf( outletTO.getOutletNumber());
                    // The lookup uses an Integer key, so a name is found only when the topology
                    // stored the socket port as an Integer. Otherwise the target name is "".
                    String outletTargetName = socketsFromTopology.get(Integer.valueOf(Integer.parseInt(outletNumber))) == null ? "" : (String) socketsFromTopology.get(Integer.valueOf(Integer.parseInt(outletNumber)));
                    
                    String[] columns;
                    
                    // The five-column layout has no control column. The six-column layout used for
                    // SPC and ServerTech inserts it before the delay.
                    if (tableColumns == 5)
                    {
                        // An outlet without a name is shown as id[1] plus its number, e.g.
                        // "ipdu1.9".
                        columns = new String[] {(super.loadKeyFromNNMProperty("controller.sockets.socket") + " " + outlet), outletTargetName, (outletTO.getName() != null ? outletTO.getName() : id[1] + "." + outletTO.getOutletNumber()), powerStatus, postOnDelayTime};
                    }
                    else
                    {
                        columns = new String[] {(super.loadKeyFromNNMProperty("controller.sockets.socket") + " " + outlet), outletTargetName, (outletTO.getName() != null ? outletTO.getName() : id[1] + "." + outletTO.getOutletNumber()), powerStatus, control, postOnDelayTime };
                    }
                    
                    // This row key is what the action methods later split on commas to recover the
                    // outlet number.
                    table.addRow(outletNumber + "," + outletTargetName, columns);
                    
                    outlet++;
                }
            } 
            
            // The form is initialised from the controller data before the table is drawn onto it.
            table.initForm(cd);
            table.drawTable();
		}
		catch (ApplicationException e)
		{
		    logger.log(Level.SEVERE, "Power populateCard failed", e);
		    addErrorMesssage("controller.sockets.executepower.showtable.error", e);
		}
    }
    
    /**
     * Builds a map from device name to a map from socket port to connected target name, by walking
     * two levels of connections in the topology of the current entity. It returns null if
     * loadTopology throws DSViewException. If the exception comes later in the walk, it returns
     * the entries gathered so far.
     */
    private Map getIPDUsFromTopology(ControllerData cd)
    {
        Map unitMap = null;
        Map result = null;
        
        try
        {
            unitMap = TopologyHelper.getInstance().loadTopology((Long)cd.getControllerEntityMap().get("AvctOid"));
            
            result = new HashMap();
            
            // Each first-level connection whose far end exists is treated as a power unit; its own
            // connections are that unit's sockets.
            ArrayList unit_Connections = (ArrayList)unitMap.get("AvctZConnections");
            for (Iterator iter = unit_Connections.iterator(); iter.hasNext();)
            {
                //pm
                HashMap connection = (HashMap)iter.next();
                
                HashMap connection_ZEnd = (HashMap)connection.get("AvctZEnd");
                
                if (connection_ZEnd != null)
                {
                    ArrayList power_Connections = (ArrayList)connection_ZEnd.get("AvctZConnections");
                    
                    // Units with no socket connections get no entry, so lookups for them in
                    // populateCardImpl return null and keep the empty map.
                    if ( power_Connections.size() > 0 ) {
                        HashMap sockets = new HashMap();
                        
                        for (Iterator iterator = power_Connections.iterator(); iterator
                                .hasNext();)
                        {
                            //sockets
                            HashMap socket = (HashMap) iterator.next();
                            HashMap socket_ZEnd = (HashMap) socket.get("AvctZEnd");
                            
                            // A socket with no far end is still recorded, with a null name, which
                            // populateCardImpl shows as "".
                            if (socket_ZEnd == null)
                            {
                                socket_ZEnd = new HashMap();
                            }
                            
                            sockets.put(socket.get("AvctAEndPort"), socket_ZEnd.get("AvctName"));
                        }
                        
                        // Entries are keyed by the unit's "AvctName", the value populateCardImpl
                        // matches against id[2].
                        result.put(connection_ZEnd.get("AvctName"),sockets);
                    }
                }
            }
        } catch (DSViewException e) {
        }
        
        return result;
    }

    /**
     * Returns "" for names beginning with "__PM" and the name unchanged otherwise.
     * populateCardImpl uses the empty result to skip the topology lookup.
     */
    private String getPMPortNameInDSView(String dsviewNameKey)
    {
        return dsviewNameKey.startsWith("__PM") ? "" : dsviewNameKey;
    }
}
