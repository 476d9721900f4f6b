/*
 * Turns board information text into a DiscoveryInfoTO by splitting it on "!" and taking fields 0,
 * 2, 3 and 8, each trimmed, as model, name, board ID and firmware version. Null, empty or short
 * text, and any error while filling the TO, are reported as UnknownAlterpathProductFound.
 */
package com.valtarex.alterpath.nmm.common.discovery;

import com.valtarex.alterpath.common.to.DiscoveryInfoTO;
import com.valtarex.alterpath.nmm.common.LoggerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AlterPathDefautBoardInfoImpl implements AlterPathBoardInfoIntf
{
	private final static Logger logger = LoggerUtil.getLogger();

	@Override
	public DiscoveryInfoTO getDiscoveryInfo(String boardInfo) throws UnknownAlterpathProductFound
	{
		if (boardInfo == null || boardInfo.length() == 0)
		{
			throw new UnknownAlterpathProductFound("Board information is null or empty");
		}
		String[] split = boardInfo.split("!");
		int iLen = split.length;
		// String.split drops trailing empty fields, so text ending in empty "!" fields can fall
		// below ten parts and be rejected here.
		if (iLen < 10)
		{
			logger.log(Level.SEVERE, "Board info is not correct. /proc/bdinfo=" + boardInfo);
			throw new UnknownAlterpathProductFound("Board info is not correct.");
		}
		else
		{
			try
			{
				DiscoveryInfoTO discovery = new DiscoveryInfoTO();
				discovery.setProductModel(split[0].trim());
				discovery.setProductName(split[2].trim());
				discovery.setBoardID(split[3].trim());
				discovery.setApplianceFWVersion(split[8].trim());
				return discovery;
			}
			catch (Throwable th)
			{
				logger.log(Level.SEVERE, "Unable to parse Board Information into Discovery Object", th);
				// Every Throwable is wrapped, errors included, so callers only ever see this
				// checked exception.
				throw new UnknownAlterpathProductFound("Unable to parse Board Information into Discovery Object", th);
			}
		}
	}
}
