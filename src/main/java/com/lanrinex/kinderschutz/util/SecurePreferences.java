/*
 * Every stored value is base64 text of the form iv:ciphertext, encrypted through Crypto with the
 * secure key. put draws a fresh 16-byte IV, and getString splits that IV off again and decrypts.
 * Every lookup goes through toKey, so the stored name matches on each call.
 */
package com.lanrinex.kinderschutz.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirito.cyansmartprotection.security.Crypto;
import com.mirito.cyansmartprotection.security.CryptoException;
import com.mirito.cyansmartprotection.security.CryptoUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * String values kept AES-encrypted with the given key in private preferences. Each value gets its
 * own random IV, stored in front of it; keys, when encrypted, use a fixed IV so they can be found.
 */
public class SecurePreferences {
    private static final String IV_SEPARATOR = ":";

    private final SharedPreferences m_preferences;
    private final String m_secureKey;
    private final boolean m_encryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        m_preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        m_secureKey = secureKey;
        m_encryptKeys = encryptKeys;
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, String value) {
        if (value == null) {
            removeValue(key);
            return;
        }
        byte[] iv = new byte[16];
        // A fresh IV on every write means the same value stored twice yields different stored
        // text.
        new SecureRandom().nextBytes(iv);
        m_preferences.edit()
                .putString(toKey(key), CryptoUtils.base64Encode(iv) + IV_SEPARATOR + encrypt(value, iv))
                .apply();
    }

    /**
     * Null when nothing is stored under the key.
     */
    public String getString(String key) {
        String stored = m_preferences.getString(toKey(key), null);
        if (stored == null) {
            return null;
        }
        // Splitting at the first ":" only keeps the pieces apart because base64 output never
        // contains ":", so parts[0] is the IV and parts[1] is the whole ciphertext.
        String[] parts = stored.split(IV_SEPARATOR, 2);
        try {
            // A CryptoException is rethrown as IllegalStateException, so getString returns null
            // only when nothing is stored under the key.
            Crypto crypto = crypto(CryptoUtils.base64Decode(parts[0]));
            return new String(crypto.decrypt(CryptoUtils.base64Decode(parts[1])), StandardCharsets.UTF_8);
        } catch (CryptoException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean containsKey(String key) {
        // Works without decrypting anything, since toKey maps the name the same way put did.
        return m_preferences.contains(toKey(key));
    }

    public void removeValue(String key) {
        m_preferences.edit().remove(toKey(key)).apply();
    }

    private String toKey(String key) {
        // Encrypted names must come out the same on every call, or put and getString would address
        // different entries; a random IV here would break every lookup.
        return m_encryptKeys ? encrypt(key, new byte[16]) : key;
    }

    private String encrypt(String value, byte[] iv) {
        try {
            // Text is encoded as UTF-8 here and decoded as UTF-8 in getString, so non-ASCII values
            // come back unchanged.
            return CryptoUtils.base64Encode(crypto(iv).encrypt(value.getBytes(StandardCharsets.UTF_8)));
        } catch (CryptoException e) {
            throw new IllegalStateException(e);
        }
    }

    private Crypto crypto(byte[] iv) throws CryptoException {
        Crypto crypto = new Crypto();
        crypto.init(m_secureKey, iv);
        return crypto;
    }
}
