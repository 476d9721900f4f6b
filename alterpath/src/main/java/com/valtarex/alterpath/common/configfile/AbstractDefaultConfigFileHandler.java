package com.valtarex.alterpath.common.configfile;

import com.valtarex.alterpath.common.to.AbstractTransferObject;
import com.valtarex.alterpath.common.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  ConfigFile Handler that Generates Configuration File Info in 
 *  <p></p>(Key (delimited by whitespace or multiple white space) (Value)) format
 *  <p>Derived classes can override the parsing, merging and writing to suit the
 *   format of the uploaded file.</p>
 * 
 */
public abstract class AbstractDefaultConfigFileHandler implements ConfigFileHandlerIntf
{

    private static Logger logger = Logger.getLogger(Utils.getClassName());

    /**
     * <p>
     * Reads the input stream and parses each line into a key-value where th line is expected to
     * have a single whitespce or multiple whitespaces
     * </p>
     * 
     * @param inFile, the input stream to be parsed here
     * @param toObject, the universal backer object where the data has to be stored
     * @return a Map with the key-value tokenized from the stream
     * @throws IOException
     *             When <code>inFile</code> caused this exception or if the stream is disconnected
     * 
     */
    public Map parse (InputStream inFile, AbstractTransferObject toObject) throws IOException, ParseException
    {
        if (logger.isLoggable(Level.INFO))
        {
            logger.log(Level.INFO, Utils.getClassName() + ": parse method called");
        }

        // Decodes with the platform default charset, unlike simpleParseImpl, which always reads
        // UTF-8.
        BufferedReader input = new BufferedReader(new InputStreamReader(inFile));

        // We are forcing this map to be synchronized.
        Map map = Collections.synchronizedMap(new HashMap());

        try
        {
            int lineSplitLimit = 2;
            String next = null;
            String[] data = null;
            int lineCounter = 0;
            while ((next = input.readLine()) != null)
            {
                lineCounter++;
                if (logger.isLoggable(Level.FINER))
                    logger.log(Level.FINER, "Line " + lineCounter + ": " + next);

                // Only a '#' in the first column marks a comment. An indented "  # x" is trimmed
                // and parsed as key "#" with value "x".
                if (next.trim().length() == 0 || next.startsWith("#"))
                {
                    continue; // goto next line
                }

                // Trimming first stops leading blanks from producing an empty key. With limit 2
                // only the first whitespace run splits, so "Port  22 33" gives key "Port" and
                // value "22 33".
                data = next.trim().split("\\s++", lineSplitLimit);

                // A key with no value, such as "Port", splits into one element and aborts the
                // whole parse. No partial map is returned.
                if (data == null || data.length != lineSplitLimit)
                {
                    logger.log(Level.SEVERE,Utils.getClassName() + ": can not parse the line" + next);
                    throw new ParseException("Unable to parse line :" + next);
                }

                map.put(data[0], data[1]);
            }
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE,Utils.getClassName() + "parse method caused exception", e);

            throw e;
        }
        finally
        {
            try
            {
                // Closing the reader also closes inFile, so the caller cannot read the stream
                // again.
                input.close();
            }
            catch (IOException e)
            {
                // This exception is being ignored as the data would have been
                // read in correctly.
                logger.log(Level.WARNING,Utils.getClassName() + "parse method. Unable to close the String Reader", e);
        
            }

        }

        return map;
    }

    /**
     * Merges the Values read from the universal backer Object onto the Map
     * that was read from the file. The general approach is take map read from the file
     * and check to see if each key field in the this map is updated in the universal backer 
     * onject. If it is updated then update the value from it. If the value is not 
     * updated in it then take the value from the file.
     */
    public void merge (AbstractTransferObject to, Map map)
    {
        // no-op, has to be overidden by Dervied Classes if anything needs to be done

    }

    /**
     * <p>
     * This method writes out the parsedMap and its it file format. Preserves the 
     * order of the Map
     * </p>
     * 
     */
    public void fileWriter (OutputStream out, Map parsedMap) throws IOException
    {
        if (logger.isLoggable(Level.INFO))
        {
            logger.log(Level.INFO, Utils.getClassName() + ": fileWriter method called");
        }

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
       
        try
        {
            // The synchronized map does not lock during iteration, so parsedMap must not be
            // changed by another thread while it is written.
            Iterator iter = parsedMap.entrySet().iterator();
            java.util.Map.Entry entry = null;
            while (iter.hasNext())
            {
                entry = (Map.Entry) iter.next();

                // A merge can drop a line from the output by mapping its key to a null value.
                if (entry.getKey() == null || entry.getValue() == null)
                {
                    /*
                     * Skipping any entry in the Map whose key or value is not populated
                     * @see AbstractDefaultConfigFileHandler#parse(InputStream,AbstractTransferObject)
                     */
                	// do nothing here
                }
                else
                {
                    writer.write(entry.getKey().toString());
                    writer.write(" ");
                    writer.write(entry.getValue().toString());
                    writer.write("\n");
                }
                // Flushing after each entry gets the bytes into out even though this method never
                // closes the writer.
                writer.flush();
            }
        }
        catch (IOException exp)
        {
            logger.log(Level.SEVERE,Utils.getClassName() + ": fileWriter method IOException exception", exp);

            throw exp;
        }
        finally
        {
            // The writer is not closed, so out stays open and the caller owns it.
            writer = null;
        }
    }
    
    /**
     * Returns the command that reloads the configuration on the appliance.
     */
    public abstract String getReLoadCommand ();

    /**
     * <p>
     * Reads the input stream and parses each line into a key-value where the line is expected to
     * be split by the given delimiter expression
     * </p>
     * 
     * @param inFile, the input stream to be parsed here
     * @param regExplineDelimeter, the regular expression separating key and value
     * @return a Map with the key-value tokenized from the stream
     * @throws IOException
     *             When <code>inFile</code> caused this exception or if the stream is disconnected
     * 
     */
    protected Map simpleParseImpl (InputStream inFile, String regExplineDelimeter) throws IOException, ParseException
    {
    	BufferedReader input = new BufferedReader(new InputStreamReader(inFile, "UTF-8"));

        // We are forcing this map to be synchronized.
        Map map = Collections.synchronizedMap(new HashMap());

        try
        {
            int lineSplitLimit = 2;
            String next = null;
            String[] data = null;
            int lineCounter = 0;
            while ((next = input.readLine()) != null)
            {
                lineCounter++;
                if (logger.isLoggable(Level.FINER))
                    logger.log(Level.FINER, "Line " + lineCounter + ": " + next);

                if (next.trim().length() == 0 || next.startsWith("#"))
                    continue; // goto next line
                
                // The delimiter is a regular expression, so characters such as "." or "|" must be
                // escaped. Only its first match splits the line.
                data = next.trim().split(regExplineDelimeter, lineSplitLimit);

                // A line with no delimiter match gives one element and aborts the whole parse with
                // ParseException.
                if (data == null || data.length != lineSplitLimit)
                {
                    logger.log(Level.SEVERE,Utils.getClassName() + ": can not parse the line" + next);
                    throw new ParseException("Unable to parse line :" + next);
                }

                map.put(data[0], data[1]);
            }
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE,Utils.getClassName() + "parse method caused exception", e);

            throw e;
        }
        finally
        {
            try
            {
                input.close();
            }
            catch (IOException e)
            {
                // This exception is being ignored as the data would have been
                // read in correctly.
                logger.log(Level.WARNING,Utils.getClassName() + "parse method. Unable to close the String Reader", e);
        
            }

        }

        return map;
    }
    
    /**
     * Writes each key-value entry of the map as a line, separated by the given delimiter,
     * and closes the stream.
     * 
     * @param out
     * @param parsedMap
     * @param delimiter
     * @throws IOException
     */
    protected void simpleFileWriterImpl(OutputStream out, Map parsedMap, String delimiter) throws IOException 
    {

        // Encodes with the platform default charset.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
       
        try
        {
            Iterator iter = parsedMap.entrySet().iterator();
            java.util.Map.Entry entry = null;
            while (iter.hasNext())
            {
                entry = (Map.Entry) iter.next();

                if (entry.getKey() == null || entry.getValue() == null)
                {
                   	// do nothing here
                }
                else
                {
              
                    writer.write(entry.getKey().toString());
                    writer.write(delimiter);
                    writer.write(entry.getValue().toString());
                    writer.write("\n");
                }
                writer.flush();
            }
        }
        catch (IOException exp)
        {
            logger.log(Level.SEVERE,Utils.getClassName() + ": fileWriter method IOException exception", exp);

            throw exp;
        }
        finally
        {
            // Closing the writer also closes out, unlike fileWriter, which leaves it open.
            writer.close();
        }
    }
  
}
