/*
 * Runs AES/CBC with PKCS5 padding over whole byte arrays in either direction. init must run first:
 * it turns the token's SHA-256 into a 32-byte AES key and keeps the IV. encrypt and decrypt then
 * build a fresh Cipher from those two fields on every call.
 */
package com.mirito.cyansmartprotection.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with the SHA-256 of the user's token as key
 */
public class Crypto {
    private SecretKeySpec key;
    private IvParameterSpec iv;

    /**
     * The IV must be 16 bytes, AES's block size, or the cipher setup in run fails with a
     * CryptoException.
     */
    public void init(String token, byte[] iv) throws CryptoException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(hash, "AES");
            this.iv = new IvParameterSpec(iv);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    public byte[] encrypt(byte[] data) throws CryptoException {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    public byte[] decrypt(byte[] data) throws CryptoException {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private byte[] run(int mode, byte[] data) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, iv);
            // Decrypting with a key from another token usually fails the padding check, which also
            // comes out as CryptoException.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }
}
