/*
 * Backs a browser history URI with an in-memory SQLite table, so tests can act as a browser that
 * records a visit. visit builds a row and hands it to insert, which stores it and notifies every
 * observer of the URI. query and delete then read and remove rows from the same table. onCreate
 * must have run before any other method, since they all use the db it creates. Denied inherits
 * insert and delete but refuses every query.
 */
package com.mirito.cyansmartprotection;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** Chrome's history provider as the host: the rows a visit leaves, kept in memory. */
public class ChromeHistoryProvider extends ContentProvider {
    public static final Uri HISTORY = Uri.parse("content://com.android.chrome.browser/history");
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        // A null path gives a memory-backed database, so rows last only as long as this provider
        // instance.
        db = SQLiteDatabase.create(null);
        // _id is an INTEGER PRIMARY KEY, so SQLite assigns it on each insert; columns a row leaves
        // unset stay null.
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY, url TEXT, visits INTEGER, date INTEGER,"
                + " bookmark INTEGER, title TEXT, favicon BLOB, thumbnail BLOB, touch_icon BLOB, user_entered INTEGER)");
        return true;
    }

    /** A visit of url now: the row Chrome writes, then its change notification. */
    public void visit(String url) {
        ContentValues row = new ContentValues();
        row.put("url", url);
        row.put("title", url);
        row.put("visits", 1);
        row.put("bookmark", 0);
        row.put("date", System.currentTimeMillis());
        // Going through insert rather than the db makes every visit raise the change notification
        // that observers of HISTORY receive.
        insert(HISTORY, row);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("history", projection, selection, args, null, null, order);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new _id, or -1 when the row is rejected.
        long id = db.insert("history", null, values);
        // getContext needs the provider attached, as Robolectric.setupContentProvider does; the
        // null observer means every observer of uri is told.
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, Long.toString(id));
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return db.delete("history", selection, args);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    /** A browser's history that the app may not read: every query is refused. */
    public static class Denied extends ChromeHistoryProvider {
        /**
         * Throws whatever the arguments, while insert, delete and notifications still work through
         * the parent.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            throw new SecurityException("Permission denial: reading history");
        }
    }
}
