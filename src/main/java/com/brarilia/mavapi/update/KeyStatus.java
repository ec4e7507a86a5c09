package com.brarilia.mavapi.update;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Licence key state: the key file must exist and must not have been marked failed by the engine.
 */
public class KeyStatus {
    private static final String PREFS = "mavapi_key_status";
    private static final String FAILED = "key_failed";

    private final SharedPreferences prefs;
    private final File keyFile;

    public KeyStatus(Context context, String keyPath) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.keyFile = new File(keyPath);
    }

    public boolean check() {
        return keyFile.isFile() && !prefs.getBoolean(FAILED, false);
    }

    public void markFailed() {
        prefs.edit().putBoolean(FAILED, true).apply();
    }

    public void clear() {
        prefs.edit().remove(FAILED).apply();
    }
}
