/*
 * Saves and loads the SNMP settings of an appliance for four form decks: system, managers,
 * community and trap destinations. executeSave checks the card, then picks a save method by deck
 * id. Each save method builds an SNMPTO from form properties, attaches it to the unit and passes
 * it to the CycUnitFacade singleton, logging any ApplicationException and reporting it through
 * addErrorMesssage. populateCardImpl reads the same settings back into the card, but only while
 * the inherited populate flag is set, and executeSave clears that flag. Manager and destination
 * fields carry a two-digit suffix, and getManagerList and populateManagers convert between those
 * fields and lists.
 */
package com.valtarex.alterpath.common.controller;

import com.valtarex.alterpath.common.business.CycUnitFacade;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.snmp.SNMPTO;
import com.valtarex.alterpath.common.utils.IPAddressUsable;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the integreation logic of SNMP configuration information of
 * Appliance which will be called methods from CycUnitFacade.java class.
 * 
 */

public class SnmpController extends BaseController {

    private static Logger logger = LoggerUtil.getLogger(); 
 
    /**
     * Number of numbered fields on both the managers card and the destinations card; with the
     * prefixes below it gives fields IP01 to IP04 and dest01 to dest04.
     */
    private static final int NUMBER_OF_MANAGERS = 4;
    private static final String MANAGER_IP_PREFIX = "IP";
    private static final String DESTINATION_IP_PREFIX = "dest"; 
  
    /**
     * validate the data that entered in snmp deck Form -- insures input data
     * validation.
     * 
     * @return true if no validation errors.
     */ 
    public boolean checkData() { 
        // Relies only on the framework's default card validation and returns false whenever the
        // card's error count is nonzero afterwards.
        logger.info("snmp checkData()...");

        ControllerData cd = getControllerData();  
        cd.performDefaultCardValidation();

        // any error occurs during validation then return to the card.
        if (cd.getErrorCount() != 0) {
            return false;
        } 
        return true;
    } 
 
    /**
     * save the card data to the Appliance through SNMP Facode class
     * 
     */
    @Override
    public void executeSave() { 
        logger.info("snmp executeSave()..."); 
        // Cleared before saving so that a later populateCardImpl on this controller keeps the
        // entered values instead of reloading them from the appliance.
        populate = false;

        if (checkData()) {
            ControllerData cd = getControllerData();  
            String deckId = cd.getDeckId(); 

            // An unrecognised deck id saves nothing and adds no error.
            if ("snmpSystem".equals(deckId)) {
                saveSnmpSystem();
            } else if ("snmpManagers".equals(deckId)) {
                saveSnmpManagers();
            } else if ("snmpCommunity".equals(deckId)) {
                saveSnmpCommunity();
            } else if ("snmpDestinations".equals(deckId)) {
                saveSnmpDestinations();
            }
        }
    } 
 
    /**
     * This method will save SNMP System configuration information that entered
     * from Snmp System Card of nnm.xml file and unit facade class will send
     * that information to the sever.
     *
     */ 
    public void saveSnmpSystem() {
        // Only the system fields are set on a fresh SNMPTO; community, manager and destination
        // data are not part of this save.
        logger.info("snmp saveSnmpSystem()..."); 
        FormData fd = getControllerData().getCardForm();
        CycUnitFacade cycFacade = getUnitFacade(); 
        try { 
            SNMPTO snmp = new SNMPTO();
            String enable = fd.getPropertyValue("enable");
            // Any value other than a case-insensitive "false" enables SNMP, an empty string
            // included; only a missing property or "false" in any case disables it.
            if (enable != null && !enable.equalsIgnoreCase("false")) {
                snmp.setIsSnmpEnabled(true);
            } else {
                snmp.setIsSnmpEnabled(false);
            }
            snmp.setSystemContact(fd.getPropertyValue("contact"));
            snmp.setSystemName(fd.getPropertyValue("name")); 

            // getUnit supplies the unit being edited, and its SNMP object is replaced by the new
            // SNMPTO before the facade call.
            UnitUCTO ucto = getUnit();
            ucto.setSnmp(snmp);
            cycFacade.saveSNMPSystem(ucto); 

        } catch (ApplicationException ex) {
            logger.log(Level.SEVERE,
                    "Unaable to save snmp System node information", ex);
            addErrorMesssage("form.snmp.system.error.unable.to.save", ex); 
        } 
    }

    /**
     * This method will save SNMP Managers configuration information that
     * entered from Snmp Manager card into corresponding fields for the SNMP
     * Managers entity and unit Facade class will send that information to the
     * corresponding server.
     *
     */
    public void saveSnmpManagers() {
        logger.info("snmp saveSnmpManagers()..."); 
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        CycUnitFacade cycFacade = getUnitFacade(); 
 
        try { 
            SNMPTO snmp = new SNMPTO();
            // Always four entries in field order, with a blank or missing field held as an empty
            // string.
            List managers = getManagerList(MANAGER_IP_PREFIX, NUMBER_OF_MANAGERS, fd);
            // fieldNumbers holds the one-based field index of each filled-in entry, in list order.
            List fieldNumbers = new ArrayList();
            for (int n = 0; n < managers.size(); n++) {
                if (!"".equals(managers.get(n))) {
                    fieldNumbers.add(Integer.valueOf(n + 1));
                }
            }
            // Removes every blank so only filled-in addresses are checked and saved; list
            // positions then no longer match field numbers, which is why fieldNumbers is built
            // first. For example IP01=a, IP02 blank, IP03=c gives managers [a, c] and fieldNumbers
            // [1, 3].
            while (managers.contains("")) {
                managers.remove("");
            } 
            int i = 0;
            IPAddressUsable ipAddressUsable = null;
            // Message texts are loaded once before the loop and reused for every failing field.
            String localText = loadKeyFromNNMProperty("form.snmp.error.ip.invalid");
            String protocolWarning = loadKeyFromNNMProperty("form.snmp.warning.disabled.ip.protocol");
            // Stays true only if every address passes isUsable; a failure marks its field but the
            // loop continues, so each bad field gets its own error.
            boolean ipIsValid = true;
            for (Iterator iterator = managers.iterator(); iterator.hasNext();) {
                String ip = (String) iterator.next(); 
                ipAddressUsable = new IPAddressUsable(ip, cd.getControllerEntityMap());
                // Here i counts entries of the compacted list, starting at 1, and fieldNumbers
                // maps it to the field that receives the error.
                i++;
                if (!ipAddressUsable.isUsable()) {
                    ipIsValid = false;
                    cd.addError("IP0" + fieldNumbers.get(i - 1), localText); 
                } else if(!verifyEnabledIpProtocol(ipAddressUsable)) {
                    // A usable address that fails the protocol check only puts a warning in
                    // failNotice; it does not stop the save.
                    cd.getCardForm().setPropertyValue("failNotice", protocolWarning);
                }   
            } 
            // With at least one manager, the appliance must already have a read or read-write
            // community; if both are null an error is added and the method returns before the
            // duplicate check or save. An all-blank card skips this check.
            if (managers.size() > 0) {
                //need to check if either community information exists in the appliance.
                SNMPTO snmp_old = new SNMPTO();
                snmp_old = cycFacade.getSNMPCommunities(getUnit());
                String readCommunity = snmp_old.getReadCommunity();
                String rwCommunity = snmp_old.getReadWriteCommunity();
                if (readCommunity == null && rwCommunity == null) {
                    addErrorMesssage("form.snmp.managers.error.snmpcommunity.empty");
                    return;
                }
                
            }
             
            Map duplicateMap = findDuplicates(managers);
            // Managers are sent only when there are no duplicates and every address was usable;
            // otherwise only the errors added above remain.
            if (duplicateMap.isEmpty()) {
                snmp.setManagers(managers);
                UnitUCTO ucto = getUnit();
                ucto.setSnmp(snmp);
                if(ipIsValid) {
                    cycFacade.saveSNMPManagers(ucto);
                } 
            } else {
                // Each duplicate entry gets an error on its own field, and nothing is saved in
                // this branch.
                localText = loadKeyFromNNMProperty("form.snmp.error.duplicate.manager.ip"); 
                for(Iterator it = duplicateMap.entrySet().iterator(); it.hasNext();) { 
                    Map.Entry managerMap = (Map.Entry)it.next();
                    // Keys of the duplicate map are zero-based list positions held as strings. Key
                    // "2" becomes index 3, the third filled-in entry, and fieldNumbers gives its field.
                    i = Integer.parseInt((String)managerMap.getKey()) + 1;
                    cd.addError("IP0" + fieldNumbers.get(i - 1), localText); 
                }
            }
          
        } catch (ApplicationException ex) {
            logger.log(Level.SEVERE,
                    "Unaable to save Managers node information", ex);
            addErrorMesssage("form.snmp.managers.error.unable.to.save", ex);
        }
    }
    
    /**
     * This method will save SNMP Community configuration information that
     * entered from Snmp Community card into corresponding fields for the SNMP
     * System entity and unit Facade class will send that information to the
     * corresponding server.
     *
     */
    public void saveSnmpCommunity() { 
        // Copies the three community strings from the form into a fresh SNMPTO as they are, with
        // no checks beyond checkData, and saves them.
        logger.info("snmp saveSnmpCommunity()..."); 
         FormData fd = getControllerData().getCardForm(); 
         CycUnitFacade cycFacade = getUnitFacade(); 

         try { 
             SNMPTO snmp = new SNMPTO();
             snmp.setReadCommunity(fd
                     .getPropertyValue("commRead"));
             snmp.setReadWriteCommunity(fd
                     .getPropertyValue("commWrite"));
             snmp.setTrapCommunity(fd
                     .getPropertyValue("commTrap")); 

             UnitUCTO ucto = getUnit();
             ucto.setSnmp(snmp); 
             cycFacade.saveSNMPCommunities(ucto); 
  
         } catch (ApplicationException ex) {
             logger.log(Level.SEVERE,
                     "Unaable to save SNMP Community node information", ex);
             addErrorMesssage("form.snmp.community.error.unable.to.save", ex);
         }   
     }
    
    /**
     * This method will save SNMP Destinations configuration information that
     * entered from Snmp Destination card into corresponding fields for the SNMP
     * System entity and unit Facade class will send that information to the
     * corresponding server.
     *
     */
    public void saveSnmpDestinations() { 
        logger.info("snmp saveSnmpDestinations()...");
         ControllerData cd = getControllerData();
         FormData fd = cd.getCardForm(); 
         CycUnitFacade cycFacade = getUnitFacade();
 
         try { 
             SNMPTO snmp = new SNMPTO();
             // Unlike saveSnmpManagers, blanks are kept here, so list index plus one always equals
             // the field number and no mapping list is needed.
             List destinations = getManagerList(DESTINATION_IP_PREFIX,  NUMBER_OF_MANAGERS, fd); 
             int i = 0;
             IPAddressUsable ipAddressUsable = null;
             String localText = loadKeyFromNNMProperty("form.snmp.error.ip.invalid");
             String protocolWarning = loadKeyFromNNMProperty("form.snmp.warning.disabled.ip.protocol");
             boolean ipIsValid = true;
             for (Iterator iterator = destinations.iterator(); iterator.hasNext();) {
                 String ip = (String) iterator.next(); 
                 ipAddressUsable = new IPAddressUsable(ip, cd.getControllerEntityMap()); 
                 i++;
                 if (!ipAddressUsable.isUsable()) { 
                     ipIsValid = false;
                     // The one-based counter names the field directly, e.g. the third entry puts
                     // its error on dest03; every entry, blank ones included, goes through
                     // IPAddressUsable.
                     cd.addError(DESTINATION_IP_PREFIX + "0" + String.valueOf(i), localText); 
                 } else if(!verifyEnabledIpProtocol(ipAddressUsable)) {
                     cd.getCardForm().setPropertyValue("failNotice", protocolWarning);
                 }
             } 
             Map duplicateMap = findDuplicates(destinations);
             if (duplicateMap.isEmpty()) {
                 // The saved list keeps any blank entries and always has four items.
                 snmp.setTrapDestination(destinations);
                 UnitUCTO ucto = getUnit();
                 ucto.setSnmp(snmp);
                 
                 if(ipIsValid) {
                     cycFacade.saveDestinations(ucto);
                 } 
             } else {
                 localText = loadKeyFromNNMProperty("form.snmp.error.duplicate.dest.ip"); 
                 for(Iterator it = duplicateMap.entrySet().iterator(); it.hasNext();) { 
                     Map.Entry managerMap = (Map.Entry)it.next();
                     // Key "1" becomes 2 and the error lands on dest02; no remapping is needed
                     // because nothing was removed from the list.
                     i = Integer.parseInt((String)managerMap.getKey()) + 1;
                     cd.addError(DESTINATION_IP_PREFIX + "0" + String.valueOf(i), localText); 
                 }
             }

         } catch (ApplicationException ex) {
             logger.log(Level.SEVERE,
                     "Unaable to save SNMP Destination node information", ex);
             addErrorMesssage("form.snmp.destinations.error.unable.to.save", ex);
         }  
    }
 
    /**
     * populates the feilds of snmp deck cards in the nnm.xml for the deck Id
     * 
     */
    @Override
    protected void populateCardImpl() 
    { 
        // Fills the card for the current deck with values fetched from the appliance.
        logger.info("snmp populate card()....");
        
        ControllerData cd = getControllerData(); 
        FormData fd = cd.getCardForm(); 
        String deckId = cd.getDeckId(); 
        CycUnitFacade cycFacade = getUnitFacade();
        SNMPTO snmp = null; 

        //cardId is used to refresh the card after performing the action.
        setCardId(deckId);    
      
      // After a save, the entered values are left as they are; only the system deck still gets its
      // enable options and a fresh description from the appliance.
      if (!populate) {
          if("snmpSystem".equals(deckId)) {
              Map option = getOptionValues("form.snmp.enable");
              fd.getPropertyOptionsMap("enable").putAll(option);
              
              try {
                  String sysDesc = cycFacade.getSystemDescription(getUnit());
                  fd.setPropertyValue("desc",  sysDesc);
              } catch (ApplicationException ex) {
                  logger.log(Level.SEVERE,
                          "Unable to get System Description from the appliance",
                          ex);
                  addErrorMesssage("form.snmp.system.error.unable.to.populate",
                          ex);    
              }
          }
          return;
      }
            
         
         // Each deck fetches only its own data; the system and managers decks both use
         // getSystemInfoAndManagers.
         if("snmpSystem".equals(deckId)) {  
             
             try {
                 snmp = cycFacade.getSystemInfoAndManagers(getUnit()); 
                 
                 Map option = getOptionValues("form.snmp.enable");
                 fd.getPropertyOptionsMap("enable").putAll(option);
                 
                 fd.setPropertyValue("desc",
                         snmp.getSystemDescription());
                 // The flag is written as "true" or "false", the text saveSnmpSystem reads back.
                 fd.setPropertyValue("enable",
                         String.valueOf(snmp.getIsSnmpEnabled()));
                 fd.setPropertyValue("name", snmp
                         .getSystemName());
                 fd.setPropertyValue("contact", snmp
                         .getSystemContact()); 
             } catch (ApplicationException ex) {
                 logger.log(Level.SEVERE,
                         "Unable to get SNMP System information from the appliance",
                         ex);
                 addErrorMesssage("form.snmp.system.error.unable.to.populate",
                         ex);    
             } 

         } else if("snmpManagers".equals(deckId)) {  
             
             try {
                 snmp = cycFacade.getSystemInfoAndManagers(getUnit());
                 List mgrs = snmp.getManagers();
                 // Writes IP01 onward from the appliance's list; populateManagers handles short or
                 // empty lists.
                 populateManagers(MANAGER_IP_PREFIX, mgrs, NUMBER_OF_MANAGERS, fd);
             } catch (ApplicationException ex) {
                 logger.log(Level.SEVERE,
                         "uable to get SNMP Managers information from the appliance",
                         ex);
                 addErrorMesssage("form.snmp.managers.error.unable.to.populate",
                         ex);    
             } 

         } else if ("snmpCommunity".equals(deckId)) { 
             try { 
                 snmp = cycFacade.getSNMPCommunities(getUnit());
                 
                 fd.setPropertyValue("commRead", snmp
                                 .getReadCommunity());
                 fd
                         .setPropertyValue(
                                 "commWrite", snmp
                                         .getReadWriteCommunity());
                 fd.setPropertyValue("commTrap",
                         snmp.getTrapCommunity()); 

             } catch (ApplicationException ex) {
                 logger.log(Level.SEVERE,
                         "Unable to get SNMP Community information from the appliance",
                         ex);
                 addErrorMesssage("form.snmp.community.error.unable.to.populate", ex);    
             } 
         } else if("snmpDestinations".equals(deckId)) {  

             try {
                 snmp = cycFacade.getDestinations(getUnit()); 
                 List destination = snmp.getTrapDestination(); 
                 
                 populateManagers(DESTINATION_IP_PREFIX, destination, NUMBER_OF_MANAGERS, fd);
             } catch (ApplicationException ex) {
                 logger.log(Level.SEVERE,
                         "uable to get SNMP Destinations information from the appliance",
                         ex);
                 addErrorMesssage("form.snmp.destinations.error.unable.to.populate",
                         ex);    
             } 
         } else {
             logger.log(Level.INFO, "no deck id found in nnm.xml ");
         } 
         
        }  
     
    /**
     * Writes list items to numbered fields: the property plus a zero-padded number below 10, the
     * plain number from 10 on. A null or empty list becomes maxCount blanks so every field is
     * cleared. A shorter non-empty list writes only its own items and leaves later fields
     * untouched, e.g. ["a","b"] with IP sets IP01 and IP02 but not IP03 or IP04. A longer list
     * stops at maxCount.
     */
    private void populateManagers(String property, List list, int maxCount, FormData form){
        // If we have a null or empty list, then we will fill in the values with blank strings
        if (list == null || list.size() == 0) {
            list = new ArrayList();
            for (int i=0; i < maxCount; i++){
                list.add("");
            }
        }
        
        ListIterator iter = list.listIterator();
        // set the max number of valid rows
        for (int count = 1; (iter.hasNext()) && (count <= maxCount); count++ ){
           
            if (count < 10){    
                form.setPropertyValue(property + "0" + count, iter.next().toString());
            }else {
                form.setPropertyValue(property + count, iter.next().toString());
            }   
        }

    }
    
    /**
     * Reads exactly maxCount fields with the same naming as populateManagers and turns a missing
     * property into an empty string, so the list always has maxCount entries and no nulls; e.g.
     * prefix dest with 4 reads dest01 to dest04.
     */
    private List getManagerList(String property, int maxCount, FormData form){
        List list = new ArrayList();
        String data = null;
        for (int count = 1; (count <= maxCount); count++ ){
            if (count < 10){    
                data = form.getPropertyValue(property + "0" + count);
            } else {
                data = form.getPropertyValue(property + count);
            }
            
            list.add(data == null ? "" : data);
        }
    
        return list;
    } 

    /**
     * Protected, so a subclass can supply another facade; every save and load in this class goes
     * through it.
     */
    protected CycUnitFacade getUnitFacade() {
        return CycUnitFacade.getInstance();
    }
      
}
