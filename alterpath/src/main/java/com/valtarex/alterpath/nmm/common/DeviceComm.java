/*
 * Fetches configuration files from a remote appliance over SSH, parses them into Properties
 * objects and board numbers, and uploads files back. A caller builds an instance with an address,
 * an optional type and a controller map, then calls download. That call runs a daemon
 * SimpleThread, which picks one fetch routine by type and reports failure through a flag. Parsed
 * results stay in instance fields that the caller reads afterwards through the getters. Each fetch
 * or upload opens its own SSHUtils session and disconnects it in a finally block. After parsing,
 * streams are rewound with reset so the next parser can read the same stream from its start.
 */
package com.valtarex.alterpath.nmm.common;

import com.valtarex.alterpath.common.configfile.PmdRemoteFileManager;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.ssh.SSHSessionFactory;
import com.valtarex.alterpath.common.ssh.SSHUtils;
import com.valtarex.alterpath.common.to.Environment;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.pm.to.PmdConfigurationFileTO;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("unchecked")
public class DeviceComm
{

    /**
     * Named after this class by LoggerUtil, which takes the caller's class name from a stack
     * trace.
     */
    private static Logger              log               = LoggerUtil
                                                            .getLogger();

    /**
     * When type has this value, the background thread fetches only the slaves file, through
     * downloadKvmSlaves.
     */
    public static final String         KVM_NET_SLAVES_DOWNLOAD = "slaves"; //$NON-NLS-1$

    // Portslave defines
    protected static final String      PORTSLAVE_FILE    = "/etc/portslave/pslave.conf"; //$NON-NLS-1$

    // KVMNet defines
    protected static final String      KVMNET_FILE       = "/etc/kvmd.conf"; //$NON-NLS-1$

    /**
     * Parsed by downloadKvmSlaves and downloadKvm; each entry maps a slave name to a
     * comma-separated port list followed by a space and further options.
     */
    protected static final String      KVMNET_SLAVES_FILE = "/etc/kvmd.slaves"; //$NON-NLS-1$

    /**
     * Only the first line is read; its '!'-separated fields supply the port count (second field)
     * and the board id (fourth field).
     */
    protected static final String      BDINFO_FILE       = "/proc/bdinfo"; //$NON-NLS-1$

    // Default values
    public static final long           DEFAULT           = 60 * 1000;

    /**
     * propsFile holds pslave.conf entries, or only slave entries after downloadKvmSlaves.
     * pslaveProps is filled by downloadKvm, and kvmdProps by downloadKvm or downloadKvmdConf.
     */
    Properties                         propsFile, /*Properties for ports */
                                       pslaveProps, /*Properties for pslave.conf file*/
                                       kvmdProps; /*Properties for kvm.conf file*/
    
    /**
     * Raw downloaded streams kept for callers: fileContent is the last pslave.conf or kvmd.slaves
     * stream, and kvmdFileContent is the last kvmd.conf stream.
     */
    InputStream 					   fileContent,kvmdFileContent;
    
    String                             csIp;
    
    /**
     * The constructors start these at 0 and -1. downloadPSlave sets both from bdinfo; downloadKvm
     * sets only boardId.
     */
    int                                maxPort,boardId;

    /**
     * Chooses the fetch routine in SimpleThread.runImpl. The default ACS, like any value other
     * than 'slaves', '/etc/kvmd.conf' and 'KVMnet', selects downloadPSlave.
     */
    String type = "ACS"; //$NON-NLS-1$

    String                             csName, modemMode, pppDeviceIP;
    
    /**
     * Result of parsing pmd.conf. downloadPSlave replaces it with an empty map before each fetch,
     * so a missing pmd.conf leaves no entries from an earlier run.
     */
    private Map ipduConfigurationFileMap;

    /**
     * Passed unchanged to every SSHUtils session this class opens.
     */
    Map controllerMap;
        
    /**
     * Leaves csIp and controllerMap null, and boardId at 0 rather than the -1 the other
     * constructors set.
     */
    public DeviceComm()
    {
    }

    public DeviceComm(String csIp)
    {
        type = "ACS"; //$NON-NLS-1$
        this.csIp = csIp;
        maxPort = 0;
        boardId = -1;
        log.log(Level.FINE, "DeviceCom: csIp= " + this.csIp); //$NON-NLS-1$
    }
    
    public DeviceComm(String csIp, Map controllerMap)
    {
        type = "ACS"; //$NON-NLS-1$
        this.csIp = csIp;
        maxPort = 0;
        boardId = -1;
        this.controllerMap = controllerMap;
        log.log(Level.FINE, "DeviceCom: csIp= " + this.csIp); //$NON-NLS-1$

    }

    /**
     * type decides which fetch download performs; see SimpleThread.runImpl for the mapping.
     */
    public DeviceComm(String csIp, String type)
    {
        this.type = type;
        this.csIp = csIp;
        maxPort = 0;
        boardId = -1;
        log.log(Level.FINE, "DeviceCom: csIp= " + this.csIp); //$NON-NLS-1$
    }
    
    public DeviceComm(String csIp, String type, Map controllerMap)
    {
        this.type = type;
        this.csIp = csIp;
        maxPort = 0;
        boardId = -1;
        this.controllerMap = controllerMap;
        log.log(Level.FINE, "DeviceCom: csIp= " + this.csIp); //$NON-NLS-1$
    }

    /**
     * Waits at most timeout milliseconds for the thread (0 waits with no limit, as Thread.join
     * defines). It returns false if the thread is still alive or set its error flag. A thread that
     * outlives the wait keeps running and may still write the fields later. When it has finished,
     * join makes the fields it wrote visible to this caller.
     */
    public boolean download(int timeout)
    {
        log.log(Level.FINE,
                "download thd= " + Thread.currentThread());

        SimpleThread thread = new SimpleThread();

        // A "daemon" thread is one that is supposed to provide a general
        // service in the background as long as the program is running, but it
        // is unimportant when the program wants to exit.
        thread.setDaemon(true);
        thread.start();

        try
        {
            thread.join(timeout);

            // Checks if the thread really ends
            if(thread.isAlive() || thread.isErrors())
            {
                return false;
            }
            return true;
        } catch (Exception e)
        {
            log.log(Level.SEVERE, "Error -> " + e.getMessage(), e); //$NON-NLS-1$

            return false;
        }
    }
    
    /**
     * Fills propsFile, fileContent, ipduConfigurationFileMap, maxPort and boardId from a single
     * session. Any failure inside is logged and rethrown as ApplicationException, and the session
     * is disconnected whether or not the fetch succeeds.
     */
    public boolean downloadPSlave(long timeout) throws ApplicationException
    {
        SSHUtils sshUtils = null;
        ipduConfigurationFileMap = new HashMap();

        try
        {
            sshUtils = new SSHUtils(csIp,controllerMap);
            try
            {
                // The results are read by position in argument order: pslave.conf, bdinfo, then
                // pmd.conf, the last of which may be null.
                InputStream[] files = Utils.downloadMultipleFiles(sshUtils
                        .getSession(), timeout, PORTSLAVE_FILE, BDINFO_FILE,
                        "/etc/pmd.conf"); //$NON-NLS-1$

                InputStream pSlaveFile = files[0];
                InputStream boadInfoFile = files[1];

                fileContent = pSlaveFile;
                propsFile = load(pSlaveFile);
                if (propsFile == null)
                {
                    log.log(Level.SEVERE,
                            "Error: unable to load portslave file "
                                    + PORTSLAVE_FILE); //$NON-NLS-1$
                    throw new ApplicationException(
                            "Error: unable to load portslave file "); //$NON-NLS-1$
                }
                
                // Must run after load, which rewound the stream; this method resets it again
                // before scanning for the modem-port marker line.
                getExternalModemPort(pSlaveFile, propsFile);

                if (files[2] != null)
                {
                    PmdRemoteFileManager pmdRemoteFileManager = new PmdRemoteFileManager(
                            sshUtils);
                    ipduConfigurationFileMap = pmdRemoteFileManager
                            .retrieveRemoteFile(files[2]);
                    // updatePortsProtocolIpdu reads one named entry from this map, so it runs only
                    // when the parsed map has entries.
                    if (!ipduConfigurationFileMap.isEmpty())
                    {
                        updatePortsProtocolIpdu(propsFile);
                    }
                }

                // loadMaxPort rewinds the bdinfo stream when it finishes, so loadDeviceBoardId can
                // read the same first line next.
                maxPort = loadMaxPort(boadInfoFile);
                boardId = loadDeviceBoardId(boadInfoFile);

            } catch (Exception e)
            {
                log.log(Level.SEVERE, "Error: downloading", e); //$NON-NLS-1$
                throw new ApplicationException("Error: unable to download. ", e); //$NON-NLS-1$
            }
        } finally
        {
            // a anything goes wrong i should close the sshSession here as well
            if (sshUtils != null)
            {
                sshUtils.disconnect();
            }
        }
        return true;
    }

    /**
     * Runs the fetch chosen by the enclosing instance's type and records failure in errors, which
     * download reads after join.
     */
    class SimpleThread extends Thread
    {
        boolean errors = false;

        private X509Certificate threadLocalApplianceCert = null;

        /**
         * constructor
         */
        public SimpleThread()
        {
            // set the thread name
            setName(getClass().getName());

            // copy the appliance certificate (cert that identifies this code as
            // comming from NMM) from the thread that first invoked the runnable
            // object
            // to use at in this different thread, since it needs needs to make
            // remote connections and will fail without having the appliance
            // certificate
            threadLocalApplianceCert = SSHSessionFactory.getInstance()
                    .getThreadLocalApplianceCertificate();
        }

        /**
         * The finally block clears the thread-local certificate even if runImpl throws, so it does
         * not stay attached to this thread.
         */
        public void run()
        {
            // set the appliance certificate (the certificate that will be used
            // for encrypted session communications) at this new object thread
            SSHSessionFactory.getInstance().setThreadLocalApplianceCertificate(
                    threadLocalApplianceCert);
            try
            {
                runImpl();
            } finally
            {
                // to free memory clear it
                threadLocalApplianceCert = null;
                // also remove the certificate from thread local, by calling
                // with null param
                SSHSessionFactory.getInstance()
                        .setThreadLocalApplianceCertificate(null);
            }
        }

        /**
         * The checks run in order, with exact, case-sensitive matching: 'slaves', then the
         * kvmd.conf path, then any value other than 'KVMnet', then 'KVMnet'. So 'ACS' or an
         * unknown value reaches downloadPSlave with the 60-second DEFAULT timeout. Failures become
         * errors = true, so download reports false instead of the thread ending silently.
         */
        private void runImpl()
        {
            log.log(Level.FINE,
                    "simple thd= " + Thread.currentThread());
            
            if (type.equals(KVM_NET_SLAVES_DOWNLOAD)) {
                errors = !downloadKvmSlaves();
            } 
            else if (type.equals(KVMNET_FILE)){
                try{
                    errors = !downloadKvmdConf();
                } catch(ApplicationException e){
                    log.log(Level.WARNING, "Error: downloading kvmd.conf", e); //$NON-NLS-1$
                    errors = true;
                }
            }            
            else if (!type.equals("KVMnet")) //$NON-NLS-1$
            {
                try
                {
                    errors = !downloadPSlave(DeviceComm.DEFAULT);
                } catch (Exception e)
                {
                    log.log(Level.WARNING, "Error: downloading", e); //$NON-NLS-1$
                    errors = true;
                }

            } else
            {
                try
                {
                    errors = !downloadKvm();
                } catch (ApplicationException e)
                {
                    log.log(Level.WARNING, "Error: downloading", e); //$NON-NLS-1$
                    errors = true;
                }
            }
        }

        boolean isErrors()
        {
            return errors;
        }
    }

    /**
     * Replaces propsFile with a fresh copy of every kvmd.slaves entry, dropping any pslave entries
     * held before. Failures are logged and returned as false rather than thrown. The method is
     * synchronized on the instance, so two fetches on one object do not interleave their field
     * writes.
     */
    protected synchronized boolean downloadKvmSlaves()
    {
        SSHUtils sshUtils = null;

        try
        {
            sshUtils = new SSHUtils(csIp,controllerMap);

            InputStream kvmdSlaveFile = sshUtils
                    .dowloadFileFromAppliance(KVMNET_SLAVES_FILE, 6000);
            
            fileContent = kvmdSlaveFile;
            propsFile = new Properties();

            // resolve the slaves configuration only
            Properties nPropsFile = load(kvmdSlaveFile);
            Enumeration e = nPropsFile.keys();
            while (e.hasMoreElements()) {
                String slave = (String) e.nextElement();
                String meta = nPropsFile.getProperty(slave);
                propsFile.put(slave, meta);
            }

            return true;
        } catch (Exception e)
        {
            log.log(Level.WARNING, "Error: downloading", e); //$NON-NLS-1$
            return false;
        } finally
        {
            // make sure we close the ssh session if something goes wrong
            if (sshUtils != null)
            {
                sshUtils.disconnect();
            }
        }
    }
    
    /**
     * Unlike downloadKvmSlaves, this method throws on failure; runImpl turns that exception into
     * errors = true.
     */
    protected synchronized boolean downloadKvmdConf() throws ApplicationException
    {
        SSHUtils sshUtils = null;

        try
        {
            sshUtils = new SSHUtils(csIp,controllerMap);

            InputStream kvmdFile = sshUtils
                    .dowloadFileFromAppliance(KVMNET_FILE, 6000);

           kvmdFileContent = kvmdFile;

            kvmdProps = load(kvmdFile);          

            return true;
        } catch (Exception e)
        {
            
            log.log(Level.SEVERE, "Error: downloading kvmd.conf", e); //$NON-NLS-1$
            throw new ApplicationException("Error: downloading kvmd.conf", e); //$NON-NLS-1$
        } finally
        {
            // make sure we close the ssh session if something goes wrong
            if (sshUtils != null)
            {
                sshUtils.disconnect();
            }
        }
    }
    
    /**
     * Opens one session for four sequential transfers of 6000 ms each, then fills boardId,
     * kvmdProps and pslaveProps; maxPort is not touched.
     */
    public synchronized boolean downloadKvm() throws ApplicationException
    {
        SSHUtils sshUtils = null;

        try
        {
            sshUtils = new SSHUtils(csIp,controllerMap);

            InputStream boadInfoFile = sshUtils
                    .dowloadFileFromAppliance(BDINFO_FILE, 6000);
            InputStream pSlaveFile = sshUtils
                    .dowloadFileFromAppliance(PORTSLAVE_FILE, 6000);
            InputStream kvmdFile = sshUtils
                    .dowloadFileFromAppliance(KVMNET_FILE, 6000);
            InputStream kvmdSlaveFile = sshUtils
                    .dowloadFileFromAppliance(KVMNET_SLAVES_FILE, 6000);
            
            kvmdFileContent = kvmdFile;
            
            boardId = loadDeviceBoardId(boadInfoFile);

            // resolve the kvmd.slaves
            kvmdProps = load(kvmdFile);
            pslaveProps = load(pSlaveFile);

            Properties nPropsFile = load(kvmdSlaveFile);
            String slave, meta, port = "";

            // Enumerate name, options, auth for all slaves 
            Enumeration e = nPropsFile.keys();
            while (e.hasMoreElements()) {
                // get the port number ranges
                slave = (String) e.nextElement();
                meta = nPropsFile.getProperty(slave);
                // The port list ends at the first space. For rack1=1,2,3 opts, ports 1, 2 and 3
                // each map to rack1 in kvmdProps, and rack1 maps to the whole value. A value with
                // no space makes substring(0, -1) throw, which the outer catch rethrows as
                // ApplicationException.
                int last = meta.indexOf(' ');
                StringTokenizer st = new StringTokenizer(meta.substring(0,last),",");

                while (st.hasMoreElements()) {
                    port = (String) st.nextElement();
                    kvmdProps.put(port, slave);
                }
                kvmdProps.put(slave, meta);
            }

            if (kvmdProps == null)
            {
                log.log(Level.WARNING,
                        "Error: unable to load kvmd.slaves file " + KVMNET_FILE); //$NON-NLS-1$
                throw new ApplicationException(
                        "Error: unable to load kvmd.slaves file " + KVMNET_FILE + ". "); //$NON-NLS-1$
            }

            return true;
        } catch (Exception e)
        {
            log.log(Level.WARNING, "Error: downloading", e); //$NON-NLS-1$
            throw new ApplicationException("Error: downloading", e); //$NON-NLS-1$
        } finally
        {
            if (sshUtils != null)
            {
                sshUtils.disconnect();
            }
        }
    }

    /**
     * Returns the upload's own result, using a 60-second timeout. When the upload succeeds on a
     * RAM filesystem, it also runs a marker command; a failure of that step is only logged and
     * does not change the result. Session or upload failures become ApplicationException.
     */
    public boolean upload(ByteArrayOutputStream output, String remoteTextFileName)
            throws ApplicationException
    {
        // upload remote file
        SSHUtils sshUtils = null;

        try
        {
            sshUtils = new SSHUtils(csIp,controllerMap);
            boolean success = sshUtils.uploadFileToAppliance(remoteTextFileName,
                    output, 60000);

            // If the file system is in RAM, flag the change for saveconf
            try
            {
                if (success && Environment.isFilesystemInRAM())
                {
                    String cmd = "echo > /tmp/.changedByDSView"; //$NON-NLS-1$
                    sshUtils.sendCommand(cmd, 60000);
                }
            } catch (Exception e)
            {
                log.log(Level.SEVERE, "fail to update the flag for saveconf", e); //$NON-NLS-1$
            }

            return success;
        } catch (Exception e)
        {
            log.log(Level.WARNING,
                    "Error: uploading file to device with ip " + csIp + " File name: " + remoteTextFileName, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            throw new ApplicationException("Error: uploading", e); //$NON-NLS-1$
        } finally
        {
            if (sshUtils != null)
            {
                sshUtils.disconnect();
            }
        }
    }

    public Properties getDeviceProps()
    {
        return propsFile;
    }

    /**
     * For 'KVMnet', in any letter case, it returns kvmdProps, or propsFile when kvmdProps was
     * never filled, as after downloadKvmSlaves alone. Every other type gets pslaveProps, which in
     * this class only downloadKvm fills.
     */
    public Properties getDeviceProps(String type)
    {
        Properties props = null;
        
        if ("KVMnet".equalsIgnoreCase(type)) {
            props = kvmdProps;
            if (props == null)
                props = propsFile;
        } else {
            props = pslaveProps;
        }

        
        return props;
    }
    
    public int getDeviceMaxPort()
    {
        return maxPort;
    }

    public int getDeviceBoardId()
    {
        return boardId;
    }

    /**
     * @param data
     * @return
     * @throws Exception
     */
    public synchronized Properties load(InputStream data) throws Exception
    {
        // Parses data into a new Properties and trims every value while leaving keys as parsed. It
        // then rewinds data with reset so the next reader starts at the beginning. A stream
        // without reset support throws there, and that failure, like every other, is rethrown as a
        // plain Exception.
        log.log(Level.FINEST, "loading data into Properties"); //$NON-NLS-1$

        Properties propsFile = null;
        try
        {

            propsFile = new Properties();

            // Clear all props to remove old configurations.
            propsFile.clear();

            // Load the new props object with the file content.
            Utils.load(data, propsFile);

            //remove the spaces of the row properties
            Enumeration propsEnum = propsFile.propertyNames();
            while (propsEnum.hasMoreElements())
            {
                String key = (String) propsEnum.nextElement();
                String value = propsFile.getProperty(key);
                if(value != null)
                {
                    value = value.trim();
                    propsFile.setProperty(key, value);
                }
            }

            data.reset();     

            return propsFile;

        } catch (IOException io)
        {
            log.log(Level.WARNING, "WARNING: IO Problem reading properties from memory", io); //$NON-NLS-1$
            throw new Exception(
                    "WARNING: IO Problem reading properties from file", io); //$NON-NLS-1$

        } catch (Exception io)
        {
            log.log(Level.WARNING, "WARNING:Problem reading properties", io); //$NON-NLS-1$
            throw new Exception(
                    "WARNING: IO Problem reading properties", io); //$NON-NLS-1$

        }
    }

    /**
     * Reads only the first line and splits it on '!'. For example, a!b:32 gives 32 (the text after
     * the last colon), a!48 gives 48, and a line with no '!' gives 0. An empty stream, a
     * non-numeric field or a colon at position 0 throws; every error is logged and rethrown as
     * Exception.
     */
    public synchronized int loadMaxPort(InputStream file)
            throws Exception
    {
        int maxPort = 0;
        BufferedReader br = null;
        String s, sv[];

        try
        {

            br = new BufferedReader(new InputStreamReader(file));
            s = br.readLine();

            sv = s.split("!"); //$NON-NLS-1$
            if (sv.length > 1)
            {
                if (sv[1].indexOf(":") > 0) { //$NON-NLS-1$
                    String model = sv[1].substring(sv[1].lastIndexOf(":") + 1, //$NON-NLS-1$
                            sv[1].length());
                    maxPort = Integer.parseInt(model);
                } else {
                    maxPort = Integer.parseInt(sv[1]);
                }
            }
            
            file.reset();
            br.close();

            return maxPort;
        } catch (FileNotFoundException f)
        {
            log.log(
                    Level.WARNING,
                    "AlterPathMgr message: WARNING:Problem reading bdinfo file" + "\n" + file, f); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            throw new Exception("Portslave file " + file, f); //$NON-NLS-1$
        } catch (IOException io)
        {
            log.log(Level.WARNING, "AlterPathMgr message: WARNING:IO Problem reading bdinfo file" + "\n" + file, io); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            throw new Exception(
                    "AlterPathMgr message: WARNING:IO Problem reading bdinfo file " + file, io); //$NON-NLS-1$

        } catch (Exception io)
        {
            log.log(Level.WARNING, "AlterPathMgr message: WARNING:Problem reading bdinfo file" + "\n" + file, io); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            throw new Exception(
                    "AlterPathMgr message: WARNING:Problem reading bdinfo file " + file, io); //$NON-NLS-1$
        }
    }

    /**
     * Returns the fourth '!'-separated field of the first line as an int: a!b!c!7 gives 7, and
     * fewer than four fields gives -1. Other failures, including an empty stream, are rethrown as
     * Exception.
     */
    public synchronized int loadDeviceBoardId(InputStream file)
            throws Exception
    {
        BufferedReader br = null;
        int boardId = -1;
        String s;
        String sv[];
        try
        {
            br = new BufferedReader(new InputStreamReader(file));
            s = br.readLine();

            sv = s.split("!"); //$NON-NLS-1$
            if (sv.length > 3)
            {
                boardId = Integer.parseInt(sv[3]);
            }
            
            br.close();
            file.reset();
            return boardId;
        } catch (IOException io)
        {
            log.log(Level.WARNING, 
                    "Unable to confirm device's model. " + io.getMessage(), io); //$NON-NLS-1$
            throw new Exception("Unable to confirm device's model.", io); //$NON-NLS-1$

        } catch (Exception io)
        {
            log.log(Level.WARNING, 
                    "Unable to confirm device's model. " + io.getMessage(), io); //$NON-NLS-1$
            throw new Exception("Unable to confirm device's model.", io); //$NON-NLS-1$
        }

    }

    public String getType()
    {
        return type;
    }

    public String getCsIp()
    {
        return this.csIp;
    }

    /**
     * @return Returns the fileContent. This is the content of the last downloaded pslave.conf or kvmd.slaves file.
     */
    public InputStream getFileContent()
    {
        return this.fileContent;
    }
    
    public InputStream getKvmdFileContent()
    {
        return this.kvmdFileContent;
    }
    
    /**
     * Runs the service script under sudo with one or two quoted arguments; a null configValue
     * drops the second argument. A false result from sendCommand throws ApplicationException,
     * which the catch below wraps again in the daemon-services exception.
     */
    public void manageDaemonService(String serviceId, String configValue)
        throws ApplicationException {
        SSHUtils sshUtils = null;
        try {
            sshUtils = new SSHUtils(csIp,controllerMap);
            String strFinalCmd = null;

            if (configValue == null) {
                strFinalCmd = "sudo /bin/manageService.sh " + shellQuote(serviceId); //$NON-NLS-1$
            } else {
                strFinalCmd = "sudo /bin/manageService.sh " + shellQuote(serviceId) + " " //$NON-NLS-1$ //$NON-NLS-2$
                        + shellQuote(configValue);
            }
            boolean result = sshUtils.sendCommand(strFinalCmd);
            if (!result) {
                log.severe("Command '" + strFinalCmd //$NON-NLS-1$
                        + "' could not be executed successfully"); //$NON-NLS-1$
                throw new ApplicationException("Command '" + strFinalCmd //$NON-NLS-1$
                        + "' could not be executed successfully"); //$NON-NLS-1$
            }

        } catch (Exception e) {
            throw new ApplicationException(
                    "Error in managing Daemon Services", e); //$NON-NLS-1$
        } finally {
            if (sshUtils != null) {
                sshUtils.disconnect();
            }
        }
    }
    
    /**
     * Wraps a value in single quotes so the remote shell passes it as one argument
     * 
     * @param value
     * @return
     */
    private static String shellQuote(String value)
    {
        // Each embedded single quote becomes quote, backslash, quote, quote, so it's turns into
        // 'it'\''s'. A null value is quoted as the text null through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Get the pmd.conf file and update the ports with ipdu protocol
     * 
     * @param propsFile
     */
    private void updatePortsProtocolIpdu(Properties propsFile)
    {
        // Expects the map to hold an entry under 'PmdConfigurationFileTO'. Each port name is
        // turned into a pslave key: ttyS5 loses its first 'tty', is lower-cased and gains
        // '.protocol', giving s5.protocol. Only keys already in propsFile are set to ipdu, so no
        // ports are added.
        PmdConfigurationFileTO pmdConfigurationFileTO = (PmdConfigurationFileTO) ipduConfigurationFileMap
                .get("PmdConfigurationFileTO"); //$NON-NLS-1$
        Map portsMap = pmdConfigurationFileTO.getPorts();

        for (Iterator it = portsMap.keySet().iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            key = key.replaceFirst("tty",""); //$NON-NLS-1$ //$NON-NLS-2$
            key = key.toLowerCase();
            key += ".protocol"; //$NON-NLS-1$
            if (propsFile.containsKey(key))
            {
                propsFile
                        .setProperty(key, "ipdu"); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * Retrieve the e-modem port, if it exists
     * @param in
     * @param propsFile
     */
    private void getExternalModemPort(final InputStream in, Properties propsFile)
    {
        // Rewinds the stream and scans it as ISO-8859-1 for the first line that starts with the
        // marker. The rest of that line, trimmed, is stored under the marker text itself, trailing
        // space included. Read errors are only logged, so downloadPSlave carries on without the
        // entry.
        try {
            in.reset();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO8859-1")); //$NON-NLS-1$
            String line;
            while((line = reader.readLine()) != null) {
                if(line.startsWith("#DSVIEW MODEM PORT ")) { //$NON-NLS-1$
                    String str = line.substring("#DSVIEW MODEM PORT ".length()); //$NON-NLS-1$
                    propsFile.setProperty("#DSVIEW MODEM PORT ", str.trim()); //$NON-NLS-1$
                    return;
                }
            }
        } catch (IOException ex) {
            log.log(Level.WARNING, "io error", ex); //$NON-NLS-1$
        }
    }

    /**
     * @return the ipduConfigurationFileMap
     */
    public Map getIpduConfigurationFileMap()
    {
        // Empty after a downloadPSlave that found no pmd.conf; null before any download or setter
        // call.
        return ipduConfigurationFileMap;
    }

    /**
     * @param ipduConfigurationFileMap the ipduConfigurationFileMap to set
     */
    public void setIpduConfigurationFileMap(Map ipduConfigurationFileMap)
    {
        this.ipduConfigurationFileMap = ipduConfigurationFileMap;
    }

}
