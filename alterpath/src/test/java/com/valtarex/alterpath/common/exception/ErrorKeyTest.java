package com.valtarex.alterpath.common.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.valtarex.alterpath.common.modem.UploadException;

/**
 * The error key a low layer gives reaches the page that wraps the failure in an
 * ApplicationException, which shows the key's message.
 */
public class ErrorKeyTest {

    @Test
    public void wrappingKeepsTheKeyOfTheCause() {
        // SSHUtils: a session that cannot be opened
        ResourceException noSession = new ResourceException("error opening SSH session",
                new Exception("refused"), "general.communication.errorMessage");
        assertEquals("general.communication.errorMessage",
                new ApplicationException("cannot read", noSession).getErrorKey());
        // ModemUpload.restartISDN, wrapped by ModemUploadManager for the dial-up page
        UploadException noCard = new UploadException("No such device", "error.dialup.message.noISDNCard");
        assertEquals("error.dialup.message.noISDNCard",
                new ApplicationException("Failed to upload", noCard).getErrorKey());
    }
}
