package com.valtarex.alterpath.common.to;

import java.io.Serializable;

/**
 * All classes that are to be used as input to or output from the stub 
 * files must implement this empty interface
 */
public interface TransferObject extends Serializable 
{
}
