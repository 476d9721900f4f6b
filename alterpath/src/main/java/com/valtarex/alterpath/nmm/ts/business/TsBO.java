/*
 * Business operations for a terminal-server appliance, exposed as a lazily created singleton that
 * forwards most calls to a TsUnitDAO held in a static field set by the private constructor. Many
 * methods wrap any DAO exception in a BusinessException, while the thin pass-through methods let
 * DAO exceptions propagate unchanged. pushPullNames copies port names between the appliance
 * configuration and the DSView repository, mergeAlerts reloads and resaves port data around an
 * alert change, and saveSinglePortsStatus hands a one-port change to TsConnectionFacade.
 */
package com.valtarex.alterpath.nmm.ts.business;

import com.valtarex.alterpath.common.business.ConnectionFacade;
import com.valtarex.alterpath.common.business.UnitBO;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.BusinessException;
import com.valtarex.alterpath.common.resource.BaseDAO;
import com.valtarex.alterpath.common.resource.UnitDAOFactory;
import com.valtarex.alterpath.common.to.ConnectionUCTO;
import com.valtarex.alterpath.common.to.DiscoveryInfoTO;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.VersionInfoUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.alterpath.nmm.ts.configfile.TsPslaveConfigParser;
import com.valtarex.alterpath.nmm.ts.resource.TsUnitDAO;
import com.valtarex.alterpath.nmm.ts.to.TsConnectionUCTO;
import com.valtarex.alterpath.nmm.ts.to.TsUnitUCTO;
import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/***************************************************************************
 * The TsBO class contains the code required to handle the business logic for Ts.
 * This is done in the form of a singleton.
 */
public class TsBO extends UnitBO

{
    private static final Logger M_LOGGER = LoggerUtil.getLogger();
       
    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static TsBO singleton = null;

    /**
     * Static and assigned only in the constructor, so every delegate shares the DAO created for
     * the single instance.
     */
    private static TsUnitDAO dao = null;
    
    /**
     * Used as a prefix in firmwareUpgrade's log line and exception message.
     */
    private static String CNAME = "TsBO";
    
    /**
     * Singleton.
     * 
     * @throws ApplicationException
     */
    public static synchronized TsBO getInstance() throws ApplicationException {
        // The method is synchronized, so concurrent first calls cannot create two instances and
        // overwrite the static dao twice.
        if( singleton == null) {
            singleton = new TsBO();
        }
        return singleton;
    }

    /**
     * Private constructor to enforce singleton behavior.
     */
    private TsBO() throws ApplicationException {
        // If the factory throws, the exception leaves getInstance before singleton is assigned, so
        // the next call tries again.
        dao = (TsUnitDAO) UnitDAOFactory.createDAO("com.valtarex.alterpath.nmm.ts.resource.TsUnitDAO");
    }

    /**
     * Retrieve the unit information from the Ts through the DAO. This method
     * does not retrieve status information from the Ts.
     * 
     * @return The TsUnitUCTO that was retrieved.
     * @throws ApplicationException
     */
    public TsUnitUCTO getUnitInformation(TsUnitUCTO unit) throws ApplicationException {
        TsUnitUCTO runit = null;
        try {
            // The cause is wrapped without a separate message, unlike the wrappers that pass
            // e.getMessage().
            runit = dao.getUnitInformation(unit);
        } catch(Exception e) {
            throw new BusinessException(e);
        }  
        return runit;
    }

    /**
     * Retrieve the status information from the Ts through the DAO.
     * 
     * @return The TsUnitUCTO that was retrieved.
     * @throws ApplicationException
     */
    public TsUnitUCTO getStatus(TsUnitUCTO unit) throws ApplicationException {
        TsUnitUCTO runit = null;
        
        try {
            runit = dao.getStatus(unit);         
        } catch(Exception e) {
            throw new BusinessException(e);
        }  
        return runit;
    }
    
    /**
     * Method to compare device model and nmm model.
     * @param unit
     * @throws ApplicationException
     * @return true if the two models are the same false if they are not
     */
    public boolean checkNMMMatchesModel(TsUnitUCTO unit) throws ApplicationException
    {
        TsUnitUCTO runit = null;
        try{
            // The DAO's comparison result is returned as is; only a failure is converted.
            return dao.checkNMMMatchesModel(unit);
        } catch(Exception e){
            throw new BusinessException(e.getMessage(), e);
        }
    }
    
    public String getPortConfigFileMd5(TsUnitUCTO unit) throws ApplicationException
    {
        String md5 = null;
        try{
            // The checksum string comes straight from the DAO; this method adds no calculation.
            md5 = dao.getPortConfigFileMd5(unit);
            return md5;
        } catch(Exception e){
            throw new BusinessException(e.getMessage(), e);
        }
    }
    public void firmwareUpgrade(UnitUCTO unit)throws ApplicationException{
    	// Logged at INFO before the DAO call, so the attempt is recorded even when the upgrade
    	// fails.
    	M_LOGGER.log(Level.INFO,"(" + CNAME + ".firmwareUpgrade): called.");
        try{
           dao.tsFwUpgrade(unit);
        } catch(Exception e){
            // The message is prefixed with the class and method name so the failure can be traced
            // in logs.
            throw new BusinessException("( " + CNAME + ".firmwareUpgrade):Exception "+ e.getMessage(), e);
        }
    }

    public TsUnitUCTO reboot(TsUnitUCTO unit) throws ApplicationException {
        TsUnitUCTO nunit = null;
        try {
            nunit = dao.reboot(unit);
        }catch(Exception e){
            throw new BusinessException(e.getMessage(), e);
        }
        return nunit;
    }
    
    /**
     * Save all pertinent Ts information to the Ts. 
     * 
     * @throws ApplicationException
     */
    public void saveUnitInformation(TsUnitUCTO unit) throws ApplicationException {
        try { 
            dao.saveUnitInformation(unit);
        } catch(Exception e) {
            // Logged at SEVERE before rethrowing, so the failure is recorded even if a caller
            // discards the exception.
            M_LOGGER.log(Level.SEVERE,"failed to save ports information", e);        
            throw new BusinessException(e.getMessage(), e);
        }
    }

    /**
     * Each nameList key is a port string and each value a List row. On push, that port's appliance
     * connection alias is set to the DSView name and the whole configuration is uploaded once
     * after the loop. On pull, the DSView target for that port is renamed to the appliance name
     * and written to the repository immediately.
     */
    public TsUnitUCTO pushPullNames(
    		UnitUCTO dsviewUnit, UnitUCTO unitUCTO,
            Map nameList, boolean push) throws ApplicationException {
        
        TsUnitUCTO unit = new TsUnitUCTO(unitUCTO);

        Set entries = nameList.entrySet();
        
        ConnectionFacade connFacade = ConnectionFacade.getInstance();

        TsPslaveConfigParser parser = TsPslaveConfigParser.getInstance();
        
        // The original configuration content is read before any alias changes, because
        // uploadConfiguration later merges the modified unit against it.
        InputStream originalUnitData = parser.getObjectForMergeAndFileContent(unit);
        
        // Both maps are keyed by port. Every nameList key must be present in the map for the
        // chosen direction, or the lookup yields null and the following call on it throws.
        Map map = connFacade.getPortToConnectionMap(unit.getConnectionList());
        Map dsmap = connFacade.getPortToConnectionMap(dsviewUnit.getConnectionList());
        
        Iterator i = entries.iterator();
        String port = null;
        while (i.hasNext()) { 
            Map.Entry entry = (Map.Entry)i.next();
            List row = (List) entry.getValue();

            port = (String) entry.getKey();

            // Both names are read for every row, whichever direction is chosen.
            String nameInAppliance = getNamesToPushPull("nameInAppliance", row, unitUCTO);
            String nameInDSView = getNamesToPushPull("nameInDSVIew",row, unitUCTO);
            

            if (push) {
                ConnectionUCTO conn = (ConnectionUCTO) map.get(port);
                conn.setAlias(nameInDSView);
            } else {
                ConnectionUCTO dsconn = 
                    (ConnectionUCTO) dsmap.get(port);
                TargetUCTO targ = dsconn.getTarget();
                targ.setName(nameInAppliance);
                Map updatedTargetMap = 
                    NmmHelper.getTargetMapForUpdate(dsconn);
                try {
                    // Repository updates happen one port at a time. A DSViewException stops the
                    // loop, and names already updated for earlier ports remain in DSView.
                    DSViewHelperFactory.getInstance().getDSViewInterface().
                        getRepositoryService().updateElement(updatedTargetMap);
                } catch(DSViewException d) {
                    throw new ApplicationException("Error saving "
                            + "configuration to flash", d, 
                            "general.savefail.errorMessage");
                }
            }
        }

        // Only the push direction writes to the appliance. The pull direction never uploads.
        if (push) {
            parser.uploadConfiguration(originalUnitData, unit);
        }
               
        return unit;
    }

    public VersionInfoUCTO getVersionInfo(TsUnitUCTO unit)throws ApplicationException {
        VersionInfoUCTO vinfo=null;
        try {
            vinfo=dao.getVersionInfo(unit);
        } catch(Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }  
        return vinfo;
    }
    
    /**
     * Merge the given alerts into the unit's appliance alerts and save the
     * ports information.
     * 
     * @param newUnit
     * @param alerts
     * @return the updated unit
     * @throws ApplicationException
     */
    public TsUnitUCTO mergeAlerts(TsUnitUCTO newUnit, AlertTO alerts) throws ApplicationException
    {
        // retrieve current ports information
        dao.getPortsInformation(newUnit);
        
        // With an empty alert list, only the DSView alarm flag is copied onto the alerts just
        // loaded from the appliance. Otherwise the whole AlertTO replaces them. For example, an
        // empty list with the flag true keeps the existing alerts and enables only the DSView
        // alarm.
        if(alerts.getAlertList().size() == 0)
        {
            newUnit.getApplianceAlertList().setDsviewAlarmEnable(alerts.isDsviewAlarmEnable());
        }
        else
        {
            newUnit.setApplianceAlertList(alerts);
        }
        
        
        
        // save ports information
        dao.savePortsInformation(newUnit);
        
        return newUnit;
        
    }
    
        
    	/**
    	 * Exposes the shared static DAO through the BaseDAO type.
    	 */
    	public BaseDAO getBaseDAO(){
    		return dao;
    	}
        
    	/**
    	 * This method and the next few pass DAO exceptions through unchanged, without
    	 * BusinessException wrapping.
    	 */
    	public void getPortsInformation(TsUnitUCTO unit)throws ApplicationException {
    		dao.getPortsInformation(unit);
    	}
    
    	public void savePortsInformation(TsUnitUCTO unit) throws ApplicationException {
    		dao.savePortsInformation(unit);
    	}

		public void flashUpdate(UnitUCTO unit) throws ApplicationException {
			dao.flashUpdate(unit);
		}

        /**
         * Package-private, so only classes in this package can load or store configuration files
         * by address.
         */
        File loadConfigurationFile(String ipAddress, boolean userOnly)
                throws ApplicationException {
            return dao.loadConfigurationFile(ipAddress, userOnly);
        }

        void storeConfigurationFile(String ipAddress, InputStream is,
                                           boolean userOnly)
                                                            throws ApplicationException {
            dao.storeConfigurationFile(ipAddress, is, userOnly);
        }

		public AuthenticationTypeTO getAuthenticationType(TsUnitUCTO unit) throws ApplicationException {
			   AuthenticationTypeTO authinfo=null;
		        try {
		            authinfo=dao.getAuthenticationType(unit);
		        }catch(Exception e) {
		            // Wrapped with the cause only, like getUnitInformation.
		            throw new BusinessException(e);
		        }
		        return authinfo;
		}

		public void saveAuthenticationType(TsUnitUCTO unit)throws ApplicationException {
			
	    try{
    		
	        dao.saveAuthenticationType(unit);
	      
	    } catch(Exception e){
	    	throw new BusinessException(e);	 	        
	   }			
		}
		
	    public boolean isPortValid(TsUnitUCTO unit, int port) throws ApplicationException {
	        
	        // No wrapping: the DAO's answer and any ApplicationException reach the caller
	        // directly.
	        return dao.isPortValid(unit, port);
	        
	        }

        /**
         * Forwards to the DAO's getInitialDiscoveryinfo.
         */
        public DiscoveryInfoTO getDiscoveryinfo(TsUnitUCTO unit) throws ApplicationException {
            return dao.getInitialDiscoveryinfo(unit);
        }

		public String getPortMode(TsUnitUCTO unit) throws ApplicationException {			
			return dao.getPortMode(unit);
		}

		public void savePortMode(TsUnitUCTO unit,boolean isConsole)
				throws ApplicationException {
			// The isConsole flag is passed through unchanged; this method does no mode
			// translation.
			dao.savePortMode(unit, isConsole);
		}

        /**
         * Builds a connection that carries only the enabled flag and the port number, so the
         * facade must find the matching configured port from those values. A portNumber of "3"
         * becomes port 3. A non-numeric string throws NumberFormatException before anything is
         * saved.
         */
        public void saveSinglePortsStatus(TsUnitUCTO unit, boolean status,String portNumber) throws ApplicationException {
                List selectedConnections = new ArrayList();
                TsConnectionUCTO conn = new TsConnectionUCTO();
                conn.setPortEnabled(status);
                conn.setAEndPort(Integer.parseInt(portNumber));
                selectedConnections.add(conn);
                TsConnectionFacade connFacade = TsConnectionFacade.getInstanceTs();
                connFacade.savePortsStatus(selectedConnections, unit);
        }
   
}
