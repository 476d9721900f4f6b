package com.valtarex.alterpath.common.modem;

import com.valtarex.alterpath.common.ssh.SSHSession;

/**
 * Creates the ModemUpload that writes a unit's modem configuration.
 */
public class ModemUploadFactory {

    /**
     * The ACS implementation is the only one, and it serves every unit type: its
     * modemSupportInPslave itself leaves units that are no ACS unchanged.
     *
     * @param unitType the unit's type, such as "avctAcs48"; may be null
     * @param cs the configuration to write; may be null for the steps that need none
     * @param sudo the prefix of the privileged commands, such as "sudo "
     * @param csSession the session to the unit
     */
    public static ModemUpload createModemUpload(String unitType, ModemConfiguration cs,
            String sudo, SSHSession csSession) {
        return new com.valtarex.alterpath.nmm.acs.ModemUpload(cs, sudo, csSession);
    }
}
