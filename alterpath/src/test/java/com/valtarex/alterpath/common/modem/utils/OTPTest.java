/*
 * Checks the OTP class against fixed vectors: for each row it builds an OTP, runs calc(), and
 * compares toString() with the expected six words.
 */
package com.valtarex.alterpath.common.modem.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The test vectors of RFC 2289, appendix C: what ModemUpload types at opiepasswd's "Response:"
 * prompt.
 */
public class OTPTest {

    /**
     * Columns per row are the algorithm number printed after "otp-md", the pass phrase, the seed,
     * the sequence number and the expected words; the constructor below takes them in reverse
     * order.
     */
    private static final Object[][] VECTORS = {
        { 4, "This is a test.", "TeSt", 0, "ROME MUG FRED SCAN LIVE LACE" },
        { 4, "This is a test.", "TeSt", 99, "NOTE OUT IBIS SINK NAVE MODE" },
        { 4, "AbCdEfGhIjK", "alpha1", 1, "CHEW GRIM WU HANG BUCK SAID" },
        { 4, "OTP's are good", "correct", 99, "TAG SLOW NOV MIN WOOL KENO" },
        { 5, "This is a test.", "TeSt", 0, "INCH SEA ANNE LONG AHEM TOUR" },
        { 5, "This is a test.", "TeSt", 1, "EASE OIL FUM CURE AWRY AVIS" },
        { 5, "AbCdEfGhIjK", "alpha1", 99, "BODE HOP JAKE STOW JUT RAP" },
        { 5, "OTP's are good", "correct", 0, "ULAN NEW ARMY FUSE SUIT EYED" },
    };

    @Test
    public void answersTheRfcChallenges() {
        for (int i = 0; i < VECTORS.length; i++) {
            Object[] v = VECTORS[i];
            OTP otp = new OTP(((Integer) v[3]).intValue(), (String) v[2], (String) v[1], ((Integer) v[0]).intValue());
            otp.calc();
            // The message names the row by algorithm, sequence and seed, since several rows share
            // a pass phrase.
            assertEquals(v[4], otp.toString(), "otp-md" + v[0] + " " + v[3] + " " + v[2]);
        }
    }
}
