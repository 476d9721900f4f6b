/*
 * Pulls the embedded package out of a firmware flash file and records the version string from its
 * header. getFwPackage drives the sequence. It prepares the destination folder and opens the flash
 * file through a BufferedInputStream. It then reads the package length from a 4-byte big-endian
 * field and the version from a 32-byte field of the 160-byte header. Finally it copies exactly
 * that many bytes following the header into the output file. The package size and version live in
 * fields, so getVersion only has a value after getFwPackage has read a header.
 */
package com.valtarex.alterpath.nmm.firmware;

import com.valtarex.alterpath.nmm.common.LoggerUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExtractFwPackage
{
    private static final String CNAME = "ExtractFwPackage";
    private static final Logger logger = LoggerUtil.getLogger();

    /***************************************************************************************
     * CONSTANTS
     **************************************************************************************/

    /*
     * Contants required to read the .FLASH
     */
    private static final int FLASH_EXT_RECORD_DEFINE_OFFSET = 0x98;
    /**
     * The four length bytes at 0x98 occupy offsets 152 to 155, inside the 160-byte header, so they
     * are read from the header buffer rather than the stream.
     */
    private static final int FLASH_EXT_RECORD_DEFINE_LENGTH = 4;

    /**
     * This one length bounds the header read, limits getByteHeaderData requests, is skipped before
     * copying and is subtracted when deriving the package size.
     */
    private static final int FLASH_HEADER_LENGTH = 0xA0;

    /**
     * The 32 version bytes span offsets 120 to 151, ending just before the extension-record field
     * at 152.
     */
    private final int FLASH_VERSION_OFFSET = 120;
    private final int FLASH_VERSION_LENGTH = 32;

    /**
     * Stays null until setVersion runs, and is replaced on every getFwPackage call.
     */
    private String fw_version;
    
    /*
     * Bytes excluded from the package size besides the header:
     * an 8 character string plus a NULL character
     */
    private static int PACKAGE_OFFSET = 8 + 1;

    /**
     * Written by getFwPackageSize and used as the exact copy target in copyInputStream, so it must
     * be set before any copy starts.
     */
    private int packageSize = 0;

    /**
     * This method is used to get the String from the header data array
     * 
     * @param abyHeader
     * @param nHeaderOffset
     * @param nHeaderLength
     * @return
     * @throws IOException
     */
    private String getStringHeaderData(byte[] abyHeader, int nHeaderOffset, int nHeaderLength)
            throws IOException
    {
        int nLengthOfString;
        
        for (nLengthOfString = 0; nLengthOfString < nHeaderLength; nLengthOfString++)
        {
            if (abyHeader[nHeaderOffset + nLengthOfString] == 0x00)
                break;
        }
        return new String(abyHeader, nHeaderOffset, nLengthOfString, "US-ASCII");
    }

    /*
     * convert byte[] to string data
     */
    private String convertBytesToString(byte[] abyOfChars) throws IOException
    {
        // trim removes leading and trailing characters up to U+0020, which includes the NUL bytes
        // padding an unused part of the 32-byte field.
        return new String(abyOfChars, "US-ASCII").trim();
    }

    /**
     * This Methods Get a fragment of nLength bytes from the header data buffer (starting from
     * nOffset)
     * 
     * @param nOffset
     * @param nLength
     * @param abyBuffer
     * @return
     * @throws IOException
     */
    private byte[] getByteHeaderData(int nOffset, int nLength, byte[] abyBuffer) throws IOException
    {
        // Only the length is bounded here; a range running past the end of the array makes
        // System.arraycopy throw IndexOutOfBoundsException instead.
        if (nLength > FLASH_HEADER_LENGTH)
        {
            throw new StreamCorruptedException();
        }

        byte[] abyDataBuffer = new byte[nLength];
        
        System.arraycopy(abyBuffer, nOffset, abyDataBuffer, 0, nLength);
        return abyDataBuffer;
    }

    private byte[] getHeaderData(InputStream is) throws IOException
    {
        byte[] abyHeaderData = new byte[FLASH_HEADER_LENGTH];
        // Any count other than 160, including -1 at end of file, is reported as a corrupt stream.
        int nBytesRead = is.read(abyHeaderData); 
        
        if (nBytesRead != FLASH_HEADER_LENGTH)
            throw new StreamCorruptedException();
        return abyHeaderData;
    }
    /*
     * Reads four bytes from the array in MSB to LSB order and
     * construct an integer. This means that the first byte is the most
     * significant byte. For an example, the array 0x00 0x00 0x00 0x10 will be
     * interpreted as 16.
     */
    private int getInt(byte[] abyOfNums) throws IOException
    {
        // Masking with 0xFF makes a byte such as 0x80 count as 128 rather than -128 before the
        // shift; e.g. 0x00 0x00 0x01 0x00 gives 256, and a first byte of 0x80 or above yields a
        // negative int.
        return ((abyOfNums[0] & 0xFF) << 24) + ((abyOfNums[1] & 0xFF) << 16)
                + ((abyOfNums[2] & 0xFF) << 8) + (abyOfNums[3] & 0xFF);
    }

    /**
     * Reads the package size from the header. At the end of the
     * method, the InputStream will be at the initial position
     * 
     * @param flashInputStream
     * @throws IOException
     */
    private void getFwPackageSize(InputStream flashInputStream) throws IOException
    {
        flashInputStream.mark(0);
        byte[] abyHeader = getHeaderData(flashInputStream);

        byte[] abyOffsetData = getByteHeaderData(FLASH_EXT_RECORD_DEFINE_OFFSET,
                        FLASH_EXT_RECORD_DEFINE_LENGTH, abyHeader);
        
        int nExtOffset = getInt(abyOffsetData);
        
        logger.info("(ExtractFwPackage.getFwPackageSize): called.extension record offset = " + nExtOffset);
        // Example: an extension record at offset 1000 gives 1000 - 160 - 9 = 831 package bytes.
        // Any offset below 169 gives zero or less; zero produces an empty output file, and a
        // negative size makes copyInputStream throw because its byte count of 0 can never equal
        // it.
        packageSize = nExtOffset - FLASH_HEADER_LENGTH - PACKAGE_OFFSET;

        logger.info("(ExtractFwPackage.getFwPackageSize): called. Package size = " + packageSize);

        // Rewinding is what lets setVersion read the same header again straight after this call.
        flashInputStream.reset();
    }
    
    private void setVersion(InputStream flashInputStream) throws IOException
    {
        flashInputStream.mark(0);
        byte[] abyHeader = getHeaderData(flashInputStream);

        byte[] abyVersionData = getByteHeaderData(FLASH_VERSION_OFFSET, FLASH_VERSION_LENGTH, abyHeader);

        fw_version = convertBytesToString(abyVersionData);

        flashInputStream.reset();
    }
    
    public String getVersion() throws IOException
    {
        return fw_version;
    }

    private void copyInputStream(InputStream in, OutputStream out) throws IOException
    {
        logger.info("(ExtractFwPackage.copyInputStream): called.");
        // Each read asks for at most 16 KiB and never more than the bytes still owed, so nothing
        // after the package is consumed; e.g. 40000 bytes arrive as reads of 16384, 16384 and
        // 7232.
        byte[] buffer = new byte[16 * 1024];
        int len = 0;
        int len1 = 0;
        // Skipping the header
        in.skip(FLASH_HEADER_LENGTH);
        // Reading
        while (len1 < packageSize)
        {
            len = in.read(buffer, 0, Math.min(buffer.length, packageSize - len1));
            if (len <= 0)
            {
                break;
            }
            out.write(buffer, 0, len);
            len1 += len;
        }

        // Hitting end of file early leaves the count short and raises this exception, and the
        // partly written output file stays on disk.
        if (len1 != packageSize)
        {
            throw new IOException("could not copy " + packageSize + " bytes from fw file");
        }
        in.close();
        out.close();        
    }
    
    private File createFwPackageFile(String dirName, String packageName)
    {
        logger.info("(ExtractFwPackage.createFwPackageFile): called.");
        File packageFile = null;

        // mkdirs also creates missing parent folders, and it returns false when the folder is
        // already there, which the else branch logs.
        if ((new File(dirName)).mkdirs())
        {
            logger.log(Level.INFO, "Destination directory " + dirName + " created");
        }
        else
        {
            logger.log(Level.INFO, "Destination directory " + dirName + " existed");
        }

        // Directory and name are joined with no separator, so dirName has to end with one, as
        // every *_DIR constant in FirmwareConstants does.
        packageFile = new File(dirName + packageName);

        return packageFile;
    }

    public void deleteFwPackageFile(String dirName, String packageName)
    {
        logger.info("(ExtractFwPackage.deleteFwPackageFile): called.");
        // Uses the same plain concatenation as createFwPackageFile; a missing file or a failed
        // delete only means no log line.
        File file = new File(dirName + packageName);
        if (file.exists())
        {
            if (file.delete())
            {
                logger.log(Level.INFO, "Destination file " + dirName + packageName + " deleted");
            }
        }
    }

    public void getFwPackage(File flashFile, String packageName, String destDirectory) throws IOException
    {
        try
        {
            logger.info("(ExtractFwPackage.getFwPackage): called.");
            BufferedReader d = null;
            String line = null;
            File packageFile = null;

            packageFile = createFwPackageFile(destDirectory, packageName);
            if (packageFile == null)
            {
                throw new IOException(" File " + packageFile + " cound not be created");
            }
            logger.info(" File " + packageName + " created in " + destDirectory);

            // The BufferedInputStream wrapper supplies the mark and reset support that the two
            // header readers depend on.
            FileInputStream file_in = new FileInputStream(flashFile);
            BufferedInputStream in = new BufferedInputStream(file_in);
            OutputStream out = null;
            try
            {
                // Size first, then version, each rewinding the stream; the FileOutputStream that
                // creates or truncates the package file is only opened afterwards, so a bad header
                // throws before the destination is touched.
                getFwPackageSize(in);
                setVersion(in);
                out = new BufferedOutputStream(new FileOutputStream(packageFile));
                copyInputStream(in, out);
            }
            finally
            {
                in.close();
                if (out != null)
                {
                    out.close();
                }
            }
       }
       catch (IOException e)
       {
           // Every IOException from the steps above is logged at SEVERE and rethrown unchanged.
           logger.log(Level.SEVERE, "(ExtractFwPackage.copyInputStream): called.", e);
           throw e;
       }
   }
}
