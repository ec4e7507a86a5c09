/*
 * Checked wrapper that Crypto throws around any GeneralSecurityException from key setup or the
 * cipher.
 */
package com.mirito.cyansmartprotection.security;

/**
 * Raised when data can't be encrypted or decrypted
 */
public class CryptoException extends Exception {
    public CryptoException(Throwable cause) {
        super(cause);
    }
}
