/*
 * Hashes a string's UTF-8 bytes with SHA-1 and writes the 20-byte digest as 40 lower-case hex
 * digits, two per byte.
 */
package com.mirito.cyansmartprotection.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of a text as lower-case hex
 */
public class AeSimpleSHA1 {
    public static String SHA1(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] hash = md.digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // %02x formats a Byte as unsigned, so a negative byte such as -1 gives ff, not a minus
            // sign.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
