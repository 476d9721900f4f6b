package com.valtarex.alterpath.nmm.common.discovery;

import com.valtarex.alterpath.common.to.DiscoveryInfoTO;

/**
 * The Alterpath products can have different implementations for the Board Info.
 * So the parsing changes from family to family. This interface/class will
 * be responsible for having different implementation of the Board information
 * into Discovery objects.
 */
public interface AlterPathBoardInfoIntf
{
	/**
	 * Parses one board info string; implementations throw UnknownAlterpathProductFound when it
	 * cannot be mapped.
	 */
	public DiscoveryInfoTO getDiscoveryInfo(String boardInfo) throws UnknownAlterpathProductFound;
}
