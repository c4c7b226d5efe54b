package com.velsadex.slib.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests for the values the library sends to its server.
 */
public class SEncryption {
    /**
     * The MD5 of the UTF-8 bytes as 32 lowercase hex digits; a null input counts as "".
     */
    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5, so this is not reached.
            throw new IllegalStateException(e);
        }
    }
}
