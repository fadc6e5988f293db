package com.velsavo.android.oreilly.aad.utilities;

/**
 * Base64 decoding for data: URLs; hands on to the platform's android.util.Base64.
 */
public class Base64 {

    private Base64() {
        // static methods only
    }

    /**
     * Decodes a Base64 string with the DEFAULT flags.
     * 
     * @param s The Base64 text
     * @return The decoded bytes
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}
