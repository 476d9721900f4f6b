package com.valtarex.alterpath.common.to;

/**
 * Base of the transfer objects. Being a TransferObject it is Serializable, which the deep copies
 * by serialisation (ConnectionUCTO.clone and its kin) rely on.
 */
public abstract class AbstractTransferObject implements TransferObject
{
	private static final long serialVersionUID = -5527335170683389341L;
}
