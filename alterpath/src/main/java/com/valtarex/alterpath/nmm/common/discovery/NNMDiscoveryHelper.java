/*
 * Stores the parsed board facts of a discovered device as a nested string map under one domain key
 * in a caller's discovery map, rebuilds a DiscoveryInfoTO from that map, and checks whether a
 * device matches a plug-in's family and model. Board text goes through a replaceable parser held
 * by the single shared instance; when parsing fails, callers get the stored or input values
 * instead. checkADSAP2andSSHPorts probes TCP ports 3871 and 22 through PortTester and caches each
 * outcome in a results map under a key built from the port string, which isPortAvailable reads
 * back. Failed access is recorded as a TO with connection status "NO", which the model check then
 * rejects.
 */
package com.valtarex.alterpath.nmm.common.discovery;

import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.to.DiscoveryInfoTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.lib.util.OS;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to help the Product team that use Network Discovery. This
 * will help to store specific NNM Product attributes in a local Map.
 */
public class NNMDiscoveryHelper
{
	private final static Logger logger = LoggerUtil.getLogger();
	/**
	 * Created on first use by getInstance; the one instance holds the board parser used by every
	 * caller.
	 */
	private static NNMDiscoveryHelper helper = null;
	/**
	 * Key under which the nested attribute map sits in the caller's discovery map; read by
	 * getAlterpathDiscoveryInfoTO and hasAlterPathProductDiscoveryMadeOnce.
	 */
	private final static String NNM_ALERTERPATH_PRODUCT_DOMAIN = "com.valtarex.alterpath.product.nmm.common.discoveryinfoMap";
	private final static String ALTERPATH_FAMILY = "alterpathFamily";
	private final static String ALTERPATH_MODEL = "alterpathModel";
	private final static String ALTERPATH_FW_VERSION = "alterpathFWVersion";
	private final static String ALTERPATH_BOARD_ID = "alterpathBoardID";
	private final static String ALTERPATH_BOARD_INFO = "alterpathBoardInfo";

	private final static String UNIT_IP = "unitIP";
	private final static String UNIT_CONNECTION_STATUS = "unitConnectionStatus";
	/**
	 * The default parser splits board text on "!"; initializeModelSpecificBoardInfoParser replaces
	 * it.
	 */
	private AlterPathBoardInfoIntf boardInfoParser  = new AlterPathDefautBoardInfoImpl();
	private final static String ALTERPATH_PROTOCOL = "protocol";

	private final static String SSH = "ssh";
	/**
	 * Connect and read timeout in milliseconds for each TCP probe, taken from the system property
	 * DiscoverHelper.PRESCAN_TIMEOUT, or 2000 when that property is unset or not an integer.
	 */
	private final static int PRESCAN_TIMEOUT = Integer.getInteger("DiscoverHelper.PRESCAN_TIMEOUT", 2000);
	private NNMDiscoveryHelper()
	{
		
	}
	
	
	/**
	 * A different parsing implementation can be done. 
	 * @param boardParser
	 */
	public void initializeModelSpecificBoardInfoParser(AlterPathBoardInfoIntf boardParser)
	{
		// Applies to every later parse on the shared instance, in getAlterpathDiscoveryInfoTO and
		// afterInitialDiscoveryConverintoDiscoveryInfoTO.
		this.boardInfoParser = boardParser;
	}
	
	/**
	 * Returns the same instance on each call and creates it on the first one.
	 */
	public static NNMDiscoveryHelper getInstance()
	{
		if (helper == null)
		{
			helper = new NNMDiscoveryHelper();
		}
		return helper;
	}

	public static final String getAlterPathProductDomain()
	{
		return NNM_ALERTERPATH_PRODUCT_DOMAIN;
	}

	/**
	 * Builds a flat map of string attributes from the TO. Null values become "", so every stored
	 * value is non-null, and the protocol is always "ssh". Example: a TO whose product name is
	 * null stores alterpathFamily="".
	 */
	public Map createAlterpathDiscoveryInfoMap(DiscoveryInfoTO info)
	{
		Map map = new HashMap();
		map.put(ALTERPATH_FAMILY, getValue(info.getProductName()));
		map.put(ALTERPATH_MODEL, getValue(info.getProductModel()));
		map.put(UNIT_IP, getValue(info.getIpAddress()));
		map.put(UNIT_CONNECTION_STATUS, getValue(info.getConnectionStatus()));
		map.put(ALTERPATH_FW_VERSION, getValue(info.getApplianceFWVersion()));
		map.put(ALTERPATH_BOARD_ID, getValue(info.getBoardID()));
		map.put(ALTERPATH_BOARD_INFO, getValue(info.getBordInfoContent()));
		map.put(ALTERPATH_PROTOCOL, SSH);
		// Each entry is logged at FINE level, one line per key.
		if (logger.isLoggable(Level.INFO))
		{
			dumpDiscoveryMap(map);
		}
		return map;
	}

	public void insertDiscoveryInfoMap(Map dsviewDiscoveryInfoMap, DiscoveryInfoTO info)
	{
		// Replaces any earlier entry under the domain key, so a later discovery overwrites the
		// stored attributes.
		dsviewDiscoveryInfoMap.put(NNM_ALERTERPATH_PRODUCT_DOMAIN, createAlterpathDiscoveryInfoMap(info));
	}

	/**
	 * Returns null when the map has no entry under the domain key. Otherwise it reparses the
	 * stored board text with the current parser. If that text is empty or parsing fails, it falls
	 * back to the stored family, model, firmware and board ID. IP, connection status and board
	 * text are then taken from the map in every case.
	 */
	public DiscoveryInfoTO getAlterpathDiscoveryInfoTO(Map dsviewInfoMap)
	{
		DiscoveryInfoTO info = null;
		Map map = (Map) dsviewInfoMap.get(NNM_ALERTERPATH_PRODUCT_DOMAIN);
		if (map != null)
		{
			try
			{
				String bdinfo = (String) map.get(ALTERPATH_BOARD_INFO);
				// Maps built by createAlterpathDiscoveryInfoMap store "" rather than null, so it
				// is this empty check that sends them to the fallback.
				if (bdinfo != null && bdinfo.length() != 0)
				{
					info = this.boardInfoParser.getDiscoveryInfo(bdinfo);
				}
			}
			catch (UnknownAlterpathProductFound exp)
			{
				// product not found
				logger.log(Level.INFO, "Unsupported model found" + map.get(ALTERPATH_BOARD_INFO), exp);
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, "parsing error " + map.get(ALTERPATH_BOARD_INFO), e);
			}
			// Reached when the board text was empty or the parser threw; those exceptions are
			// logged at INFO and not passed on.
			if (info == null)
			{
				info = new DiscoveryInfoTO();

				info.setProductName((String) map.get(ALTERPATH_FAMILY));

				info.setProductModel((String) map.get(ALTERPATH_MODEL));

				info.setApplianceFWVersion((String) map.get(ALTERPATH_FW_VERSION));

				info.setBoardID((String) map.get(ALTERPATH_BOARD_ID));
			}
			info.setBordInfoContent((String) map.get(ALTERPATH_BOARD_INFO));

			info.setIpAddress((String) map.get(UNIT_IP));

			info.setConnectionStatus((String) map.get(UNIT_CONNECTION_STATUS));

		}
		return info;
	}

	/**
	 * Maps null to "" so stored values can be cast and printed without null checks.
	 */
	private String getValue(String data)
	{
		return (data == null) ? "" : data;
	}

	/**
	 * True once insertDiscoveryInfoMap has stored a map under the domain key; a key mapped to null
	 * counts as not yet discovered.
	 */
	public boolean hasAlterPathProductDiscoveryMadeOnce(Map dsviewInfoMap)
	{
		boolean discoveryResult = dsviewInfoMap.get(NNM_ALERTERPATH_PRODUCT_DOMAIN) != null ? true : false;
		return discoveryResult;
	}

	/**
	 * This method will help the developer we check if the device found is a model that
	 * the plug-in can support
	 * @param infoDiscovery
	 * @param productfamily
	 * @param productModel
	 * @return true if the discovered device matches the family and one of the models
	 */
	public boolean isSupportedModelbyPlugin(DiscoveryInfoTO infoDiscovery, String productfamily, String productModel[])
	{
		// Returns true at the first matching model; an empty array gives false.
		for (int i = 0; i < productModel.length; i++)
		{
			boolean isSupported = isSupportedModelbyPlugin(infoDiscovery, productfamily, productModel[i]);
			if (isSupported)
			{
				return isSupported;
			}
		}
		return false;
	}
	public boolean isSupportedModelbyPlugin(DiscoveryInfoTO infoDiscovery, String productfamily, String productModel)
	{
		boolean result = false;

		if (infoDiscovery != null)
		{
			// "NO" is the status set by createFailureCommunicationDiscoveryInfoTO, so a TO from a
			// failed access never matches, whatever family and model are asked for.
			if ("NO".equals(infoDiscovery.getConnectionStatus()))
			{
				logger.info("[" + productfamily + "] Gave up discovery due to fail access in the"
						+ " previous plug-in try. Target Ip:" + infoDiscovery.getIpAddress());
				result = false;
			}
			else
			{
				// A null model or name fails the match without logging anything.
				if ((infoDiscovery.getProductModel() == null) || (infoDiscovery.getProductName() == null))
				{
					result = false;
				}
				else
				{
					// Both comparisons are exact and case-sensitive; a null productModel or
					// productfamily argument gives false.
					if (infoDiscovery.getProductModel().equals(productModel)
							&& infoDiscovery.getProductName().equals(productfamily))
					{
						logger.info("Plug in found correct Product Family and Model ("
								+ infoDiscovery.getProductName() + " " + infoDiscovery.getProductModel() + " )");
						result = true;
					}
					else
					{
						logger.log(
								Level.INFO,
								new StringBuilder().append("Plug-in did not find ").append(productfamily)
										.append(" and ").append(productModel).append(". ")
										.append("The plug-in found ").append(infoDiscovery.toString()).toString());
					}
				}
			}
		}
		return result;
	}

	/**
	 * In case of access to the device has not achieved this method is responsible for
	 * creating a DiscoveryInfoTO to be able to provide the Information to everyone using this
	 * plug-in the reason of the problem.
	 */
	public DiscoveryInfoTO createFailureCommunicationDiscoveryInfoTO(String unitip)
	{
		// This means that the discovery had problems on access.
		DiscoveryInfoTO infoDiscovery = new DiscoveryInfoTO();
		// Model, name and firmware are set to "FAILED" and board text to "".
		// createAlterpathDiscoveryInfoMap stores these markers, and getAlterpathDiscoveryInfoTO
		// falls back to them when it reads the map again.
		infoDiscovery.setIpAddress(unitip);
		infoDiscovery.setProductModel("FAILED");
		infoDiscovery.setProductName("FAILED");
		infoDiscovery.setApplianceFWVersion("FAILED");
		infoDiscovery.setBordInfoContent("");
		// isSupportedModelbyPlugin reads this status to skip the device.
		infoDiscovery.setConnectionStatus("NO");
		return infoDiscovery;
	}

	private void dumpDiscoveryMap(Map map)
	{
		// Calls toString on each key and value, which works because
		// createAlterpathDiscoveryInfoMap stores no nulls.
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry e = (Map.Entry) iter.next();
			logger.fine("key=" + e.getKey().toString() + " ====> value=" + e.getValue().toString());
		}
	}

	/**
	 * this method assists the plug-in in an initial discovery to parse the boardinfo to a DiscoveryInfoTO
	 * No Map is created at this stage.
	 * @return a DiscoveryInfoTO with the object filled
	 */
	public DiscoveryInfoTO afterInitialDiscoveryConverintoDiscoveryInfoTO(DiscoveryInfoTO to)
	{
		// Returns a freshly parsed TO that carries the input's IP, board text and connection
		// status. When the board text is empty, or on any parse failure, the input TO is returned
		// unchanged.
		try
		{
			String bdInfo = to.getBordInfoContent();
			if ((bdInfo != null) && (bdInfo.length() > 0))
			{
				DiscoveryInfoTO discovery = this.boardInfoParser.getDiscoveryInfo(bdInfo);
				discovery.setIpAddress(to.getIpAddress());
				discovery.setBordInfoContent(to.getBordInfoContent());
				discovery.setConnectionStatus(to.getConnectionStatus());
				return discovery;
			}
		}
		catch (UnknownAlterpathProductFound exp)
		{
			// product not found
			logger.log(Level.INFO, "This plug in does not support the product found=" + to.getBordInfoContent());
		}
		catch (Throwable th)
		{
			logger.log(Level.SEVERE, "parse error", th);
		}
		return to;
	}

	/**
	 * Method responsible for close the connections, in a separate thread.
	 * In case of failed access this is needed to minimize the size of sessions already
	 * open in the appliance.
	 */
	public void closeAllConnections(final String unitip)
	{
		if (unitip != null)
		{
			// Runs in a background thread, so the caller does not wait for the sessions to close
			// and any failure is only logged. A null address starts no thread.
			Thread connectionThreadClose = new Thread()
			{
				public void run()
				{
					try
					{
						SSHSessionFactory.getInstance().closeAllConnectionsTo(unitip);
					}
					catch (Throwable th)
					{
						logger.log(Level.SEVERE,
								"During failed/unsupported model discovery ssh connection closed failed", th);
					}
				}
			};
			connectionThreadClose.start();
		}

	}
	
	/**
	 * Pre-checks the ADSAP2 (3871) and SSH (22) TCP ports of a configured discovery address.
	 * @param entityMap
	 * @param info is a place to receive the additional parameters collected and compatible with the dsview MAP.
	 * @return <b>true</b> if it fails, <b>false</b> if it's successful
	 */
	public static boolean checkADSAP2andSSHPorts(Map entityMap, Map info)
	{


		// Probe results go into info, beside the caller's other discovery parameters, and a port
		// whose key is already present there is not probed again.
		NNMDiscoveryHelper helper = NNMDiscoveryHelper.getInstance();
		boolean connectionFailed = false;

		String szClassification  = (String)entityMap.get("AvctClassification");
		// Only configured-discovery entities are probed; any other classification, a missing one
		// included, returns false.
		if ("avctConfiguredDiscovery".equals(szClassification))
		{
			String address = (String)entityMap.get("AvctAddress");
			logger.info("testing address "+address);
			boolean adsaAnswers = helper.isPortAvailable(address, "TCP/3871", info); 
			if ( !adsaAnswers) 
			{ 
				logger.info(address+" does not answer to ADSAP2 (3871)");
				connectionFailed = true;
			}

			// SSH is probed even when ADSAP2 failed, so both results end up in info.
			boolean sshAnswers = helper.isPortAvailable(address, "TCP/22", info); 
			if ( !sshAnswers) 
			{ 
				logger.info(address+" does not answer to SSH (22)");
				connectionFailed = true;
			}

		}
		// True when either port failed. A port whose probe reported neither open nor closed counts
		// as answering.
		return connectionFailed;
	}
	 

	 
	/**
	 * Probes if needed, then reads the cached result. Example: "TCP/3871" gives the key
	 * "AvctTcp/3871". Boolean.TRUE means open and FALSE means closed; a null or missing value
	 * returns true.
	 */
	public static boolean isPortAvailable(String szHost, String szPort, Map results) 
	{ 
	    NNMDiscoveryHelper.prescan(szHost, results, szPort);
	    
	    Boolean ret =  (Boolean)results.get("Avct"+Character.toUpperCase(szPort.charAt(0)) + szPort.substring(1).toLowerCase()); 
	    return (ret == null) ? true : ret.booleanValue(); 
	}
	
	private static void prescan(String szHost, Map results, String szPort)  
    { 
        List portTesters = null; 
         
        if (portTesters == null) 
        {
        	// Probes the one requested port on the calling thread and stores its result, but only
        	// if the key is absent. A key that is present with a null value still skips the probe.
        	if(!results.containsKey("Avct"+Character.toUpperCase(szPort.charAt(0)) + szPort.substring(1).toLowerCase()))
            {
        		// Passing false makes the tester run on the calling thread, so the result is ready
        		// when checkHost returns.
        		PortTester pt = new PortTester(szPort, false); 
	            pt.checkHost(szHost); 
	            NNMDiscoveryHelper.updateResults(pt, results); 
            }
            return; 
        } 
         
        if (results.containsKey("AvctPrescanComplete")) 
        { 
            return; 
        } 
        results.put("AvctPrescanComplete", null); 
         
        for (Iterator iter = portTesters.iterator(); iter.hasNext();) 
        { 
            PortTester pt = (PortTester)iter.next(); 
            pt.checkHost(szHost); 
        } 
         
        for (Iterator iter = portTesters.iterator(); iter.hasNext();) 
        { 
            PortTester pt = (PortTester)iter.next(); 
            NNMDiscoveryHelper.updateResults(pt, results); 
        } 
    } 
	 
    /**
     * Stores TRUE for open, FALSE for closed, and null when the probe set neither flag, as after a
     * UDP send that succeeded or for a port string that starts with neither "TCP/" nor "UDP/".
     */
    private static void updateResults(PortTester pt, Map results) 
    { 
        Boolean val = null; 
        if (pt.isOpen()) 
        {
            val = Boolean.TRUE; 
        }
        else if (pt.isClosed()) 
            val = Boolean.FALSE; 
         
        String szPort = pt.getPort(); 
        // The key is "Avct" plus the port string with its first letter upper-cased and the rest
        // lower-cased, so "TCP/22" becomes "AvctTcp/22", the same key isPortAvailable and prescan
        // look up.
        results.put("Avct" + Character.toUpperCase(szPort.charAt(0)) + szPort.substring(1).toLowerCase(), val); 
    } 
    
    /**
     * Probes one "TCP/n" or "UDP/n" port and records whether it is open or closed. In synchronous
     * mode checkHost runs the probe inline. In asynchronous mode a daemon worker waits for
     * checkHost to set m_waiting, runs the probe, then clears the flag, and isOpen and isClosed
     * block until it is cleared.
     */
    private static class PortTester implements Runnable 
    { 
        private final String m_szPort; 
        private final Thread m_thread; 
        /**
         * m_open and m_closed are both false when the probe gave no answer either way.
         */
        private boolean m_open; 
        private boolean m_closed; 
        private boolean m_waiting; 
        /**
         * shutdown sets this to end the worker loop.
         */
        private boolean m_kill; 
        private String m_szHost; 
        
        public PortTester(String szPort, boolean async) 
        { 
            m_szPort = szPort; 
            if (async) 
            { 
                m_thread = new Thread(this); 
                m_thread.setDaemon(true); 
                m_thread.setName("PortTester[" + m_szPort + "]"); 
                m_thread.setPriority(Thread.MIN_PRIORITY); 
                m_thread.start(); 
            } 
            else 
            { 
                m_thread = null; 
            } 
        } 
        
        public String getPort() 
        { 
            return m_szPort; 
        } 
        
        private void verifyTcpOutgoingConnectionsUnblocked() throws IOException 
        { 
            /* Opens two non-blocking loopback connections to a local server socket, 
             * accepting each one in turn. A timeout while accepting is ignored. 
             */ 
             
            synchronized(NNMDiscoveryHelper.class) 
            { 
                // Runs under the class lock, so only one loopback check runs at a time across all
                // testers. Port 0 lets the system pick a free loopback port, with a backlog of 10
                // and a 10000 ms accept timeout. A connect that completes at once skips the
                // accept. Errors other than the accept timeout propagate, and failures while
                // closing are ignored.
                ServerSocket ss = null; 
                SocketChannel s1 = null; 
                SocketChannel s2 = null; 
                try 
                { 
                    InetAddress lh =  InetAddress.getByName("127.0.0.1"); 
                    ss = new ServerSocket(0, 10, lh); 
                    ss.setSoTimeout(10000); 
                     
                    s1 = SocketChannel.open(); 
                    s1.configureBlocking(false); 
                    if (!s1.connect(new InetSocketAddress(lh, ss.getLocalPort()))) 
                    { 
                        ss.accept().close(); 
                        s1.finishConnect(); 
                    } 
                     
                    s2 = SocketChannel.open(); 
                    s2.configureBlocking(false); 
                    if (!s2.connect(new InetSocketAddress(lh, ss.getLocalPort()))) 
                    { 
                        ss.accept().close(); 
                        s2.finishConnect(); 
                    } 
                } 
                catch (SocketTimeoutException ste) 
                { 
                } 
                catch (Throwable e) 
                { 
                    throw e; 
                } finally   
                {
                    try 
                    { 
                        ss.close(); 
                    } 
                    catch (Exception e) 
                    {  
                    } 
                    try 
                    { 
                        s1.close(); 
                    } 
                    catch (Exception e) 
                    { 
                    } 
                    try 
                    { 
                        s2.close(); 
                    } 
                    catch (Exception e) 
                    { 
                    } 
                }
            } 
        } 
         
        private void internalCheckHost(String szHost) 
        { 
            // The prefix check ignores case, so "tcp/22" works too. The port number is the text
            // after the four-character prefix, parsed as an integer.
            if (m_szPort.toUpperCase().startsWith("TCP/")) 
            { 
                Socket socket = new Socket(); 
                try 
                { 
                    // On Windows the loopback check runs first; an IOException from it marks the
                    // port closed without any remote connect.
                    if (OS.isWindows()) 
                        verifyTcpOutgoingConnectionsUnblocked(); 
                    socket.setSoTimeout(PRESCAN_TIMEOUT); 
                    socket.setReuseAddress(true); 
                    socket.setTcpNoDelay(true); 
                    // Times out after PRESCAN_TIMEOUT ms. A refusal, an unreachable host or a
                    // timeout raises IOException and marks the port closed. A non-numeric port
                    // throws NumberFormatException, which is rethrown.
                    socket.connect(new InetSocketAddress(szHost, Integer.parseInt(m_szPort.substring(4))), PRESCAN_TIMEOUT);

                    m_open = true; 
                } 
                catch (IOException e) 
                { 
                    m_closed = true; 
                } 
                catch (Throwable e) 
                { 
                    throw e; 
                } 
                finally  
                {
                    try 
                    { 
                        socket.close(); 
                    } 
                    catch (Exception e) 
                    {
                    } 
                }
            } 
            else if (m_szPort.toUpperCase().startsWith("UDP/"))
            { 
                DatagramSocket ds = null; 
                try 
                { 
                    ds = new DatagramSocket(); 
                    ds.connect(new InetSocketAddress(szHost, Integer.parseInt(m_szPort.substring(4)))); 
                    // Sends one byte. Success leaves both flags false, so a UDP port is only ever
                    // reported closed or unknown, never open.
                    ds.send(new DatagramPacket(new byte[] {1}, 1)); 
                } 
                catch (IOException ioe) 
                { 
                    m_closed = true; 
                }
                catch (Throwable e) 
                { 
                    throw e; 
                }  
                finally  
                {
                    try 
                    {  
                        ds.close(); 
                    } 
                    catch (Exception e) 
                    { 
                    } 
                }
            } 
        } 
         
        /**
         * Both flags are reset before each probe, so a result from an earlier host is not reported
         * for this one.
         */
        public void checkHost(String szHost) 
        { 
            m_open = false; 
            m_closed = false; 
             
            // Synchronous mode probes inline; otherwise the host is handed to the worker and the
            // method returns at once.
            if (m_thread == null) 
            { 
                internalCheckHost(szHost); 
            } 
            else 
            { 
                synchronized (this) 
                { 
                    m_waiting = true; 
                    m_szHost = szHost; 
                    notifyAll(); 
                } 
            } 
        } 
         
        public boolean isOpen() 
        { 
            synchronized (this) 
            { 
                // Waits in 100 ms steps while a worker probe is pending, ignoring interrupts. In
                // synchronous mode m_waiting is never set, so this returns at once.
                while (m_waiting) 
                {
                    try 
                    { 
                        wait(100); 
                    } 
                    catch (InterruptedException ie) 
                    { 
                    } 
                }
                return m_open; 
            }
        } 
         
        public boolean isClosed() 
        { 
            synchronized (this) 
            { 
                while (m_waiting) 
                {
                    try 
                    { 
                        wait(100); 
                    } 
                    catch (InterruptedException ie) 
                    { 
                    } 
                }
                return m_closed; 
            }
        } 
         
        public void run() 
        { 
            while (true) 
            { 
                synchronized (this) 
                { 
                    // Polls every 100 ms until a probe is requested or shutdown is set.
                    while (!m_kill && !m_waiting) 
                    {
                        try 
                        { 
                            wait(100); 
                        } 
                        catch (InterruptedException ie) 
                        { 
                        } 
                    }
                     
                    if (m_kill) 
                    { 
                        break; 
                    }
                    else 
                    { 
                        try 
                        { 
                            internalCheckHost(m_szHost); 
                        } 
                        finally 
                        { 
                            // Cleared in finally, so waiting readers are released even when the
                            // probe throws.
                            m_waiting = false; 
                            notifyAll(); 
                        }
                    }
                }
            }
        }
        public void shutdown() 
        { 
            // Has no effect on synchronous testers, which have no thread.
            if (m_thread != null) 
            { 
                synchronized (this) 
                { 
                    m_kill = true; 
                    notifyAll(); 
                }
            }
        }
    }
}
