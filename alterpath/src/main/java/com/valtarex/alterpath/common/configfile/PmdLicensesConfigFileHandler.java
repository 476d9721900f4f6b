/*
 * Pushes to a unit over SSH an RSA-encrypted list of the serial ports that hold ServerTech IPDUs,
 * and empties that list again when the port section of /etc/pmd.conf changes once ServerTech ports
 * are removed from it. uploadPmdLicensesFile gathers ports from listIpdus plus an optional extra
 * port, encrypts them with the certificate read from the unit's /etc/CA/cert.pem, and writes
 * /etc/.servertech. removeIPDUsNoLicensed reads pmd.conf through PmdRemoteFileManager; on a change
 * it empties /etc/.servertech and switches the matching unit ports away from IPDU use. Both public
 * methods return early without changes when /etc/pmd.conf is absent, and each write to
 * /etc/.servertech is followed by a PMD daemon restart and adding that file to the save list.
 */
package com.valtarex.alterpath.common.configfile;

import com.valtarex.alterpath.common.business.AbstractCycUnitFacade;
import com.valtarex.alterpath.common.business.CycUnitFacadeFactory;
import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.exception.ResourceException;
import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHUtils;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.common.to.AbstractUnitUCTO;
import com.valtarex.alterpath.common.to.ConnectionUCTO;
import com.valtarex.alterpath.common.to.CycUnitUCTOFactory;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.common.CertUtil;
import com.valtarex.alterpath.nmm.common.DSViewHelperFactory;
import com.valtarex.alterpath.nmm.pm.business.IpduFacade;
import com.valtarex.alterpath.nmm.pm.business.IpduFactory;
import com.valtarex.alterpath.nmm.pm.to.PmdConfigurationFileTO;
import com.valtarex.alterpath.nmm.pm.to.base.IpduTO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PmdLicensesConfigFileHandler {
    private Logger logger = Logger.getLogger(PmdLicensesConfigFileHandler.class.getName());
    
    /**
     * Takes the unit's controller map, which must hold its address under AvctAddress, and an
     * optional port number as a string, where a negative number names a ttyA port and any other a
     * ttyS port. Any exception, including a bad number or a port string with no dash, is logged
     * and rethrown as ApplicationException, and the temp files and SSH connection are released on
     * every exit.
     */
    public void uploadPmdLicensesFile(Map entityMap, String addPort) throws ApplicationException{
        DSViewHelperFactory.getInstance();
        File tmp1 = null;
        File tmp2 = null;
        SSHUtils sshUtils = null;

        try {
            String unit_Address = (String) entityMap.get("AvctAddress");
            IpduFacade ipduFacade = IpduFactory.createIpdu();
            IpduTO ipduTO = new IpduTO();
            ipduTO.setIp(unit_Address);
            ipduTO.setControllerMap(entityMap);
            // The IPDU list is fetched before the SSH connection below is opened, so no session is
            // passed; each entry it returns is read as a String array.
            List listIpdus = ipduFacade.listIpdus(ipduTO, null);

            sshUtils = new SSHUtils(unit_Address, entityMap);
            sshUtils.sendCommand("ls -l /etc/pmd.conf");
            // An exit code of zero from ls means the file exists; otherwise the method returns
            // before anything is written, and the finally block still disconnects.
            boolean hasPmdConfFile = sshUtils.getExecResponse().getCode() == 0;

            if (!hasPmdConfFile) {
                return;
            }

            HashMap remoteFileMap = new HashMap();            
            StringBuffer sb = new StringBuffer();

            // TreeSet drops duplicate ports and sorts them as strings, so the list comes out
            // ordered like ttyA2, ttyS1, ttyS10, ttyS3 whatever order the IPDUs were listed in.
            SortedSet set = new TreeSet();

            Iterator iter = listIpdus.iterator();
            while (iter.hasNext()) {
                String[] col = (String[]) iter.next();

                // Only four-column rows whose third column is ServerTech count; the second column
                // is cut at its first dash, so ttyS3-x yields ttyS3, and a value with no dash
                // makes substring throw, which ends in ApplicationException.
                if (col.length == 4) {
                    if (col[2].equalsIgnoreCase("ServerTech")) {
                        // adding the serial servers
                        String port = col[1].substring(0, col[1].indexOf("-"));
                        set.add(port);
                    }
                }
            }
            
            // For example 5 becomes ttyS5 and -2 becomes ttyA2; a port already listed is absorbed
            // by the set, and a non-numeric value throws NumberFormatException.
            if (addPort != null){
                String port = "ttyS" + addPort;
                if(Integer.parseInt(addPort) < 0){
                    port = "ttyA" + Math.abs(Integer.parseInt(addPort));
                }
                set.add(port);
            }

            // Each port is followed by one space, so for ttyS1 and ttyS5 the plaintext is ttyS1
            // ttyS5 with a trailing space.
            Iterator iter1 = set.iterator();
            while (iter1.hasNext()) {
                String port = (String) iter1.next();
                sb.append(port);
                sb.append(" ");
            }

            // Registers the BouncyCastle provider so the BC provider name used for the cipher
            // below resolves.
            Security.addProvider(new BouncyCastleProvider());

            // The certificate is read through sudo and written verbatim to a temp file so CertUtil
            // can load it from disk; its public key is what encrypts the port list.
            tmp1 = File.createTempFile("pmd1", ".tmp");
            sshUtils.sendCommand("sudo cat /etc/CA/cert.pem");
            ExecResponse execResponse = sshUtils.getExecResponse();
                        FileOutputStream fileOutputStream = new FileOutputStream(tmp1.getAbsolutePath());
                        fileOutputStream.write(execResponse.getOut());
                        fileOutputStream.close();
            X509Certificate cert = CertUtil.loadCertificateFromFile(tmp1.getName());
            
            // RSA with PKCS1 padding encrypts a single block per doFinal call, which is why the
            // plaintext is fed in chunks below.
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
            rsa.init(Cipher.ENCRYPT_MODE, cert);
            tmp2 = File.createTempFile("pmd2", ".tmp");            

            // the port list is encrypted in blocks of at most 112 bytes
            int i = 0;
            // k is the fixed chunk size, 112 or the whole length when shorter; j is how many bytes
            // the next copy takes, and flag marks that the next chunk is the last.
            int j = (sb.length() > 112) ? 112 : sb.length();
            int k = j;
            boolean flag = false;
            byte[] bufferedEncryption= new byte[k];            
            byte[] data = sb.toString().getBytes();                        
                         
            // cipherlength only sizes this first array; each doFinal below replaces
            // cryptedCipherText with the array it returns.
            int cipherlength = rsa.getOutputSize(data.length);
            byte[] cryptedCipherText = new byte[cipherlength];

            ByteArrayOutputStream cryptedTextBuffer = new ByteArrayOutputStream();
          
            // Each pass copies j bytes into a fresh zero-filled k-byte array and encrypts all k
            // bytes, so a short last chunk is padded with zeros. For 250 bytes: pass one encrypts
            // bytes 0-111, pass two 112-223, then 336 exceeds 250 so j becomes 26 and flag is set;
            // pass three encrypts bytes 224-249 plus zeros and breaks, giving three cipher blocks.
            // When the length is a multiple of k the loop ends on its condition, and an empty list
            // encrypts nothing.
            while (i < data.length) {                
                System.arraycopy(data, i, bufferedEncryption, 0, j);                                
                cryptedCipherText = rsa.doFinal(bufferedEncryption);                
                cryptedTextBuffer.write(cryptedCipherText);                
                i = i + k;                
                bufferedEncryption= new byte[k];
                if(flag == true) {
                    break;
                }                
                if( (i + k) > (data.length) ){
                    j = data.length - i;
                    flag = true;
                }
            }
            
            // The cipher blocks are written back to back into the second temp file, which is then
            // copied to /etc/.servertech on the unit.
            cryptedTextBuffer.writeTo(new FileOutputStream(tmp2));
            cryptedTextBuffer.close();

                        sshUtils.sendFile(tmp2.getAbsolutePath(), "/etc/.servertech");   
			// The PMD daemon is restarted after the upload, and /etc/.servertech is then added to
			// the save list through the same session.
			PmdRemoteFileManager pmdRemoteFileManager = new PmdRemoteFileManager(sshUtils);
            pmdRemoteFileManager.pmdDaemonRestart();
            Utils.addFileIntoSaveList("/etc/.servertech", sshUtils.getSession());            
        } catch (IOException e) {
            logger.log(Level.SEVERE,"Error uploading pmd licenses file",e);
            throw new ApplicationException("Error uploading pmd licenses file", e);
        } catch (NoSuchAlgorithmException e) {  
            logger.log(Level.SEVERE,"Error uploading pmd licenses file",e);
            throw new ApplicationException("Error uploading pmd licenses file", e);
        } catch (NoSuchProviderException e) {  
            logger.log(Level.SEVERE,"Error uploading pmd licenses file",e);
            throw new ApplicationException("Error uploading pmd licenses file", e);
        } catch (NoSuchPaddingException e) {  
            logger.log(Level.SEVERE,"Error uploading pmd licenses file",e);
            throw new ApplicationException("Error uploading pmd licenses file", e);
        } catch (InvalidKeyException e) {  
            logger.log(Level.SEVERE,"Error uploading pmd licenses file",e);
            throw new ApplicationException("Error uploading pmd licenses file", e);
        } catch (IllegalStateException e) {  
            logger.log(Level.SEVERE,"Error uploading pmd licenses file",e);
            throw new ApplicationException("Error uploading pmd licenses file", e);
        } catch (IllegalBlockSizeException e) {  
            logger.log(Level.SEVERE,"Error uploading pmd licenses file",e);
            throw new ApplicationException("Error uploading pmd licenses file", e);
        } catch (BadPaddingException e) {  
            logger.log(Level.SEVERE,"Error uploading pmd licenses file",e);
            throw new ApplicationException("Error uploading pmd licenses file", e);
        } catch (Exception e) {  
            logger.log(Level.SEVERE,"Error uploading pmd licenses file",e);
            throw new ApplicationException("Error uploading pmd licenses file", e);
        }        
        finally{
            if (tmp1 != null)
                tmp1.delete();
            if (tmp2 != null)
                tmp2.delete();
            if (sshUtils != null)
                sshUtils.disconnect();                      
        }        
    }

    
    /**
     * Truncates /etc/.servertech through its own SSH connection with shell redirection, which
     * leaves the file existing but empty, then restarts PMD and adds the file to the save list;
     * every exception is wrapped in ApplicationException and the connection is closed in all
     * cases.
     */
    private void uploadEmptyPmdLicenseFile(Map entityMap) throws ApplicationException{
        DSViewHelperFactory.getInstance();
        File tmp1 = null;
        File tmp2 = null;
        SSHUtils sshUtils = null;
        try {
            String unit_Address = (String) entityMap.get("AvctAddress");
            sshUtils = new SSHUtils(unit_Address, entityMap);            
            sshUtils.sendCommand("> /etc/.servertech");
            PmdRemoteFileManager pmdRemoteFileManager = new PmdRemoteFileManager(sshUtils);
            pmdRemoteFileManager.pmdDaemonRestart();
            Utils.addFileIntoSaveList("/etc/.servertech", sshUtils.getSession());            
        } catch (IOException e) {
            logger.log(Level.SEVERE,"Error uploading pmd licenses file",e);
            throw new ApplicationException("Error uploading pmd licenses file", e);
        } catch (IllegalStateException e) {  
            logger.log(Level.SEVERE,"Error uploading pmd licenses file",e);
            throw new ApplicationException("Error uploading pmd licenses file", e);
        } catch (Exception e) {  
            logger.log(Level.SEVERE,"Error uploading pmd licenses file",e);
            throw new ApplicationException("Error uploading pmd licenses file", e);
        }        
        finally{
            if (sshUtils != null)
                sshUtils.disconnect();                      
        }        
    }
    
    
    
    // Compares the serial ports listed in /etc/pmd.conf with the ServerTech
    // IPDUs of the unit and empties the pmd license file when the port
    // section changes.
    public void removeIPDUsNoLicensed(Map entityMap) throws ApplicationException {
        SSHUtils sshUtils = null;        
        Map configurationFileMap = null;

        String unit_Address = (String) entityMap.get("AvctAddress");         

        try {
            sshUtils = new SSHUtils(unit_Address, entityMap);
            sshUtils.sendCommand("ls -l /etc/pmd.conf");
            // Returns without any change when /etc/pmd.conf is missing; the finally block still
            // closes the connection.
            boolean hasPmdConfFile = sshUtils.getExecResponse().getCode() == 0;

            if (!hasPmdConfFile) {
                return;
            }

            configurationFileMap = new HashMap();
            PmdRemoteFileManager pmdRemoteFileManager = new PmdRemoteFileManager(sshUtils);
            // retrieveRemoteFile downloads and parses /etc/pmd.conf, and the parsed file is read
            // from the result under the key PmdConfigurationFileTO.
            configurationFileMap = pmdRemoteFileManager.retrieveRemoteFile();

            PmdConfigurationFileTO pmdConfigurationFileTO = null;                       
            String IpduPortsFromPmdConfFile = null;
            
            pmdConfigurationFileTO = (PmdConfigurationFileTO) configurationFileMap
                    .get("PmdConfigurationFileTO");
            // The port section is captured before any port is removed, so the comparison below can
            // tell whether removing ServerTech ports changed it.
            IpduPortsFromPmdConfFile = pmdConfigurationFileTO.getPortSection();
            Map portsMap = pmdConfigurationFileTO.getPorts();

            IpduFacade ipduFacade = IpduFactory.createIpdu();
            IpduTO ipduTO = new IpduTO();
            ipduTO.setIp(unit_Address);
            ipduTO.setControllerMap(entityMap);

            // Unlike in uploadPmdLicensesFile, the IPDU list is read over the session already open
            // here.
            List listIpdus = ipduFacade.listIpdus(ipduTO, sshUtils.getSession());

            List ipdusListToRemove = new ArrayList();

            // removes the port of each servertech ipdu from the ports read
            // from the pmd.conf file
            Iterator iter = listIpdus.iterator();
            // Each ServerTech port is dropped from the pmd.conf ports and recorded in signed
            // numbering, the same convention addPort uses: ttyS4 becomes 4 and ttyA3 becomes -3,
            // the digits being taken after the last s or a of the lowercased name.
            while (iter.hasNext()) {
                String[] col = (String[]) (String[]) iter.next();

                if (col.length == 4) {
                    if (col[2].equalsIgnoreCase("ServerTech")) {
                        String port = col[1].substring(0, col[1].indexOf("-"));
                        portsMap.remove(port);
                        // if port start with ttySX where X is a number
                        if (port.toLowerCase().startsWith("ttys")) {
                            ipdusListToRemove.add(port.substring(port.toLowerCase()
                                    .lastIndexOf("s") + 1));
                            // if port start with ttyAX where X is a number
                        } else {
                            // Any name not starting with ttys is read as having its number after
                            // its last a; if that text is not a number, parseInt throws
                            // NumberFormatException, which none of the catches below takes, so it
                            // propagates as is after finally runs.
                            int portNumber = Integer
                                    .parseInt(port.substring(port.toLowerCase().lastIndexOf(
                                            "a") + 1)) * -1;
                            ipdusListToRemove.add(portNumber + "");
                        }
                    }
                }
            }

            pmdConfigurationFileTO.setPorts(portsMap);

            // uploadEmptyPmdLicenseFile opens its own connection, so this one is closed first, and
            // nulling it keeps the finally block from disconnecting a second time.
            sshUtils.disconnect();
            sshUtils = null;

            // the port section changed, so the license file is emptied and the ports of the
            // unlicensed ipdus leave the ipdu protocol
            if (! IpduPortsFromPmdConfFile
                    .equals(pmdConfigurationFileTO.getPortSection())) {
                configurationFileMap.put("PmdConfigurationFileTO",
                        pmdConfigurationFileTO);      
                
                // If this upload fails, its ApplicationException is caught below and wrapped
                // again, and the unit's ports are left unchanged.
                uploadEmptyPmdLicenseFile(entityMap);
                // Failures while changing the ports are only logged inside that method, so this
                // method still returns normally.
                removeIPDUsNoLicensedInAppliance(entityMap, ipdusListToRemove);
            }
        } catch (ParseException e) {
            logger.log(Level.SEVERE,"Error removing ipdus not licensed",e);
            throw new ApplicationException("Error removing ipdus not licensed", e);
        } catch (ResourceException e) {
            logger.log(Level.SEVERE,"Error removing ipdus not licensed",e);
            throw new ApplicationException("Error removing ipdus not licensed", e);
        } catch (IOException e) {
            logger.log(Level.SEVERE,"Error removing ipdus not licensed",e);
            throw new ApplicationException("Error removing ipdus not licensed", e);
        } catch (TimeoutException e) {
            logger.log(Level.SEVERE,"Error removing ipdus not licensed",e);
            throw new ApplicationException("Error removing ipdus not licensed", e);
        } catch (ApplicationException e) {
            logger.log(Level.SEVERE,"Error removing ipdus not licensed",e);
            throw new ApplicationException("Error removing ipdus not licensed", e);
        } finally {
            if (sshUtils != null)
                sshUtils.disconnect();
        }
    }
   
    


    // Changes the protocol of the unit ports listed in removeIpduList: ports
    // above zero become socket_ssh, the others become disabled ipdu ports.
    private void removeIPDUsNoLicensedInAppliance(Map entityMap, List removeIpduList) throws ApplicationException{        
        // AvctType selects both the transfer object and the facade used for this unit type.
        String unitAddress =  (String) entityMap.get("AvctAddress");
        String unitType =  (String) entityMap.get("AvctType");      

        AbstractUnitUCTO unitUCTO = CycUnitUCTOFactory.getInstance(unitType);
        unitUCTO.setAddress(unitAddress);
        unitUCTO.setControllerMap(entityMap);
        
        AbstractCycUnitFacade unitFacade;
        try {
            unitFacade = CycUnitFacadeFactory.getInstance(unitType);
            // getPortsInformation fills unitUCTO with the unit's connections, which are edited in
            // place and written back together by savePortsInformation.
            unitFacade.getPortsInformation(unitUCTO);
            
            List list = unitUCTO.getConnectionList();
            Iterator i = list.iterator();
            while (i.hasNext()) {
                ConnectionUCTO conn = (ConnectionUCTO) i.next();
                // Ports match by their signed number as text, so an A-end port of -3 matches the
                // entry made from ttyA3; positive ports get the socket_ssh protocol, while zero
                // and negative ones are set to ipdu and disabled.
                if (removeIpduList.contains(conn.getAEndPort() +"")){
                    if (conn.getAEndPort() > 0 ) {
                        conn.getProfile().setProtocol("socket_ssh");
                    } else {
                        conn.getProfile().setProtocol("ipdu");
                        conn.setPortEnabled(false);
                    }
                }
            }
            unitFacade.savePortsInformation(unitUCTO);
            
        } catch (ApplicationException e) {
            logger.log(Level.SEVERE,"error reading pslave.conf information", e);
            
        }
        

    }        
}
