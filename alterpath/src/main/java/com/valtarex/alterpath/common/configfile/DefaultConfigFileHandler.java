package com.valtarex.alterpath.common.configfile;

import com.valtarex.alterpath.common.exception.UnSupportedRuntimeException;

/**
 * This is the default Config File Handler that Generates Configuration File Info in 
 * <p></p>(Key (delimited by whitespace or multiple white space) (Value)) format
 * 
 * @see AbstractDefaultConfigFileHandler
 */
public class DefaultConfigFileHandler extends AbstractDefaultConfigFileHandler
{
  
    /**
     * For further parsers this should be over ridden
     * @return never returns; always throws UnSupportedRuntimeException
     */
    public String getReLoadCommand()
    {
   

        // ConfigFileManager catches this exception and skips the reload step instead of failing.
        throw new UnSupportedRuntimeException(this.getClass().getName() + " does not support getReLoadCommand()");
    }

    /**
     * For further parsers this should be over ridden
     * @return never returns; always throws UnSupportedRuntimeException
     */
    public String getFileName()
    {
        // ConfigFileManager needs this name to read and upload a file, so it cannot use this
        // handler alone.
        throw new UnSupportedRuntimeException(this.getClass().getName() + " does not support getFileName()");
    }

 
}
