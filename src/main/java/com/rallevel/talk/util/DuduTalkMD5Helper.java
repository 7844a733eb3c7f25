/*
 * Hashes a string to a lowercase hexadecimal MD5 digest.
 */
package com.rallevel.talk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds only a static helper; there is no state.
 */
public class DuduTalkMD5Helper {

    /**
     * MD5 of the UTF-8 bytes as 32 lowercase hex digits, e.g. "" gives
     * d41d8cd98f00b204e9800998ecf8427e.
     */
    public static String getMD5(String str) {
        try {
            // The UTF-8 bytes are hashed, so non-ASCII text gives the same digest on every
            // platform default charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF makes the byte unsigned before formatting: byte -1 gives "ff"
                // and byte 10 gives "0a", so each byte always gives two digits and the result is
                // 32.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is treated as a broken environment
            // rather than as bad input.
            throw new IllegalStateException(e);
        }
    }
}
