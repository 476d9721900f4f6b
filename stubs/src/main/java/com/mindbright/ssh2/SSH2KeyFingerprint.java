package com.mindbright.ssh2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Replacement of MindTerm's com.mindbright.ssh2.SSH2KeyFingerprint (MindTerm is served by no registry):
 * the Bubble Babble fingerprint of a public key blob, that is the Bubble Babble encoding (Antti Huima)
 * of the SHA-1 digest of the blob, as "ssh-keygen -B" prints it.
 */
public class SSH2KeyFingerprint
{
    private static final String VOWELS = "aeiouy";
    private static final String CONSONANTS = "bcdfghklmnprstvzx";

    public static String bubbleBabble(byte[] blob)
    {
        byte[] d;
        try
        {
            d = MessageDigest.getInstance("SHA-1").digest(blob);
        } catch (NoSuchAlgorithmException ex)
        {
            throw new IllegalStateException("no SHA-1 available", ex); // every Java platform has it
        }
        StringBuilder sb = new StringBuilder("x");
        int seed = 1;
        int rounds = d.length / 2 + 1;
        for (int i = 0; i < rounds; i++)
        {
            if (i + 1 < rounds || d.length % 2 != 0)
            {
                int b1 = d[2 * i] & 0xff;
                sb.append(VOWELS.charAt((((b1 >> 6) & 3) + seed) % 6));
                sb.append(CONSONANTS.charAt((b1 >> 2) & 15));
                sb.append(VOWELS.charAt(((b1 & 3) + seed / 6) % 6));
                if (i + 1 < rounds)
                {
                    int b2 = d[2 * i + 1] & 0xff;
                    sb.append(CONSONANTS.charAt((b2 >> 4) & 15));
                    sb.append('-');
                    sb.append(CONSONANTS.charAt(b2 & 15));
                    seed = (seed * 5 + b1 * 7 + b2) % 36;
                }
            } else
            {
                sb.append(VOWELS.charAt(seed % 6));
                sb.append(CONSONANTS.charAt(16));
                sb.append(VOWELS.charAt(seed / 6));
            }
        }
        return sb.append('x').toString();
    }
}
