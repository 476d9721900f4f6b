/*
 * Unpacks a firmware tar archive, gzipped when its name ends in .tgz, into an existing destination
 * folder. It then checks the unpacked files against MD5 values listed in that folder's
 * fw.properties. untar opens the archive and stops early when isExtractionRequired finds an
 * earlier extraction. It writes each entry only after isInsideDirectory confirms that the entry's
 * canonical path stays under the destination. validateFileData loads fw.properties through
 * getFwProperties and checks named files through isValidCheckSum and findFileCheckSum. untar and
 * validateFileData are synchronized on the instance, so on one object an extraction and a
 * validation never overlap.
 */
package com.valtarex.alterpath.nmm.firmware;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.nmm.common.LoggerUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

public class UntarFwPackage
{
    private static final String CNAME="UntarFwPackage";
    
    private static final Logger M_LOGGER = LoggerUtil.getLogger();

    /**
     * This Method returns the InputStream Corresponding to the file with the tarFileName If the
     * file has extension .tgz it will return a GZIPInputStream otherwise returns a
     * FileInputStream
     * 
     * @param tarFileName
     * @return
     * @throws IOException
     */
    private InputStream getInputStream(String tarFileName) throws IOException
    {
        M_LOGGER.info("(UntarFwPackage.getInputStream): called.");
        // Takes the text after the last dot; a name with no dot yields the whole name. So "fw.TGZ"
        // is gunzipped, while "fw.tar.gz" yields "gz" and is read as a plain stream.
        String fileExt = tarFileName.substring(tarFileName.lastIndexOf(".") + 1);

        if (fileExt.equalsIgnoreCase("tgz"))
        {
            M_LOGGER.info("Creating an GZIPInputStream for the file" + tarFileName);
            return new GZIPInputStream(new FileInputStream(new File(tarFileName)));
        }
        else
        {
            M_LOGGER.info("Creating an InputStream for the file" + tarFileName);
            return new FileInputStream(new File(tarFileName));
        }
    }

    /**
     * This method returns the checksum value for the input file
     * 
     * @param f
     * @return
     */
    public String findFileCheckSum(File f)
    {
        M_LOGGER.info("(UntarFwPackage.findFileCheckSum): called.");
        String chkSumValue = null;

        try
        {
            FileInputStream fis = new FileInputStream(f);
            try
            {
                // The whole file is loaded into one array and hashed at once, giving 32 lowercase
                // hex characters; any IOException is logged and the method returns null.
                byte[] b = new byte[(int) f.length()];
                BufferedInputStream bis = new BufferedInputStream(fis);
                bis.read(b);
                chkSumValue = DigestUtils.md5Hex(b);
            }
            finally
            {
                fis.close();
            }
        }
        catch (IOException ioe)
        {
            M_LOGGER.log(Level.INFO,"Exception : "+ioe);
        }
        return chkSumValue;
    }

    /**
     * This method compares the checksum value for the input file with the validCheckSumvalue
     * @param f
     * @param checkSumvalue
     * @return
     */
    private boolean isValidCheckSum(File f, String checkSumvalue)
    {
        M_LOGGER.info("(UntarFwPackage.isValidCheckSum): called.");
        boolean validated = false;
        String s = findFileCheckSum(f);
        // The comparison ignores case, so checksums written in upper-case hex in fw.properties
        // still match the lowercase output of md5Hex.
        if (s.equalsIgnoreCase(checkSumvalue))
        {
            validated = true;
        }
        return validated;
    }

    /**
     * This method reads the fw.property file and returns the Properties object.
     * @param file
     * @return
     * @throws IOException
     */
    public Properties getFwProperties(String file) throws IOException
    {
        Properties prop = new Properties();
        try
        {
            FileInputStream fis = new FileInputStream(file);
            try
            {
                prop.load(fis);
            }
            finally
            {
                fis.close();
            }
        }
        catch (Exception e)
        {
            // Any failure, including a missing file, is logged and rethrown as an IOException
            // whose message carries the original exception text.
            M_LOGGER.info("Exception :"+e.getMessage());
            throw new IOException("Exception :" + e);
        }
        return prop;
    }

    /**
     * This method reads the fw.properties file for the checksum values and validates the extracted files 
     * @param destDir
     * @throws ApplicationException
     */
    public synchronized void validateFileData(String destDir) throws ApplicationException
    {
        M_LOGGER.info("(UntarFwPackage.validateFileData): called.");
        File file = new File(destDir);
        File[] extractedFiles = null;
        Properties fwProp = new Properties();

        if (file.exists())
            extractedFiles = file.listFiles();

        try
        {
            fwProp = getFwProperties(destDir + FirmwareConstants.FW_PROPERTIES);
        }
        catch (IOException IOe)
        {
            // Need i18n
            throw new ApplicationException(destDir + FirmwareConstants.FW_PROPERTIES
                    + " could not be loaded", IOe);
        }

        // The checksum property must hold at least three colon-separated values; e.g. "a:b:c"
        // fills notes, manual and fw and leaves the boot checksum null.
        String[] md5Values = fwProp.getProperty(FirmwareConstants.FW_CHECKSUM).split(":");
        String file_notes = fwProp.getProperty(FirmwareConstants.FW_FILE_NOTES);
        String file_manual = fwProp.getProperty(FirmwareConstants.FW_FILE_MANUAL);
        String file_fw = fwProp.getProperty(FirmwareConstants.FW_FILE_FW);
        String file_boot = fwProp.getProperty(FirmwareConstants.FW_FILE_BOOT);
        
        String file_notes_chksum = md5Values[0];
        String file_manual_chksum = md5Values[1];
        String file_fw_chksum = md5Values[2];
        String file_boot_chksum = null;
        
        // the boot file checksum is optional
        if (md5Values.length >= 4)
        {
            file_boot_chksum = md5Values[3];
        }

        File md5File = null;
        boolean hasValidChkSum = true;

        // Files whose names match none of the four property values are ignored. Names are compared
        // without regard to case. When file.boot is absent, its null name never matches, so no
        // boot check happens.
        for (int ctr = 0; ctr < extractedFiles.length; ctr++)
        {
            md5File = extractedFiles[ctr];

            if (md5File.getName().equalsIgnoreCase(file_notes))
            {
                if (!isValidCheckSum(md5File, file_notes_chksum))
                {
                    hasValidChkSum = false;
                }
            }
            else if (md5File.getName().equalsIgnoreCase(file_manual))
            {
                if (!isValidCheckSum(md5File, file_manual_chksum))
                {
                    hasValidChkSum = false;
                }
            }
            else if (md5File.getName().equalsIgnoreCase(file_fw))
            {
                if (!isValidCheckSum(md5File, file_fw_chksum))
                {
                    hasValidChkSum = false;
                }
            }
            else if (md5File.getName().equalsIgnoreCase(file_boot))
            {
                if (!isValidCheckSum(md5File, file_boot_chksum))
                {
                    hasValidChkSum = false;
                }
            }

            // Checked inside the loop, so the first file with a wrong checksum aborts validation,
            // and files later in the listing are not examined.
            if (!hasValidChkSum)
            {
                throw new ApplicationException("Error : File got Corrupted");
            }
        }

    }

    /**
     * Returns false only when fw.properties already exists in the folder. A path without "KVM"
     * (case-sensitive) needs nothing more. A path containing it, e.g. "KVMNET_fw/", also needs
     * KVMZimage.bin there. Otherwise extraction is needed.
     */
    public boolean isExtractionRequired(String destDirectory)
    {

        String fwPropFile = destDirectory + FirmwareConstants.FW_PROPERTIES;
        if ((new File(fwPropFile)).exists())
        {
            if ((fwPropFile.indexOf("KVM") < 0)
                    || ((fwPropFile.indexOf("KVM") >= 0)
                            && (new File(destDirectory + FirmwareConstants.KVMZIMAGE_BIN))
                                    .exists()))
            {
                return false;
            }
        }

        return true;
    }
    
    
    /**
     * This method takes the tarFileName and the destDirectory as the Input and untars the file to the destdirectory
     * @param tarFileName
     * @param destDirectory
     * @throws IOException
     */
    private boolean isInsideDirectory(File baseDir, File path) throws IOException
    {
        // Canonical paths resolve ".." segments and symbolic links before comparing.
        String base = baseDir.getCanonicalPath();
        String target = path.getCanonicalPath();
        // Appending the separator keeps a sibling such as "/data/dest2" from passing as inside
        // "/data/dest".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * The archive is opened and its first entry read before the destination is checked. If the
     * folder does not exist, the call only logs and returns without extracting. If extraction is
     * not required, it returns before writing anything, and the finally block still closes the
     * stream.
     */
    public synchronized void untar(String tarFileName, String destDirectory)
            throws IOException
    {
        M_LOGGER.info("(UntarFwPackage.untar): called.");
        InputStream in = null;
        try
        {
            in = getInputStream(tarFileName);
            M_LOGGER.info("Reading TarInputStream... ");
            TarInputStream tin = new TarInputStream(in);
            TarEntry tarEntry = tin.getNextEntry();

            if ((new File(destDirectory)).exists())
            {
                if (!isExtractionRequired(destDirectory))
                    return;

                File baseDir = new File(destDirectory);

                while (tarEntry != null)
                {
                    File destPath = new File(destDirectory + File.separatorChar
                            + tarEntry.getName());
                    // An entry name such as "../x" resolves outside the base folder and stops the
                    // whole extraction with an IOException; entries written before it remain.
                    if (!isInsideDirectory(baseDir, destPath))
                    {
                        throw new IOException("Entry " + tarEntry.getName()
                                + " is outside the destination directory " + destDirectory);
                    }
                    M_LOGGER.info("Processing " + destPath.getAbsoluteFile());
                    if (!tarEntry.isDirectory())
                    {
                    	// The parent folder must already exist or FileOutputStream throws, so the
                    	// archive has to list directory entries before the files inside them.
                    	FileOutputStream fout = new FileOutputStream(destPath);
                        try
                        {
                            tin.copyEntryContents(fout);
                        }
                        finally
                        {
                            fout.close();
                        }
                    }
                    else
                    {
                        // mkdir creates only the last path level, which relies on the same
                        // parent-first order of entries.
                        destPath.mkdir();
                    }
                    tarEntry = tin.getNextEntry();
                }
                tin.close();

            }
            else
            {
                M_LOGGER.info("Destination directory doesn't exist! " + destDirectory);
            }
        }
        catch (IOException ioe)
        {
            M_LOGGER.info("(UntarFwPackage.untar): Exception."+ioe.getMessage());
            // Both this handler and the Throwable one below rethrow as a plain IOException whose
            // message embeds the original exception text.
            throw new IOException("Error : IOException " + ioe);

        }
        catch (Throwable te)
        {
            M_LOGGER.info("(UntarFwPackage.untar): Exception."+te.getMessage());
            throw new IOException("Error : Throwable " + te);
        }
        finally
        {
            if (in != null)
                in.close();
        }
    }
}
