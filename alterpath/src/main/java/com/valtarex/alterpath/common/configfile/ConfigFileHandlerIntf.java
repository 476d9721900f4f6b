package com.valtarex.alterpath.common.configfile;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * <p>
 * Known Plugin/File handler Implementations
 * <ul>
 * <li>{@link DefaultConfigFileHandler}</li>
 * <li>{@link EventConfigFileHandler}</li>
 * <li>{@link LogpipeConfigFileHandler}</li>
 * <li>{@link SnmpdConfigFileHandler}</li>
 * <li>{@link AuthenticationConfigFileHandler}</li>
 * </ul>
 * </p>
 * <p>
 * Parses and uploads the configuration to the appliance.
 * </p>
 * <p>
 * This interface provides a general file handler such as parsing a configuration file and creating
 * Map out of this input stream. It also uploads the merged configuration to the appliance.
 * </p>
 * 
 */
public interface ConfigFileHandlerIntf
{

    /**
     * Returns the on board remote file name.
     */
    public String getFileName ();

    /**
     * This method parses the input stream and return a java Map.
     * <p/>
     * To parse a particular configuration file and store it in a Map,
     * <ul>
     *    <li>Transform the InputStream given to a suitable Reader.</li>
     *    <li>Read the file in a suitable reader</li>
     *    <li>Store the entity found in a predetermined data structure as the key in the map</li>
     *    <li>Alternatively, the structure can be used as keys and values can be a map with another element
     *    in the file as keys.</li>
     *    <li>Let this Map be called the parsed Map</li>
     *    <li>If the file needs to be re-written as a original configuration file change this Map to represent 
     *    the contents of the file.</li>
     *    <li>during the merge step, groom and merge the Map to a Map that represents the contents
     *    of the file as desired in the UCTO. Let this map be called the merged Map</li>
     *    <li>the structure of the original Map, other than for the Key field,  is no longer important 
     *    in the subsequent steps </li>
     *    <li> In the {@link DefaultConfigFileHandler#fileWriter(OutputStream, Map)} fileWriter method
     *    write the map out in the file format</li>
     * </ul>
     * 
     * @param inFile
     *            An input stream
     * @param toObject
     * 
     * @return A map object to be used by subsequent modules to re-write the file. A suitable Exception
     * should by thrown if the file can not be parsed
     * 
     * @see AbstractTransferObject 
     * @see DefaultConfigFileHandler
     * @see AbstractDefaultConfigFileHandler
     */
    public Map parse (InputStream inFile, AbstractTransferObject toObject) throws IOException, ParseException;

    /**
     * This method merges the data from the ucto onject to the already parsed Map. The parsed Map
     * was created by the reading and parsing the data in the Remote file.
     * 
     * @param to the AbstractTransferObject containing the data that should be written to 
     * the remote file
     * @param parsedMap The Map that will be written out to the file.
     * 
     * @see DefaultConfigFileHandler
     * @see AbstractDefaultConfigFileHandler
     */
    public void merge (AbstractTransferObject to, Map parsedMap);

    /**
     * Writes the OutputStream.
     * To write to a particular configuration file from a Map, <br/>
     * <p>
     * <ul> 
     *  <li>get the file specific writer from the OutputStream</li> 
     *  <li>use the defined buffering writer</li>
     *  <li> write the data in Map to out stream in the file format</li>
     * </ul>
     * </p>
     * <b>Note: For simplicity the default implementation draws out
     * the Map in Key-Values of String seprated by a single whitespace, like in /etc/hosts file</b>
     * @param out OutputStream
     * @param parsedMap
     *            A map of java entries like <String entity, value> pairs representing a file
     * @throws IOException
     *             When <code>out</code> caused this
     * @see DefaultConfigFileHandler
     * @see AbstractDefaultConfigFileHandler
     * 
     */
    public void fileWriter (OutputStream out, Map parsedMap) throws IOException;

    /**
     * Returns the command to reload the configuration(a.k.a file )
     * <ul>
     *  <li>The command should be specific to the file that is being handled.</li>
     * </ul>
     * 
     */
    public String getReLoadCommand ();

}
