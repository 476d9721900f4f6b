/*
 * Base for config file handlers whose entries are separated by whitespace. Parsing and writing are
 * passed to the inherited simple helpers, while subclasses supply the merge into a transfer
 * object, the reload command and the file name.
 */
package com.valtarex.alterpath.nmm.acs.configfile;

import com.valtarex.alterpath.common.configfile.AbstractDefaultConfigFileHandler;
import com.valtarex.alterpath.common.configfile.ParseException;
import com.valtarex.alterpath.common.to.AbstractTransferObject;
import com.valtarex.alterpath.common.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class
   AcsAbstractDefaultConfigFileHandler  extends AbstractDefaultConfigFileHandler 
{

   private static Logger logger = Logger.getLogger(Utils.getClassName());


   /**
    * Passes a pattern that matches a run of one or more whitespace characters as the separator.
    */
   public Map parse(InputStream inFile, AbstractTransferObject unit)
      throws IOException, ParseException
   {
      // The check skips building the message when INFO logging is off.
      if(logger.isLoggable(Level.INFO)) {
         logger.log(Level.INFO,Utils.getClassName()+": parse method called");
      }

      return simpleParseImpl(inFile, "\\s++");
   }

   public abstract void merge(AbstractTransferObject transferObject,  Map parsedMap);

   public void fileWriter(OutputStream out, Map parsedMap) throws IOException
   {
      if(logger.isLoggable(Level.INFO)) {
         logger.log(Level.INFO,Utils.getClassName()+": fileWriter method called");
      }

      // Writes entries with a single space as the separator.
      simpleFileWriterImpl(out, parsedMap, " ");
   }

   public abstract String getReLoadCommand();
   public abstract String getFileName();
}
