/*
 * Computes SHA-256 and MD5 digests and writes them as lower-case hex, two characters per byte, so
 * a SHA-256 has 64 characters and an MD5 has 32.
 */
package com.brarilia.mavapi.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests as lower-case hex.
 */
public class Hashes {

    /**
     * @return the SHA-256 of the file's content, or "" when it cannot be read
     */
    public static String sha256File(File file) {
        // Streams the file in 8 KiB blocks, so a large file is hashed without being read into
        // memory at once.
        MessageDigest md = digest("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
        } catch (IOException e) {
            // A read error gives "" instead of an exception; Downloader's check then reports a
            // mismatch against any listed value.
            return "";
        }
        return hex(md.digest());
    }

    public static String sha256(byte[] data) {
        return hex(digest("SHA-256").digest(data));
    }

    public static String md5(String text) {
        return hex(digest("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 and MD5 are present on every Java platform
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from printing sign-extended, so the byte 0xAB
            // becomes "ab".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
