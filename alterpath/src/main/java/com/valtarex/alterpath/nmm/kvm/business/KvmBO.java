/*
 * Business layer for KVM appliances, built as a lazily created singleton that sends each operation
 * to a KvmUnitDAO obtained from UnitDAOFactory. Most methods log a failure and rethrow it, either
 * as a BusinessException or as the original ApplicationException. Several methods follow a
 * read-modify-write order: they first read the pslave or kvmd configuration into a Map, then
 * change fields on the unit, then pass that same Map back to the matching save call. The name-sync
 * methods compare names supplied by DSView with connection and cascade names. pushNames answers
 * with a success or failure code for every path it was given.
 */
package com.valtarex.alterpath.nmm.kvm.business;

import com.valtarex.alterpath.common.business.ConnectionFacade;
import com.valtarex.alterpath.common.business.UnitBO;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.BusinessException;
import com.valtarex.alterpath.common.resource.UnitDAOFactory;
import com.valtarex.alterpath.common.to.AbstractConnectionUCTO;
import com.valtarex.alterpath.common.to.AuthenticationServerUCTO;
import com.valtarex.alterpath.common.to.ConnectionUCTO;
import com.valtarex.alterpath.common.to.DiscoveryInfoTO;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.VersionInfoUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.common.to.base.snmp.SNMPTO;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.NmmHelper;
import com.valtarex.alterpath.nmm.kvm.resource.KvmUnitDAO;
import com.valtarex.alterpath.nmm.kvm.to.KvmCascadeTO;
import com.valtarex.alterpath.nmm.kvm.to.KvmConnectionUCTO;
import com.valtarex.alterpath.nmm.kvm.to.KvmPPPUCTO;
import com.valtarex.alterpath.nmm.kvm.to.KvmUnitUCTO;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.RepositoryService;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KvmBO extends UnitBO
{

	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static KvmBO singleton = null;

	/**
	 * Static, yet assigned only inside the private constructor, so it is null until getInstance
	 * has run once.
	 */
	private static KvmUnitDAO dao           = null;

	/**
	 * Class-name prefix used in log messages.
	 */
	private static String CNAME             = "KvmBO";

	private static final Logger M_LOGGER = LoggerUtil.getLogger();

	/**
	 * The method is synchronized, so concurrent first calls still construct only one instance and
	 * create the DAO only once.
	 */
	public static synchronized KvmBO getInstance() throws ApplicationException
	{
		if (singleton == null)
			singleton = new KvmBO();
		return singleton;
	}

	private KvmBO() throws ApplicationException
	{
		dao = (KvmUnitDAO) UnitDAOFactory
				.createDAO("com.valtarex.alterpath.nmm.kvm.resource.KvmUnitDAO");
	}

	/**
	 * An ApplicationException from the DAO is rethrown unchanged so callers keep its specific
	 * type; any other exception is wrapped in a BusinessException. Both are logged first.
	 */
	public KvmUnitUCTO getUnitInformation(KvmUnitUCTO unit, DiscoveryInfoTO discoveryInfo) throws ApplicationException
	{
		KvmUnitUCTO runit = null;

		try
		{
			runit = dao.getUnitInformation(unit, discoveryInfo);
		} catch (ApplicationException e)
		{
			M_LOGGER.log(Level.SEVERE, "unable to get info from appliance", e);
			throw e;
		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE, "unable to get info from appliance", e);
			throw new BusinessException(e);
		}

		return runit;
	}

	/**
	 * Passes the selector "ALL" to the DAO's update. The GENERAL, STATION and PORT variants below
	 * differ only in that string. The wrapped exception keeps the original message.
	 */
	public void saveUnitInformation(KvmUnitUCTO unit) throws ApplicationException
	{
		try
		{
			dao.updateUnitInformation(unit, "ALL");
		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE, "Failed to save kvm unit information", e);
			throw new BusinessException(e.getMessage(), e);
		}
	}

	public void saveGeneralInformation(KvmUnitUCTO unit) throws ApplicationException
	{
		try
		{
			dao.updateUnitInformation(unit, "GENERAL");
		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE, "Failed to save kvm unit information", e);
			throw new BusinessException(e.getMessage(), e);
		}
	}

	public void saveStationInformation(KvmUnitUCTO unit) throws ApplicationException
	{
		try
		{
			dao.updateUnitInformation(unit, "STATION");
		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE, "Failed to save kvm unit information", e);
			throw new BusinessException(e.getMessage(), e);
		}
	}

	public void savePortInformation(KvmUnitUCTO unit) throws ApplicationException
	{
		try
		{
			dao.updateUnitInformation(unit, "PORT");
		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE, "Failed to save kvm unit information", e);
			throw new BusinessException(e.getMessage(), e);
		}
	}

	/**
	 * Unit's firmware Updgrade.
	 * 
	 * <P>
	 * 
	 * @param unit
	 *            - the unit whose firmware is upgraded.
	 * 
	 * @throws ApplicationException
	 */
	
	public void firmwareUpgrade(UnitUCTO unit) throws ApplicationException
	{
		// This method has no separate ApplicationException branch, so whatever Exception reaches
		// the catch below is wrapped in a new BusinessException.
		M_LOGGER.log(Level.INFO, "(" + CNAME + ".firmwareUpgrade): called.");
		try {
			this.dao.kvmFwUpgrade(unit);
		} catch (Exception e) {
			M_LOGGER.log(Level.SEVERE, "unable to upgrade unit's FW ip=" + unit.getAddress(), e);
			throw new BusinessException(e);
		}
	}

	/**
	 * Uses the same two-branch error handling as getUnitInformation.
	 */
	public String getSystemFPGA_Version(KvmUnitUCTO unit) throws ApplicationException
	{

		try
		{
			return dao.getKvmSystemFPGA_Version(unit);
		} catch (ApplicationException e)
		{
			M_LOGGER.log(Level.SEVERE, "unable to get unit's getSystemFPGA_Version ip="
					+ unit.getAddress(), e);
			throw e;
		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE, "unable to get unit's getSystemFPGA_Version ip="
					+ unit.getAddress(), e);
			throw new BusinessException(e);
		}

	}

	/**
	 * Same pattern as getSystemFPGA_Version, but reads the mux version.
	 */
	public String getMuxFPGA_Version(KvmUnitUCTO unit) throws ApplicationException
	{

		try
		{
			return dao.getKvmMuxFPGA_Version(unit);
		} catch (ApplicationException e)
		{
			M_LOGGER.log(Level.SEVERE, "unable to get unit's MuxFPGA_Version ip="
					+ unit.getAddress(), e);
			throw e;
		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE, "unable to get unit's MuxFPGA_Version ip="
					+ unit.getAddress(), e);
			throw new BusinessException(e);
		}

	}

	public List<AuthenticationServerUCTO> getAuthenticationServers(KvmUnitUCTO unit)
			throws BusinessException
	{

		List l = null;
		try
		{
			// The DAO's raw List is returned as-is under the generic return type, with no element
			// check.
			l = dao.getAuthenticationServers(unit);

		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE, "unable to get unit's AuthenticationServers  ip="
					+ unit.getAddress(), e);
			throw new BusinessException(e);
		}

		return l;

	}

	public void saveAuthenticationServers(KvmUnitUCTO unit,
			List<AuthenticationServerUCTO> authenticationServerUctos) throws BusinessException
	{
		try
		{
			dao.saveAuthenticationServers(unit, authenticationServerUctos);
		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE, "unable to save unit's AuthenticationServers ip="
					+ unit.getAddress(), e);
			throw new BusinessException(e);
		}
	}

	public VersionInfoUCTO getVersionInfo(KvmUnitUCTO unit) throws BusinessException
	{

		VersionInfoUCTO vinfo = null;

		try
		{
			vinfo = dao.getVersionInfo(unit);

		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE, "unable to get unit's VersionInfo ip=" + unit.getAddress(),
					e);
			throw new BusinessException(e);
		}

		return vinfo;

	}

	public SNMPTO getSNMPInfo(KvmUnitUCTO unit) throws BusinessException
	{

		// The DAO result replaces this instance; on any failure the method throws, so the caller
		// gets either the DAO's object or an exception.
		SNMPTO sinfo = new SNMPTO();

		try
		{
			sinfo = dao.getSNMPInfo(unit);

		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE, "unable to get unit's SNMPInfo ip=" + unit.getAddress(), e);
			throw new BusinessException(e);
		}

		return sinfo;

	}

	public void saveSNMPInfo(KvmUnitUCTO unit, SNMPTO snmp) throws BusinessException
	{
		
		try
		{
			dao.saveSNMPInfo(unit, snmp);
		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE, "unable to save unit's SNMPInfo ip=" + unit.getAddress(), e);
			throw new BusinessException(e);
		}

	}

	/**
	 * Returns the DAO's list directly; element types are not checked here.
	 */
	public List getActiveSessions(KvmUnitUCTO unit) throws BusinessException
	{
		List l = null;
		try
		{
			l = dao.getActiveSessions(unit);

		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE, "unable to get  unit's ActiveSessions ip="
					+ unit.getAddress(), e);
			throw new BusinessException(e);

		}

		return l;

	}

	/**
	 * Replaces the unit's alert list and saves the whole unit through saveUnitInformation. DAO
	 * exceptions are neither logged nor wrapped here, and the same unit instance is returned.
	 */
	public KvmUnitUCTO mergeAlerts(KvmUnitUCTO newUnit, AlertTO alerts) throws ApplicationException
	{

		newUnit.setApplianceAlertList(alerts);
		dao.saveUnitInformation(newUnit);

		return newUnit;
	}
	
	public KvmPPPUCTO getAuxPortInfo(KvmUnitUCTO unit) throws BusinessException
	{

		// As in getSNMPInfo, this default is replaced by the DAO result or the method throws.
		KvmPPPUCTO kvmPPPUCTO = new KvmPPPUCTO();
		try
		{
			kvmPPPUCTO = dao.getAuxPortInfo(unit);

		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE, "unable to get  unit's AuxPortInfo ip=" + unit.getAddress(),
					e);
			throw new BusinessException(e);

		}

		return kvmPPPUCTO;

	}

	public void saveAuxPortInfo(KvmUnitUCTO unit, KvmPPPUCTO kvmPPPUCTO) throws BusinessException
	{
		try
		{
			dao.saveAuxPortInfo(unit, kvmPPPUCTO);
		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE, "unable to save unit's AuxPortInfo ip=" + unit.getAddress(),
					e);
			throw new BusinessException(e);
		}

	}

	public AuthenticationTypeTO getAuthenticationType(KvmUnitUCTO unit) throws ApplicationException
	{

		AuthenticationTypeTO authinfo = null;

		try
		{
			authinfo = dao.getAuthenticationType(unit);

		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE,
					"unable get unit's AuthenticationType ip=" + unit.getAddress(), e);
			throw new BusinessException(e);
		}

		return authinfo;

	}

	public void saveAuthenticationType(KvmUnitUCTO unit) throws ApplicationException
	{
		
		try
		{
			dao.saveAuthenticationType(unit);
		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE, "unable get save unit's AuthenticationType ip=" + unit.getAddress(), e);
			throw new BusinessException(e);
		}
	}
	
	/**
	 * Wraps failures with the original message kept, like the save methods above.
	 */
	public void reboot(KvmUnitUCTO unit) throws ApplicationException{
		
		try
		{
			dao.reboot(unit);
		} catch (Exception e)
		{
			M_LOGGER.log(Level.SEVERE,
					"unable get save unit's AuthenticationType ip=" + unit.getAddress(), e);
			throw new BusinessException(e.getMessage(), e);
		}
		
	}
	
	/**
	 * Direct delegation: DAO exceptions reach the caller unlogged.
	 */
	public void flashUpdate(UnitUCTO unit) throws ApplicationException
	{
    	dao.flashUpdate(unit);
	}

	/**
	 * Package-private: configuration file transfer by IP address, handed straight to the DAO with
	 * no logging or wrapping.
	 */
	File loadConfigurationFile(String ipAddress, boolean userOnly)
			throws ApplicationException
	{
		return dao.loadConfigurationFile(ipAddress, userOnly);
	}

	void storeConfigurationFile(String ipAddress, InputStream is,
			boolean userOnly) throws ApplicationException
	{
		dao.storeConfigurationFile(ipAddress, is, userOnly);
	}

	/**
	 * Failures are wrapped with their message but not logged.
	 */
	public String getPortConfigFileMd5(KvmUnitUCTO unit) throws ApplicationException
	{
		String md5=null;
        try {
			md5 = dao.getPortConfigFileMd5(unit); 
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}
		return md5;
	}

	/**
	 * Returns the object the DAO produces; any failure is wrapped in a BusinessException.
	 */
	public KvmUnitUCTO getStatus(KvmUnitUCTO unit) throws ApplicationException 
	{
		KvmUnitUCTO runit = null;
		
		try
		{
			runit = dao.getStatus(unit);
		}
		catch (Exception e)
		{
			throw new BusinessException(e);
		}

		return runit;
	}

	public AlertTO getApplianceAlert(UnitUCTO unit) throws ApplicationException
	{
		// The map returned by the pslave read is discarded; the result is read from the unit
		// afterwards, so it reflects what the DAO set on the unit.
		dao.getInformationFromPslaveFile(unit, false);
		return unit.getApplianceAlertList();
	}
	
	public void saveApplianceAlert(UnitUCTO unit) throws ApplicationException
	{
		// Taken before the file read so the caller's alerts survive even if that read resets the
		// unit's alert list.
		AlertTO alertTo = unit.getApplianceAlertList();
		Map fileContent = dao.getInformationFromPslaveFile(unit, false);
		// When DSView alarms are off and no alerts are listed, only the enable flag is copied onto
		// the alert list now on the unit. Otherwise the caller's whole AlertTO is put back.
		if (!alertTo.isDsviewAlarmEnable() && (alertTo.getAlertList()==null || alertTo.getAlertList().size()==0))
			unit.getApplianceAlertList().setDsviewAlarmEnable(alertTo.isDsviewAlarmEnable());
		else	
			unit.setApplianceAlertList(alertTo);
		// The map read above is passed back so the save writes against the file content it was
		// loaded from.
		dao.saveInformationToPslaveFile(unit, fileContent);
	}
	
	public UnitUCTO getUnitAndSerialPortInformation(UnitUCTO unit) throws ApplicationException
	{
		// Fills the given unit from the pslave file and returns the same instance.
		dao.getInformationFromPslaveFile(unit, false);
		return unit;
	}
	
	public void saveDataLoogingConfiguratoin(UnitUCTO unit) throws ApplicationException
	{
		// Captured before the read for the same reason as in saveApplianceAlert, then restored
		// before the save.
		boolean dlaStatus = unit.getIsDlaEnabled();
		Map fileContent = dao.getInformationFromPslaveFile(unit, false);
		unit.setIsDlaEnabled(dlaStatus);
		dao.saveInformationToPslaveFile(unit, fileContent);
	}
	
	/**
	 * The DAO's list of cascaded units is returned unchanged; failures are wrapped without
	 * logging.
	 */
	public List getCascadeList(KvmUnitUCTO unit) throws BusinessException
	{
		List l = null;
		try
		{
			l= dao.getCascadedUnitlist(unit);

		} catch(Exception e)
		{
			throw new BusinessException(e);
		}
		return l;
	}
	
	public void getPortsInformation(KvmUnitUCTO unit) throws ApplicationException
	{
		// Same read as getUnitAndSerialPortInformation but with the flag true; the returned map is
		// discarded.
		dao.getInformationFromPslaveFile(unit, true);
	}

	public Map pushNames(UnitUCTO kvm, Map dsviewNamesMap) throws ApplicationException
	{
		// Accepts 1 to 16 characters that start and end with a letter or digit, with _, - or .
		// allowed in between. For example "a" and "srv-01" match, while "-x" and any 17-character
		// name do not.
		final String	M_NAME_REGEX="^([0-9a-zA-Z][0-9a-zA-Z_\\-\\.]{0,14})?[0-9a-zA-Z]$";
		String resultCode=null;
		
		Map resultMap=new HashMap();
		// Fixed DSView path. A valid name under it is written to the unit's last connection;
		// unhandled paths that start with it are reported as success at the end.
		String pmConnPath="avctRoot|1,avctSpc,ttyA1";
		KvmUnitUCTO kvmUnit=new KvmUnitUCTO(kvm);
		// The kvmd map is read before any change so it can be handed back to saveKvmConnections.
		Map kvmdConfFileContent=dao.getKvmConnections(kvmUnit);
		boolean atLeastOneKvmNameChanged=false,uploadPslaveConfiguration=false;
		
		// Each cascade entry is keyed by its User2 port and, when non-zero, also by its User1
		// port. For example, User2 3 and User1 5 give keys "3" and "5", both pointing to the same
		// entry.
		Map cascadedPortToCascadedUCTOMap=new HashMap();
		KvmCascadeTO cascaded=null;
		ListIterator cascadIter=kvmUnit.getCascadedDeviceList().listIterator();
		
		while(cascadIter.hasNext())
		{
			cascaded=(KvmCascadeTO)cascadIter.next();
			cascadedPortToCascadedUCTOMap.put(Integer.toString(cascaded.getCascadedUser2Port()), cascaded);
			if(cascaded.getCascadedUser1Port()!=0)
			{
				cascadedPortToCascadedUCTOMap.put(Integer.toString(cascaded.getCascadedUser1Port()), cascaded);
			}
		}
		
		KvmConnectionUCTO kvmConnection=null,slaveConn=null;
		
		String nameInDsView=null;
		Map psalveFile=null;
		
		ListIterator kvmMasterConnIterator=kvmUnit.getConnectionList().listIterator();
		while(kvmMasterConnIterator.hasNext())
		{
			kvmConnection=(KvmConnectionUCTO)kvmMasterConnIterator.next();
			String connPath=createElementRelationShipForMasterConnectionPath(kvmConnection);
			// Connections whose path is not in dsviewNamesMap are skipped and get no result in
			// this loop.
			nameInDsView = (String)dsviewNamesMap.get(connPath);
			if(nameInDsView==null)
			{
				continue;
			}
			// A null lookup means the connection's port belongs to no cascade entry, so the name
			// goes to the connection alias.
			cascaded=(KvmCascadeTO)cascadedPortToCascadedUCTOMap.get(Integer.toString(kvmConnection.getAEndPort()));
			// nameInDsView is non-null here, so the name is always checked against the pattern.
			boolean isNameValid=(nameInDsView==null?false:nameInDsView.matches(M_NAME_REGEX));
			if(cascaded==null)
			{
				if(isNameValid && !kvmConnection.getAlias().equals(nameInDsView))
				{
					atLeastOneKvmNameChanged=true;
					kvmConnection.setAlias(nameInDsView);
					resultCode="avctSuccess";
				}
				else if(isNameValid)
				{
					resultCode="avctSuccess";
				}
				else
				{
					resultCode="avctFailed";
				}
				resultMap.put(connPath,resultCode);
			}
			else if(cascaded.getCascadedUser2Port()==kvmConnection.getAEndPort())
			{
				boolean hasUser1Port=cascaded.getCascadedUser1Port()!=0;
				// Uses the User1 port as both port and id. For example, User1 5 gives
				// "avctRoot|5,avctKvm,5"; with User1 0 it is "avctRoot|0,avctKvm,0", which is only
				// looked up and never reported.
				String alternativePath="avctRoot"+"|"+
				cascaded.getCascadedUser1Port()
				+","+"avctKvm"+","+cascaded.getCascadedUser1Port();
				// If the name under the User2 path is invalid, the alternative path is tried. An
				// absent alternative keeps isNameValid false.
				if(!isNameValid)
				{
					nameInDsView=(String)dsviewNamesMap.get(alternativePath);
					isNameValid=nameInDsView==null?isNameValid:nameInDsView.matches(M_NAME_REGEX);
				}
				// For cascades the DSView name becomes the cascade device name, not the connection
				// alias.
				if(isNameValid && !cascaded.getCascadedDeviceName().equals(nameInDsView))
				{
					atLeastOneKvmNameChanged=true;
					cascaded.setCascadedDeviceName(nameInDsView);
					resultCode="avctSuccess";
				}
				else if(isNameValid)
				{
					resultCode="avctSuccess";
				}
				else
				{
					resultCode="avctFailed";
				}
				
				resultMap.put(connPath, resultCode);
				// The same result code is reported under both paths that describe this cascade.
				if(hasUser1Port && dsviewNamesMap.containsKey(alternativePath))
				{
					resultMap.put(alternativePath, resultCode);
				}
				
				if((kvmConnection.getConnectionList()!=null) && (kvmConnection.getConnectionList().size()>0))
				{
					// Each slave gets two candidate paths by appending "|port,type,id" to connPath
					// and to alternativePath. A valid name under the User2 form wins over the
					// User1 form.
					ListIterator slaveConnsIter=kvmConnection.getConnectionList().listIterator();
					
					while(slaveConnsIter.hasNext())
					{
						slaveConn=(KvmConnectionUCTO)slaveConnsIter.next();
						String user2Path=createElementRelationShipForSlaveConnectionPath(connPath,slaveConn);
						String user1Path=createElementRelationShipForSlaveConnectionPath(alternativePath,slaveConn);
						nameInDsView = (String)dsviewNamesMap.get(user2Path);
						isNameValid=nameInDsView==null?false:nameInDsView.matches(M_NAME_REGEX);
						
						if(!isNameValid)
						{
							nameInDsView = (String)dsviewNamesMap.get(user1Path);
							isNameValid=nameInDsView==null?isNameValid:nameInDsView.matches(M_NAME_REGEX);
						}
						
						if(isNameValid && !slaveConn.getAlias().equals(nameInDsView))
						{
							atLeastOneKvmNameChanged=true;
							slaveConn.setAlias(nameInDsView);
							resultCode="avctSuccess";
						}
						else if(isNameValid)
						{
							resultCode="avctSuccess";
						}
						else
						{
							resultCode="avctFailed";
						}
						// Results are recorded only for paths DSView actually sent, and the User1
						// form only when the cascade has a User1 port.
						if(dsviewNamesMap.containsKey(user2Path))
						{
						    resultMap.put(user2Path, resultCode);
						}
						if(hasUser1Port && dsviewNamesMap.containsKey(user1Path))
						{
							resultMap.put(user1Path, resultCode);
						}
					}
				}
			}//MASTER AND SIAVES OF A Tier2 in cascade table (kvm dsview UCTO)
		}//for each connection in kvm UCTO
		
		if(dsviewNamesMap.containsKey(pmConnPath))
		{
			String ipduname=(String)dsviewNamesMap.get(pmConnPath);

			if(ipduname!=null && ipduname.matches(M_NAME_REGEX))
			{
				resultMap.put(pmConnPath, "avctSuccess");
				// The pslave map is read only for a valid name and kept for the save at the end.
				psalveFile=dao.getInformationFromPslaveFile(kvmUnit, false);
				// Only the last connection in the list is considered. Its alias changes only if
				// its type is avctSpc and the name differs.
				ConnectionUCTO ipdu=(ConnectionUCTO)kvmUnit.getConnectionList().get(kvmUnit.getConnectionList().size()-1);
				
				if("avctSpc".equals(ipdu.getConnType()) &&
						!(ipduname).equals(ipdu.getAlias()))
				{
					ipdu.setAlias(ipduname);
					uploadPslaveConfiguration=true;
				}
			}
			else
			{
				resultMap.put(pmConnPath, "avctFailed");
			}
		}
		/*
		 * need to upload the psalve file first since its contents will be translated
		 *  to a partial kvm cascade information with non-cascade and unregistered unit connections(serials).
		 *  we want to overwrite all the names with dsview push even if we cant update pslave or kvmd configurations files.
		 *  
		 */
		
		if(uploadPslaveConfiguration)
		{
			dao.saveInformationToPslaveFile(kvmUnit, psalveFile);
		}
		if(atLeastOneKvmNameChanged)
		{
			// Writes back using the kvmd map read at the start, after all alias and cascade-name
			// changes have been applied to kvmUnit.
			dao.saveKvmConnections(kvmUnit, kvmdConfFileContent);
		}
		
		// Ensures every path DSView sent gets a code. Unreported paths that start with pmConnPath,
		// such as "avctRoot|1,avctSpc,ttyA1|2,x,y", become avctSuccess without any change; all
		// other unreported paths become avctFailed.
		Iterator connectionPathiter=dsviewNamesMap.entrySet().iterator();
		Map.Entry e=null;
		while(connectionPathiter.hasNext())
		{
			e=(Map.Entry)connectionPathiter.next();
			if(!resultMap.containsKey(e.getKey()))
			{
				if(e.getKey().toString().indexOf(pmConnPath)==0)
				{
					resultMap.put(e.getKey(), "avctSuccess");
					continue;
				}
				resultMap.put(e.getKey(), "avctFailed");
			}
		}
		
		return resultMap;
	}

	/**
	 * Builds a top-level path from the root element and the connection's port, type and id.
	 */
	private String createElementRelationShipForMasterConnectionPath(ConnectionUCTO masterCollection)
	{
		/*
		 * master path - avctRoot|1,avctKVM,281070
		 * slave path - avctRoot|1,avctKVM,281070|1,avctLocal,1
		 */
		final String	KVM_ROOT_ELEMENT_RELATIONSHIP="avctRoot";
		String relationShip=KVM_ROOT_ELEMENT_RELATIONSHIP+"|"+
		masterCollection.getAEndPort()+","+
		masterCollection.getConnectionType()+","+masterCollection.getId();
		return relationShip;
	}
	
	/**
	 * Appends one "|port,type,id" segment to a master path. pushNames calls it with both the User2
	 * and the User1 form of the master path.
	 */
	private String createElementRelationShipForSlaveConnectionPath(String masterPath,
			ConnectionUCTO connection)
	{
		return masterPath+"|"+connection.getAEndPort()+","+connection.getConnectionType()+
				","+connection.getId(); 
	}
	
	public KvmUnitUCTO pushCascadedNames(List cascadedList, UnitUCTO unit) throws ApplicationException
	{
		// The cascade list is taken from kvm after getKvmConnections has run on it, and matched
		// entries are edited in that list so the save below writes them.
		KvmUnitUCTO kvm = new KvmUnitUCTO(unit);
		Map fileContent = dao.getKvmConnections(kvm);
		List allCascadedList=kvm.getCascadedDeviceList();
		boolean atLestOneNameChanged=false;
		
		ListIterator cascadIter=cascadedList.listIterator();
		
		while(cascadIter.hasNext())
		{
			KvmCascadeTO     cascaded=(KvmCascadeTO)cascadIter.next();
			// Matching relies on KvmCascadeTO.equals through List.indexOf; incoming entries with
			// no match are ignored.
			int indexOfCascaded = allCascadedList.indexOf(cascaded);

        	if (indexOfCascaded >= 0)
        	{
        		KvmCascadeTO cascadeFromFile=(KvmCascadeTO)allCascadedList.get(indexOfCascaded);
        		
        		String newSlaveName = cascaded.getCascadedDeviceName();
        		
        		// Same 1-to-16-character name pattern as pushNames; null, invalid and unchanged
        		// names are skipped.
        		if(newSlaveName!=null && newSlaveName.matches("^([0-9a-zA-Z][0-9a-zA-Z_\\-\\.]{0,14})?[0-9a-zA-Z]$") &&
        				!cascadeFromFile.getCascadedDeviceName().equals(newSlaveName))
        		{
        			atLestOneNameChanged=true;
        			cascadeFromFile.setCascadedDeviceName(newSlaveName);
        		}
        	}
		}
		// The kvmd file is rewritten only if some name changed, using the map read before the
		// edits.
		if(atLestOneNameChanged)
		{
		    dao.saveKvmConnections(kvm, fileContent);
		}
		return kvm;
	}

	public void pushPullNames(UnitUCTO dsviewUnit, UnitUCTO aunit, Map nameList, boolean push) throws
			ApplicationException
	{

		// Each nameList key is a port string, optionally followed by ",..."; each value is a list
		// holding the appliance name at index 0 and the DSView name at index 1.
		KvmUnitUCTO unit = new KvmUnitUCTO(aunit);

		ConnectionFacade connFacade = ConnectionFacade.getInstance();
		Iterator i = nameList.entrySet().iterator();
		String port = null;
		try 
		{
			// Pull direction: the appliance name is copied into matching DSView targets through
			// the repository service.
			if(!push) 
			{
				List dsviewConnectonList = dsviewUnit.getConnectionList();
				RepositoryService service = DSViewHelperFactory.getInstance().getDSViewInterface()
						.getRepositoryService();
				while (i.hasNext())
				{
					Map.Entry entry = (Map.Entry) i.next();
					List row = (List) entry.getValue();
					port = (String) entry.getKey();
					// index > 0 keeps a key that begins with a comma whole. For example, "3,x"
					// becomes "3", which gives connId "ttyA3".
					int index = port.indexOf(",");
					if (index > 0)
					{
						port = port.substring(0, index);
					}
					String connId = "ttyA" + port;
					String nameInAppliance = (String) row.get(0);
					String nameInDSView = (String) row.get(1);

					// Empty or null appliance names, and names already equal to the DSView name,
					// cause no update.
					if (nameInAppliance != null && nameInAppliance.length() > 0)
					{
						if (nameInAppliance.equals(nameInDSView))
						{
							// name has not changed on the DSVIew don't update.
							continue;
						}
						for (int j = 0; j < dsviewConnectonList.size(); j++)
						{
							ConnectionUCTO conn = (ConnectionUCTO) dsviewConnectonList.get(j);
							if (conn != null && connId.equals(conn.getId()))
							{
								// Only existing targets whose name differs are renamed; every
								// DSView connection with a matching id is checked.
								if (conn.getTarget() == null || !nameInAppliance.equals(conn.getTarget().getName()))
								{
									TargetUCTO targ = conn.getTarget();
									if (targ != null)
									{
										targ.setName(nameInAppliance);
										Map updatedTargetMap = NmmHelper.getTargetMapForUpdate(conn);

										service.updateElement(updatedTargetMap);
									}
								}
							}
						}
					}
				}	
			
			}	
			else {
				// Push direction: the pslave map is read first so it can be saved back after the
				// aliases change.
				Map file = dao.getInformationFromPslaveFile(unit, false);
				Map portsToConnection = connFacade.getPortToConnectionMap(unit.getConnectionList());
				
				boolean atLeastOneNameChaged=false;
				while (i.hasNext())
				{
					Map.Entry entry = (Map.Entry) i.next();
					List row = (List) entry.getValue();
					port = (String) entry.getKey();
					int index = port.indexOf(",");
					if (index > 0)
					{
						port = port.substring(0, index);
					}
					String nameInDSView = (String) row.get(1);
					// Ports with no matching connection on the unit are skipped.
					AbstractConnectionUCTO conn = (AbstractConnectionUCTO)portsToConnection.get(port);
					if(conn != null) {
					  if(!conn.getAlias().equals(nameInDSView)) {
						  atLeastOneNameChaged=true;
						  conn.setAlias(nameInDSView);
					  }
					}
			    }
				// The pslave file is saved only when at least one alias changed.
				if (atLeastOneNameChaged) {
					dao.saveInformationToPslaveFile(unit, file);
				} 
			}	
		}
		catch (DSViewException d)
		{
			M_LOGGER.log(Level.SEVERE, "Dsview update failed", d);
			throw new ApplicationException("Dsview update failed", d, push? "form.portCascading.message.kvmswitch.pushname.error":"form.portCascading.message.kvmswitch.pulllName.error");
		}
	}
}
