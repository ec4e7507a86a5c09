/*
 * Room data access interface for the installed_apk_info table, keyed by package_name. It offers
 * reads, replacing inserts, updates, deletes, a raw query and the schema migration from version 1
 * to 2.
 */
package com.brarilia.mavapi.apc.db;

import androidx.annotation.NonNull;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.Update;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

@Dao
public interface InstalledApkDao {

    @Query("SELECT * FROM installed_apk_info")
    List<InstalledApkInfo> getAll();

    @Query("DELETE FROM installed_apk_info WHERE package_name=:packageName")
    void deleteByPackageName(String packageName);

    /**
     * REPLACE overwrites any stored row that has the same package_name instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<InstalledApkInfo> apkInfo);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(InstalledApkInfo... apkInfo);

    @Update
    void update(List<InstalledApkInfo> apkInfo);

    @Delete
    void delete(InstalledApkInfo... apkInfo);

    @RawQuery
    int rawQuery(SupportSQLiteQuery query);

    /**
     * Adds both date columns with default -1, so rows written before version 2 read back -1 for
     * their dates.
     */
    Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE installed_apk_info ADD COLUMN install_date INTEGER DEFAULT -1 ");
            database.execSQL("ALTER TABLE installed_apk_info ADD COLUMN last_update_date INTEGER DEFAULT -1 ");
        }
    };
}
