/*
 * Reads a unit's board information by running a command on it from the constructor, and keeps the
 * model, family, board id and firmware version for the getters.
 */
package com.valtarex.alterpath.nmm.common;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.to.UnitUCTO;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UnitBdInfo {
	public UnitBdInfo(UnitUCTO unit){
		getBdData(unit);
	}
	
	public static Logger log = LoggerUtil.getLogger();

	private String family = null;
	private String firmwareVersion = null;
	private String model = null;
	private String boardId = null;
	private static final String PROC_BDINFO = "cat /proc/bdinfo ";

	public void getBdData(UnitUCTO unit) {

		String bdInfo = null;
		try {
			bdInfo=CommUtils.execute(unit,PROC_BDINFO);
			// Output is split on "!", and fields 1, 2, 3 and 8 are read. Fewer than nine fields
			// leaves every field null.
			String[] data=bdInfo.split("!");
			// E.g. output a!b!c!d!e!f!g!h!i gives model b, family c, board id d and firmware i.
			if (data.length > 8) {
				family = data[2];
				firmwareVersion= data[8];
				boardId= data[3];
				model= data[1];
			}
			
		}
		catch (ApplicationException ae) {
			// The failure is only logged, so the fields keep their earlier values, which are null
			// when this runs from the constructor.
			log.log(Level.SEVERE,"error in executing command "+ PROC_BDINFO,ae);
		}
	}

	public String getFamily() {
		return this.family;
	}

	public String getFirmwareVersion() {
		return this.firmwareVersion;
	}

	public String getModel() {
		return this.model;
	}

	public String getBoardId() {
		return this.boardId;
	}

}
