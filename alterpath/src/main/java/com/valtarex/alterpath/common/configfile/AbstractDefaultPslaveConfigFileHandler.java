package com.valtarex.alterpath.common.configfile;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.AbstractTransferObject;
import com.valtarex.alterpath.common.to.ConnectionUCTO;
import com.valtarex.alterpath.common.to.ProfileUCTO;
import com.valtarex.alterpath.common.to.TargetUCTO;
import com.valtarex.alterpath.common.to.UnitUCTO;
import com.valtarex.alterpath.common.to.base.AlertTO;
import com.valtarex.alterpath.common.to.base.AuthenticationTypeTO;
import com.valtarex.alterpath.common.to.base.ConnectionTO;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.NmmConstants;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
import com.valtarex.alterpath.nmm.pm.to.base.IpduCascadeTO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;
import com.valtarex.alterpath.nmm.pm.to.base.OutletTO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * pslave.conf Default handler extracts required data for UCS,  subclasses  are responsible to  extract data from  specific 
 * versions of  pslave.conf
 *
 */
public abstract class AbstractDefaultPslaveConfigFileHandler extends DefaultConfigFileHandler
{
    private static final int MINIMUM_SPACE = 25;
    
    private static final Logger logger = Logger.getLogger(Utils.getClassName());

    private static final String UNIT_OBJECT = "unitobject";

    private static final Properties factoryDefaultProfile;

    static
    {
        factoryDefaultProfile = new Properties();

        factoryDefaultProfile.setProperty("all.speed", "9600");
        factoryDefaultProfile.setProperty("all.datasize", "8");
        factoryDefaultProfile.setProperty("all.stopbits", "1");
        factoryDefaultProfile.setProperty("all.parity", "none");
        factoryDefaultProfile.setProperty("all.authtype", "local");
        factoryDefaultProfile.setProperty("all.protocol", "socket_server");
        factoryDefaultProfile.setProperty("all.flow", "none");
        factoryDefaultProfile.setProperty("all.dcd", "0");
        factoryDefaultProfile.setProperty("all.data_buffering", "0");
        factoryDefaultProfile.setProperty("all.DB_mode", "cir");
        factoryDefaultProfile.setProperty("all.alarm", "0");
        factoryDefaultProfile.setProperty("all.break_sequence", "~break");
        factoryDefaultProfile.setProperty("all.sniff_mode", "no");
        factoryDefaultProfile.setProperty("all.multiuser_notif", "off");
        factoryDefaultProfile.setProperty("all.admin_users", "");
        factoryDefaultProfile.setProperty("all.escape_char", "^z");
        factoryDefaultProfile.setProperty("all.data_buffering", "0");
    }
    
    

    public String getFileName()
    {
        return "/etc/portslave/pslave.conf";
    }

    public Map parse(InputStream inFile, AbstractTransferObject to) 
    throws IOException,ParseException
    {
        Map map = new HashMap();
        if (to != null)
        {
            UnitUCTO unit = (UnitUCTO) to;

            Properties props = loadFileAsPropertyFile(inFile);

            String ipmode = props.getProperty("conf.dhcp_client");
            String ip = props.getProperty("conf.eth_ip");
            String mask = props.getProperty("conf.eth_mask");

            // extract local authenticationType
            String authType = props.getProperty("conf.authtype", "none");

            // extract ppp authenticationType
            String pppAuthType = props.getProperty("conf.pppauthtype");

            AuthenticationTypeTO authenticationTO = new AuthenticationTypeTO();
            authenticationTO.setAuthenticationType(authType);
            unit.setAuthenticationType(authenticationTO);

            if (pppAuthType != null)
            {
                AuthenticationTypeTO pppAuthenticationTO = new AuthenticationTypeTO();
                pppAuthenticationTO.setAuthenticationType(pppAuthType);
                unit.setPPPAuthenticationType(pppAuthenticationTO);
            }

            // IPMODE configuration
            if (ipmode != null)
            {

                int value = 0;
                value = Integer.parseInt(ipmode);
                if (value == 0)
                {
                    unit.setIpMode("static");
                    if (ip != null)
                        unit.setAddress(ip);
                    if (mask != null)
                        unit.setNetMask(mask);
                }
                else if (value > 0)
                {
                    unit.setIpMode("dhcp");
                }
            }
            else
            {
                if ((ip != null) && (mask != null))
                {
                    unit.setIpMode("static");
                    unit.setAddress(ip);
                    unit.setNetMask(mask);
                }
                else
                {
                    unit.setIpMode("unknown");
                }
            }

            String alertString = props.getProperty("conf.alert_strings");
            AlertTO applianceAlert = getAlertObject(alertString);
            unit.setApplianceAlertList(applianceAlert);

            String dla_alert = props.getProperty("conf.alert");
            if ((dla_alert != null) && !("0").equals(dla_alert))
            {
                applianceAlert.setDsviewAlarmEnable(true);
            }
            else
            {
                applianceAlert.setDsviewAlarmEnable(false);
            }

            String dla = props.getProperty("conf.dla");
            if ((dla != null) && !("0").equals(dla))
            {
                unit.setIsDlaEnabled(true);
            }
            else
            {
                unit.setIsDlaEnabled(false);
            }

            // storing unit object for later use in merging phase.
            map.put(UNIT_OBJECT, unit);

            // extract Unit, Serial connection, and ethernet connection objects
            parseUnitConfiguration(props, unit);
        }

        map.put(getFileName(), inFile);

        return map;

    }
	
    public void merge(AbstractTransferObject toObj, Map to)
    {

        to.put(UNIT_OBJECT, toObj);

    }

    public void fileWriter(OutputStream out, Map meargedmap) throws IOException 
    {
        InputStream stream = (InputStream)meargedmap.get(getFileName());
        UnitUCTO unit = (UnitUCTO) meargedmap.get(UNIT_OBJECT);
		
        if (stream == null)
        {
            throw new IllegalArgumentException("Map does not contain file content.");
        }

        if (unit == null)
        {
            throw new IllegalArgumentException("Map does not contain UnitUCTO Object");
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));

        String newLine = "\n";

        boolean isDSViewSection = false;
        String line = null;
        try
        {
            stream.reset();
			
            while ((line = reader.readLine()) != null)
            {
                //jump over DSVIEW section
				
                if (line.indexOf("#### Lines below added by DSVIEW. Please do not edit this section.  ####") >= 0)
                {

                    isDSViewSection = true;
                    continue;
                }
                else if (line.indexOf("#### End of lines added by DSVIEW. Please do not edit this section.  ####") >= 0)
                {
                    isDSViewSection = false;
                    continue;
                }
                else if (isDSViewSection)
                {
                    continue;
                }
				
                //jump over the the sX.tty lines
        		
                if (line.matches("^s[0-9][0-9]?\\.tty.*"))
                {
                    continue;
                }

                //keep every other original line untouched
                
                writer.write(line);
                writer.write(newLine);
            }
           

            writer.write("#### Lines below added by DSVIEW. Please do not edit this section.  ####");
            writer.write(newLine);
            writer.write(newLine);

            //configure  the authtype
            if ((unit.getAuthenticationType() != null) && (unit.getAuthenticationType().getAuthenticationType() != null))
            {
                lineWriter(writer, "conf.authtype", unit.getAuthenticationType().getAuthenticationType());
            }

            //configure ip
            if ("dhcp".equals(unit.getIpMode()))
            {
                //put DHCP in
                lineWriter(writer, "conf.dhcp_client", "2");
            }
            else if ("static".equals(unit.getIpMode()))
            {
                //put STATIC in
                lineWriter(writer, "conf.dhcp_client", "0");
                lineWriter(writer, "conf.eth_ip", unit.getAddress());

                //NETMASK//

                if (unit.getNetMask() != null)
                {
                    lineWriter(writer, "conf.eth_mask", unit.getNetMask());
                }
            }
            if (unit.getIsDlaEnabled())
            {
                lineWriter(writer, "conf.dla", "1024");
            }
            else
            {
                lineWriter(writer, "conf.dla", "0");
            }

            //Alert data configuration

            AlertTO alertTo = unit.getApplianceAlertList();

            String confAlertString = getAlertString(alertTo);

            lineWriter(writer, "conf.alert_strings", confAlertString);

            if (alertTo.isDsviewAlarmEnable())
            {
                lineWriter(writer, "conf.alert", "1");
            }
            else
            {
                lineWriter(writer, "conf.alert", "0");
            }

            //new line 
            writer.write(newLine);

            updateUnitConfiguration(writer, unit);
            writer.write(newLine);
            writer.write("#### End of lines added by DSVIEW. Please do not edit this section.  ####");
            writer.write(newLine);
            writer.flush();
            writer.close();

        }
        catch (IOException exp)
        {
        	logger.log(Level.SEVERE, "Unexpected I/O Exception occured", exp);
            throw exp;
        }
        catch(Exception e)
        {
        	logger.log(Level.SEVERE, "Error writting portslave.factoryDefaultProfileconf file",e );
            throw (IOException) new IOException("Error writing pslave.conf file").initCause(e);
        }
    }
    
    protected static String getFirstPartOfDefaultName(UnitUCTO unit)
    {    
        String defaultName = null;
        
        //derive the first part of the default name from the MAC address,
        //falling back to the unit name or the unit address
        if(unit.getMacAddress()!=null && unit.getMacAddress().trim().length() == 17)
        {
            defaultName=unit.getMacAddress().trim().substring(9).replaceAll("\\:", "-")+"P";
        }
        else if(unit.getName()!=null)
        {
            defaultName=(unit.getName()+"P").replaceAll("\\s++", "");
        }
        else defaultName=unit.getAddress()+"P";
        
         return defaultName;
    }

    /**
     * Initializing UnitUCTO's Connection and Unit's applianceAlertlist and Connection values
     * from pslave.conf and Subclasses are responsible for parsing these data. 
     * @param props pslave properties
     * @param unit UnitUCTO should be filled with appropriate Connection and Unit's data 
     * @throws ParseException 
     */
    public abstract void parseUnitConfiguration(Properties props, UnitUCTO unit) throws ParseException;
   
    /**
     * Unit information is  selected and written into the configuration file.
     * Original information is untouched 
     * @param writer BufferedWriter writer is provided by fileWriter() 
     * @param unit UnitUCTO object with all required data to write unit info
     * @throws IOException 
     */
    public abstract void updateUnitConfiguration(BufferedWriter writer, UnitUCTO unit) throws IOException;
    
    /**
     * Writes key and value to the given writer, padding the key with spaces.
     * @param key with out leading space
     * @param value written after the padding, followed by a line break
     * @throws IOException
     */
    protected void lineWriter(BufferedWriter out, String key, String value) throws IOException
    {
        out.write(key);

        for (int i = key.length(); i < 24; i++)
        {
            out.write(" ");
        }
        out.write(" ");
        out.write(value);
        out.write("\n");
    }
    
    /**
     * Converts Appliance alerts list into pslave.conf file alert format. Key values of these are conf.alert and conf.alert_strings
     * @param AlertTO alert list Object
     * @return pslave.conf file alert format equivalent string 
     */
    protected static String getAlertString(AlertTO to)
    {
        if (to != null && to.getAlertList() != null)
        {
            StringBuffer buffer = new StringBuffer();

            ListIterator alertIter = to.getAlertList().listIterator();

            int countEmpty = 0;
            String commas = "";
            while (alertIter.hasNext())
            {
                String data = (String) alertIter.next();
                if (data == null || data.length() == 0)
                {
                    commas += ",";
                    countEmpty++;
                    continue;
                }
                if (commas.length() != 0)
                {
                    buffer.append(commas);
                }
                buffer.append("\"").append(data).append("\",");
                commas = "";
            }

            if (countEmpty >= NmmConstants.MAX_ALERT_STRINGS)
            {
                return "";
            }

            if (buffer.length() > 0)
            {
                buffer.deleteCharAt(buffer.length() - 1);
            }
            return buffer.toString();
        }
        return "";
    }
    
    /**
     * Converts pslave.conf's alert_string values into a AlertTO object 
     * @param data String 
     * @return AlertTO object 
     */
    protected static AlertTO getAlertObject(String data)
    {
        AlertTO alert = new AlertTO();

        List alertStrings = new ArrayList(NmmConstants.MAX_ALERT_STRINGS);

        alert.setAlertList(alertStrings);

        if (data == null || data.length() == 0)
        {
            for (int i = 0; i < NmmConstants.MAX_ALERT_STRINGS; i++)
            {
                alertStrings.add("");
            }
            return alert;
        }

        int i = 0;
        String alertStrg = "";
        boolean foundQuote = false;
        char c;
        while (i < data.length())
        {

            c = data.charAt(i);
            if (c == ',' && (!foundQuote))
            {
                alertStrings.add(alertStrg);
                alertStrg = "";
            }
            else if ((foundQuote) && (c == '\"'))
            {
                // closing quote: skip the separator that follows it
                alertStrings.add(alertStrg);
                alertStrg = "";
                i++;
                foundQuote = false;
            }
        
            else if (c == '\"')
            {
                alertStrg = "";
                foundQuote = true;
            }
            else
            {
                alertStrg += c;
            }
            i++;
        }
       
        if (alertStrg.length() > 0)
        {
            alertStrings.add(alertStrg);
        }

        if (alertStrings.size() < NmmConstants.MAX_ALERT_STRINGS)
        {
            for (i = alertStrings.size(); i < NmmConstants.MAX_ALERT_STRINGS; i++)
            {
                alertStrings.add("");
            }
        }
		
        return alert;
    }
    
    /**
     * Returns Properties representation of pslave.conf. In case of failure throws ParseException
     * @param pslaveFile InputStream of pslave.conf
     * @return Properties representation of pslave.conf
     * @throws ParseException
     */
    private Properties loadFileAsPropertyFile(InputStream pslaveFile) throws ParseException
    {
        try
        {
            Properties propsFile = new Properties(factoryDefaultProfile);
            Utils.load(pslaveFile, propsFile);

            // remove leading/trailing spaces from values
            for (Enumeration propsEnum = propsFile.propertyNames(); propsEnum.hasMoreElements();)
            {
                String key = (String) propsEnum.nextElement();
                String value = propsFile.getProperty(key);
                if (value != null)
                {
                    value = value.trim();

                    try
                    {
                        value = new String(value.getBytes("ISO-8859-1"), "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        // if its is not supported we just leave it the way it is.
                    }
                    propsFile.setProperty(key, value);
                }
            }
            pslaveFile.reset();
            return propsFile;
        }
        catch (Exception e)
        {
        	logger.log(Level.SEVERE, "Error parsing pslave.conf into property file", e);
            throw new ParseException("Error parsing pslave.conf into property file", e);
        }
    }

	/**
     * 
     * Gets all IPDUs information for a given unitTO and 
     * unit and outlet name may be empty if description is not saved on flash file system
     * 
	 * @param unit UnitUCTO the IPDUs are attached to
	 * @param connectionUCTO ConnectionUCTO of the port the IPDUs are connected to
	 * @param isDefaultName not used
	 * @param outletNumberTOTargetMap - map where you can store pre-existent targets
	 * @return list of ConnectionUCTO, one per cascaded IPDU
	 */
	protected static List discoveryIPDUs(UnitUCTO unit, ConnectionUCTO connectionUCTO, boolean isDefaultName, Map outletNumberTOTargetMap)
    {
	    IpduTO ipduTO = new IpduTO();
	    
	     if(outletNumberTOTargetMap ==null)
	     {
	        outletNumberTOTargetMap = new HashMap();
	     }
		ipduTO.setIp(unit.getAddress());
		ipduTO.setPort(connectionUCTO.getAEndPort());
	    
	    List connectionList = new ArrayList();
            Class dsviewInterface = null;
		try
		{
		    IpduFacade ipdu =IpduFactory.createIpdu();
			ipdu.getIpduInformation(ipduTO);

			List alloutlets = ipduTO.getOutletList();

			if(ipduTO.getIpduCascadeList().size()>0)
			{
			    int outlets = 0;
			    int ipduNumber = 0;
				for(Iterator iter = ipduTO.getIpduCascadeList().iterator(); iter.hasNext();)
				{
					IpduCascadeTO ipduCascadeTO = (IpduCascadeTO) iter.next();

					ipduNumber++;

					// For each IPDUs cascaded in the port create a new Connection
					ConnectionUCTO connectionUCTOClone = (ConnectionUCTO)connectionUCTO.clone();
					
					// Set the target type according to the 
					// number of outlets of each ipdu
		            dsviewInterface= Class.forName("com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface");
		            connectionUCTOClone.setTargetType((String)dsviewInterface.getDeclaredField(
		            	"UNIT_TYPE_PM"+ipduCascadeTO.getOutlets()).get(dsviewInterface));					

					// Define connection list for a particular target (IPDU)
					List ipduConnectionList = new ArrayList();
					
					//Create a new map to store the target for each IPDU
					Map targetMap = new HashMap();

					String portName = connectionUCTOClone.getAlias();

					for(int i=1; i<=ipduCascadeTO.getOutlets(); i++)
					{
					    
						ConnectionUCTO connection = new ConnectionUCTO();

						// outlets are numbered consecutively across the cascaded IPDUs
 						int outletNumber = i + outlets;
 						
 						connection.setClassification("avctConnection");
 						connection.setId(outletNumber+"");
 						connection.setAEndLabel(outletNumber + "");
 						connection.setAEndPort(outletNumber);
 						connection.setZEndLabel(null);
 						connection.setZEndPort(-1);
 						connection.setConnectionType("avctPower");
 						connection.setStatus("avctOnline");

                        ipduConnectionList.add(connection);

                        //port controller information
                        String outletName= null; 
						if(outletNumber-1<alloutlets.size())
						{
						    OutletTO outlet = (OutletTO) alloutlets.get(outletNumber-1);
						    connection.setOperationalStatus(NmmConstants.OPERATIONAL_STATUS_RESPONDING);
						    
						    outletName= outlet.getName();
						    
						    //translating the outlet state into a power status
                            if(outlet.getTurn()==null)
                            {
                                connection.setPowerStatus(NmmConstants.POWER_STATUS_UNKNOWN);
                            }
                            else if("on".equalsIgnoreCase(outlet.getTurn()) && "unlocked".equalsIgnoreCase(outlet.getState()))
                            {
                                connection.setPowerStatus(NmmConstants.POWER_STATUS_ON);
                            }
                            else if("on".equalsIgnoreCase(outlet.getTurn()) && "locked".equalsIgnoreCase(outlet.getState()))
                            {
                                connection.setPowerStatus(NmmConstants.POWER_STATUS_LOCKED_ON);
                            }
                            else if( "off".equalsIgnoreCase(outlet.getTurn()) && "locked".equalsIgnoreCase(outlet.getState()))
                            {
                                connection.setPowerStatus(NmmConstants.POWER_STATUS_LOCKED_OFF);
                            }
                            else
                            {
                                connection.setPowerStatus(NmmConstants.POWER_STATUS_OFF);
                            }
						}
						TargetUCTO targetUCTO = (TargetUCTO) outletNumberTOTargetMap.get(Integer.toString(outletNumber));
						if(targetUCTO==null)
						{
						    targetUCTO = new TargetUCTO("avctUnit",
												portName  +(portName.endsWith("-PM")?"":"-PM") + ipduNumber + "." + outletNumber,
												"avctOn");
						    
						    //if the outlet name is null or contains spaces only
						    //then we keep the generated default name
						     if(outletName == null || outletName.trim().length()==0 )
				         	    {
			                     targetUCTO.setIsDefaultName(true);
                                }
						    else targetUCTO.setName(outletName.trim());
                      	
						}
						connection.setTarget(targetUCTO);
						targetMap.put(connection, targetUCTO);

					}
					outlets+= ipduCascadeTO.getOutlets();
					// Save the connection list and target map for a particular ipdu in the connectionUCT
					connectionUCTOClone.setConnectionList(ipduConnectionList);
					connectionUCTOClone.setTargetMap(targetMap);

					//adding cloned object into the list 
					connectionList.add(connectionUCTOClone);
				}
			}
		}
		catch(ClassNotFoundException e)
		{
			logger.log(Level.SEVERE, "CAN NOT FIND CLASS com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface",e);
                        throw new RuntimeException(e);
		}
		catch(NoSuchFieldException e)
		{
			logger.log(Level.SEVERE, "NoSuchFieldException com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface",e);
                        throw new RuntimeException(e);
		}
		catch(IllegalArgumentException e)
		{
			logger.log(Level.SEVERE, "IllegalArgumentException com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface",e);
                        throw new RuntimeException(e);
		}
		catch(SecurityException e)
		{
			logger.log(Level.SEVERE, "SecurityException com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface",e);
                        throw new RuntimeException(e);
		}
		catch(IllegalAccessException  e)
		{
			logger.log(Level.SEVERE, "IllegalAccessException com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface",e);
                        throw new RuntimeException(e);
		}
		catch(ApplicationException e)
		{
		    //the IPDU information could not be read; continue with what was collected
		    logger.log(Level.WARNING, "During the pslave.conf parsing the IPDU information threw exception", e);
		}

		return connectionList;

	}  
    
    protected static ProfileUCTO createSerialMainprofile(Properties props)
    {
        ProfileUCTO mainprofile = new ProfileUCTO();
        constructProfile(mainprofile, props, "all");
        return mainprofile;
    }
    
    protected static ProfileUCTO extractSerialProfile(ProfileUCTO mainProfile, Properties props,int portnumber)
    {
        constructProfile(mainProfile, props, "s" + portnumber);
        return mainProfile;
    }
    
    
    /**
     * Returns true if the port's DB mode is dls and data buffering is not disabled ("0").
     *
     * @param Port_DB_mode  dls -> Data Load Service, cir -> Circular Buffer, lin -> Linear Buffer
     * @param  data_buffering value of the data_buffering key
     * @return true if DLS is enabled
     */
    private static boolean isDLSEnable(String Port_DB_mode, String data_buffering)
    {
        
        if("dls".equalsIgnoreCase(Port_DB_mode)  && !("0".equals(data_buffering)))
        {
            return true;
        }
       
        return false;
    }
    
    private static void constructProfile(ProfileUCTO profile, Properties pslavefile, String prefix)
    {
        String value = null;

        value = pslavefile.getProperty(prefix + ".speed");
        if (value != null)
        {
            profile.setBaudSpeed(Integer.parseInt(value));
        }

        value = pslavefile.getProperty(prefix + ".datasize");
        if (value != null)
        {
            profile.setDatasize(Integer.parseInt(value));
        }

        value = pslavefile.getProperty(prefix + ".stopbits");
        if (value != null)
        {
            profile.setStopbits(Integer.parseInt(value));
        }

        value = pslavefile.getProperty(prefix + ".parity");
        if (value != null)
        {
            profile.setParity(value);
        }

        value = pslavefile.getProperty(prefix + ".authtype");
        if (value != null)
        {
            profile.setAuthType(value);
        }

        value = pslavefile.getProperty(prefix + ".protocol");
        if (value != null)
        {
            profile.setProtocol(value);
        }

        value = pslavefile.getProperty(prefix + ".flow");
        if (value != null)
        {
            // convert file values to DSV values
            if ("soft".equalsIgnoreCase(value))
            {
                value = "software";
            }
            else if ("hard".equalsIgnoreCase(value))
            {
                value = "hardware";
            }
            else
            {
                value = "none";
            }
            profile.setFlow(value);
        }

        value = pslavefile.getProperty(prefix + ".dcd");
        if (value != null)
        {
            profile.setDcd(Integer.parseInt(value));
        }

        String DB_mode = pslavefile.getProperty(prefix + ".DB_mode");
        String data_buffering = pslavefile.getProperty(prefix + ".data_buffering");
        
        //Case:1 data buffering disabled
        if("0".equals(data_buffering))
        {
            profile.setDls(false);
            profile.setLocalBufferModeEnable(false);
            profile.setLocalBufferModeEnable(false);
            profile.setDataBufferMode("disabled");
        }
       
        //Case:2 DLS enabled
        if(isDLSEnable(DB_mode,data_buffering))
        {
            profile.setDls(true);
            profile.setLocalBufferModeEnable(false);
            profile.setDataBufferMode("");
        }
        //Case:3 a DB mode of cir or lin means local data buffering is enabled
        else if("cir".equals(DB_mode))
        {
            profile.setDls(false);
            profile.setLocalBufferModeEnable(true);
            profile.setDataBufferMode("File");
        }
        else if("lin".equals(DB_mode))
        {
            profile.setDls(false);
            profile.setLocalBufferModeEnable(true);
            profile.setDataBufferMode("Buffer");
        }
        
        //single buffer size for both dls enabled and disabled cases
        if(data_buffering!=null)
            profile.setFileSize(Long.parseLong(data_buffering));

        String syslog_buffering = 
                pslavefile.getProperty(prefix + ".syslog_buffering");
        if(syslog_buffering!=null)
        {
            profile.setSyslogBuffering(Long.parseLong(syslog_buffering));
        }
        
        String syslog_session = pslavefile.getProperty(prefix + ".syslog_sess");
        if(syslog_session !=null)
        {
            profile.setSyslogSession(Integer.parseInt(syslog_session));
        }

        value = pslavefile.getProperty(prefix + ".break_sequence");
        if (value != null)
        {
            profile.setBreakSequence(value);
        }

        value = pslavefile.getProperty(prefix + ".escape_char");
        if (value != null)
        {
            profile.setEscapeChar(value);
        }

        value = pslavefile.getProperty(prefix + ".multiple_sessions");
        if (value != null)
        {
            profile.setMultipleSessions(value);
        }

        value = pslavefile.getProperty(prefix + ".multiuser_notif");
        if (value != null)
        {
            profile.setMultiuserNotif(value);
        }

        value = pslavefile.getProperty(prefix + ".admin_users");
        if (value != null)
        {
            profile.setAdminUsers(value);
        }

        value = pslavefile.getProperty(prefix + ".sniff_mode");
        if (value != null)
        {
            profile.setSniffMode(value);
        }
    }
    
    protected void writePortProfile(int portnumber, ProfileUCTO portProfile, BufferedWriter writer) throws IOException
    {
        if (portProfile == null)
            throw new RuntimeException("Serial connection profile not found please pass fully filled Connection Object otherwise configuration DSVIEW section in pslave.conf will be lost.");

        String keyPrefix = "s" + portnumber;
        if (portProfile.getAuthType() != null)
        {
            lineWriter(writer, keyPrefix + ".authtype", portProfile.getAuthType());
        }
        if (portProfile.getBreakSequence() != null)
        {
            lineWriter(writer, keyPrefix + ".break_sequence", portProfile.getBreakSequence());
        }

        if(NmmConstants.DATA_BUFFERING_SUPPORTED_PROTOCOLS.get(portProfile.getProtocol())==null)
        {
            //check for supported buffer or file logging
            if(portProfile.getDls())
            {
                lineWriter(writer, keyPrefix + ".DB_mode", "dls");
                lineWriter(writer, keyPrefix + ".data_buffering", "1");
            }
          
            else if(portProfile.getLocalBufferModeEnable())
            {
                //Case File - circular buffer
                if("File".equals(portProfile.getDataBufferMode()))
                {
                    lineWriter(writer, keyPrefix + ".DB_mode", "cir");
                    lineWriter(writer, keyPrefix + ".data_buffering", ""+portProfile.getFileSize());
                }
            
                //Case Buffer - linear buffer
                else if("Buffer".equals(portProfile.getDataBufferMode()))	
                {   
                    lineWriter(writer, keyPrefix + ".DB_mode", "lin");
                    lineWriter(writer, keyPrefix + ".data_buffering", ""+portProfile.getFileSize());
                }
                //in case none of the above , this is default value 
                else 
                {
                    lineWriter(writer, keyPrefix + ".data_buffering", ""+portProfile.getFileSize());
                }
            } 
        }
        else
        {
            lineWriter(writer, keyPrefix + ".data_buffering", ""+portProfile.getFileSize());
        }

        if (portProfile.getDatasize() >= 0)
        {
            lineWriter(writer, keyPrefix + ".datasize", String.valueOf(portProfile.getDatasize()));
        }
        if (portProfile.getParity() != null)
        {
            lineWriter(writer, keyPrefix + ".parity", String.valueOf(portProfile.getParity()));
        }
        if (portProfile.getFlow() != null)
        {


            String value = null;
            if ("software".equalsIgnoreCase(portProfile.getFlow()))
            {
                value = "soft";
            }
            else if ("hardware".equalsIgnoreCase(portProfile.getFlow()))
            {
                value = "hard";
            }
            else
            {
                value = portProfile.getFlow();
            }

            lineWriter(writer, keyPrefix + ".flow", value);
        }
        if (portProfile.getDcd() >= 0)
        {
            lineWriter(writer, keyPrefix + ".dcd", String.valueOf(portProfile.getDcd()));
        }

        boolean isIPDU = false;
        if (portProfile.getProtocol() != null && "ipdu".equalsIgnoreCase(portProfile.getProtocol()))
        {
            isIPDU = true;
            lineWriter(writer, keyPrefix + ".protocol", "ipdu");
            lineWriter(writer, keyPrefix + ".speed", "9600");
            lineWriter(writer, keyPrefix + ".stopbits", "1");

            //Below statements are required for setting these property for IPDU port
            lineWriter(writer, keyPrefix + ".pmtype", "cyclades");

        }
        else if (portProfile.getProtocol() != null)
        {
            lineWriter(writer, keyPrefix + ".protocol", portProfile.getProtocol());
        }
        if (!isIPDU)
        {
            if (portProfile.getBaudSpeed() > 0)
            {
                lineWriter(writer, keyPrefix + ".speed", String.valueOf(portProfile.getBaudSpeed()));
            }
            if (portProfile.getStopbits() > 0)
            {
                lineWriter(writer, keyPrefix + ".stopbits", String.valueOf(portProfile.getStopbits()));
            }
        }

        if (portProfile.getMultipleSessions() != null)
        {
            lineWriter(writer, keyPrefix + ".multiple_sessions", portProfile.getMultipleSessions());

            if (portProfile.getSniffMode() != null)
            {
                lineWriter(writer, keyPrefix + ".sniff_mode", portProfile.getSniffMode());
            }
            if (portProfile.getAdminUser() != null)
            {
                lineWriter(writer, keyPrefix + ".admin_users", portProfile.getAdminUser());
            }
            if (portProfile.getEscapeChar() != null)
            {
                lineWriter(writer, keyPrefix + ".escape_char", portProfile.getEscapeChar());
            }
            if (portProfile.getMultiuserNotif() != null)
            {
                lineWriter(writer, keyPrefix + ".multiuser_notif", portProfile.getMultiuserNotif());
            }
        }
        else
        {
            if (portProfile.getSniffMode() != null)
            {
                lineWriter(writer, keyPrefix + ".sniff_mode", portProfile.getSniffMode());
            }
        }
    }
    
    
    protected void writePortAlertConfiguraton(AlertTO portAlert, ProfileUCTO portProfile, BufferedWriter writer, int portnumber) throws IOException
    {

        //Setting the alarm bit in this way to avoid affecting other alarms bits
        String keyPrefix = "s" + portnumber;
        if (portAlert != null)
        {
            lineWriter(writer, keyPrefix + ".port_alert_strings", getAlertString(portAlert));
            if (portAlert.isDsviewAlarmEnable())
            {
                lineWriter(writer, keyPrefix + ".alarm", String.valueOf(portProfile.getAlarm() | 2));
            }

            else
            {
                lineWriter(writer, keyPrefix + ".alarm", String.valueOf(portProfile.getAlarm() & (~2)));
            }
        }
    }
    
    public static final Comparator PORT_COMPARATOR = new Comparator()
    {
        public boolean equals(Object obj)
        {
          return super.equals(obj);
        }
        
        public int compare(Object obj1, Object obj2)
        {
            ConnectionTO connection1 = (ConnectionTO) obj1;
            ConnectionTO connection2 = (ConnectionTO) obj2;
            return (connection1.getAEndPort() - connection2.getAEndPort());
        }
    };
}
