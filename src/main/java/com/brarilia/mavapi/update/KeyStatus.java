/*
 * Remembers a rejected key file by its SHA-256 in private preferences. check compares the current
 * file's hash with the stored one, markFailed stores the current hash, and clear forgets it.
 */
package com.brarilia.mavapi.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarilia.mavapi.utils.FileUtils;

import java.io.File;

/**
 * Licence key state: the key file must exist and must not be the key file the engine marked failed
 * (by its SHA-256), so a key written later is tried again.
 */
public class KeyStatus {
    private static final String PREFS = "mavapi_key_status";
    private static final String FAILED = "failed_key_sha256";

    private final SharedPreferences prefs;
    private final File keyFile;

    public KeyStatus(Context context, String keyPath) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.keyFile = new File(keyPath);
    }

    public boolean check() {
        // Fails when the key file is missing. Otherwise it fails only when the file's current hash
        // equals the stored one, so replacing the file with different content passes again.
        return keyFile.isFile() && !prefs.getString(FAILED, "").equals(FileUtils.computeChecksumForFile(keyFile, "SHA-256"));
    }

    public void markFailed() {
        prefs.edit().putString(FAILED, FileUtils.computeChecksumForFile(keyFile, "SHA-256")).apply();
    }

    public void clear() {
        prefs.edit().remove(FAILED).apply();
    }
}
