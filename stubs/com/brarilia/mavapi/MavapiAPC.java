/*
 * Stand-in for the MAVAPI app-classification (APC) entry point, native code that can't be had
 * here. reloadAVKCCert loads the certificate database (avkccert.db, an SQLite database) the
 * avkccert-common-int module installs; it refuses a file that is not such a database.
 */
package com.brarilia.mavapi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class MavapiAPC {
    public static synchronized boolean reloadAVKCCert(String path, Context context) {
        // no-op error handler: the default one deletes a file it finds corrupt
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY, dbObj -> { });
             Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master", null)) {
            c.moveToFirst();
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }
}
