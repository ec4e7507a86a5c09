/*
 * Provides one lazily built Room database per process, created on the first getInstance call under
 * the class lock.
 */
package com.brarilia.mavapi.apc.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The APC database of installed and scanned APKs.
 */
@Database(entities = {InstalledApkInfo.class}, version = 2, exportSchema = false)
public abstract class ApcDatabase extends RoomDatabase {
    private static ApcDatabase instance;

    public abstract InstalledApkDao installedApkDao();

    public static synchronized ApcDatabase getInstance(Context context) {
        if (instance == null) {
            // Built from the application context so the singleton holds no activity; the migration
            // lets Room open a version 1 file instead of failing on the upgrade to version 2.
            instance = Room.databaseBuilder(context.getApplicationContext(), ApcDatabase.class, "apc.db")
                    .addMigrations(InstalledApkDao.MIGRATION_1_2)
                    .build();
        }
        return instance;
    }
}
