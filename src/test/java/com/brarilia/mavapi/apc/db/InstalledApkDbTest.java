/*
 * Checks that the installed-APK database upgrades a version 1 file and that rows built by the two
 * InstalledApkInfo factories round-trip through the DAO. The test first writes a raw SQLite file
 * with the old schema and one row. It then builds one row from a package installed in
 * Robolectric's package manager and one from a standalone zip, inserts both, and reads everything
 * back keyed by package name. The apk helper supplies archives with known entry sizes, so the dex
 * size and file hash can be checked exactly.
 */
package com.brarilia.mavapi.apc.db;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;

import com.brarilia.mavapi.utils.Hashes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class InstalledApkDbTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a minimal zip in the temporary folder with two dex entries of 4000 and 1000 zero
     * bytes and a 700-byte resource, so the dex entries alone make up the 5000 expected for dex
     * size.
     */
    private File apk(String name) throws Exception {
        File apk = tmp.newFile(name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[4000]);
            zip.putNextEntry(new ZipEntry("classes2.dex"));
            zip.write(new byte[1000]);
            zip.putNextEntry(new ZipEntry("res/raw/a.bin"));
            zip.write(new byte[700]);
        }
        return apk;
    }

    /**
     * A version 1 database (without the date columns) migrates to version 2 keeping its row; rows
     * built from an installed package and from an APK file are stored and read back through Room.
     */
    @Test
    public void rowsAreStoredAndKeptAcrossMigration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dbFile = app.getDatabasePath("apc.db");
        dbFile.getParentFile().mkdirs();
        // The version 1 file is written by hand before ApcDatabase is first opened, and
        // getInstance must open this same name for the old row to show up later.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        // The old table has no install or update date columns; the migration has to add them, and
        // the old row is then expected to read -1 for both.
        v1.execSQL("CREATE TABLE installed_apk_info (package_name TEXT NOT NULL, version_name TEXT, "
                + "version_code INTEGER, package_installer TEXT, home_activity TEXT, launcher_activity TEXT, "
                + "launcher_icon_present INTEGER, device_admin INTEGER, system_app INTEGER, sdk_min_version INTEGER, "
                + "sdk_target_version INTEGER, sha256 TEXT, certificate_hash TEXT, dex_size INTEGER, size INTEGER, "
                + "apc_detection TEXT, apc_category INTEGER, apc_ttl INTEGER, PRIMARY KEY(package_name))");
        v1.execSQL("INSERT INTO installed_apk_info (package_name, version_name) VALUES (?, ?)", new Object[]{"old.app", "1.0"});
        // Setting the user version to 1 makes Room treat the file as version 1 and run its
        // migration instead of creating the schema fresh.
        v1.setVersion(1);
        v1.close();

        // an installed package that is an active device admin, read without signing data
        File installedApk = apk("installed.apk");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.admin";
        installed.versionName = "2.1";
        installed.firstInstallTime = 1000;
        installed.lastUpdateTime = 2000;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        installed.applicationInfo.sourceDir = installedApk.getPath();
        installed.applicationInfo.publicSourceDir = installedApk.getPath();
        installed.applicationInfo.targetSdkVersion = 33;
        PackageManager pm = app.getPackageManager();
        // Registering the package lets getPackageInfo below return it, and the active admin
        // component set for it is what should make deviceAdmin 1.
        shadowOf(pm).installPackage(installed);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(installed.packageName, "Admin"));
        // Flags 0 request no signatures, which is why this row's certificate hash is expected to
        // be empty.
        InstalledApkInfo fromPackage = InstalledApkInfo.fromInstalledPackage(app, pm, pm.getPackageInfo(installed.packageName, 0));

        // a standalone APK with its signature
        File file = apk("download.apk");
        PackageInfo parsed = new PackageInfo();
        parsed.versionName = "3.0";
        // The expected certificate hash below is computed from these raw signature bytes.
        parsed.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        parsed.applicationInfo = new ApplicationInfo();
        // The parsed info has no package name, so this row is keyed by the file path, as the
        // lookup below shows.
        InstalledApkInfo fromFile = InstalledApkInfo.fromApkFile(file.getPath(), parsed);

        InstalledApkDao dao = ApcDatabase.getInstance(app).installedApkDao();
        // Room refuses queries on the main thread unless the database allows them, so the insert
        // and read run on a one-thread executor and get() blocks until they finish; any exception
        // comes back wrapped in an ExecutionException.
        Map<String, InstalledApkInfo> rows = Executors.newSingleThreadExecutor().submit(() -> {
            dao.insert(fromPackage, fromFile);
            Map<String, InstalledApkInfo> byName = new HashMap<>();
            for (InstalledApkInfo row : dao.getAll()) {
                byName.put(row.packageName, row);
            }
            return byName;
        }).get();

        // Three rows: the migrated one plus the two just inserted.
        assertEquals(3, rows.size());
        InstalledApkInfo old = rows.get("old.app");
        assertEquals("1.0", old.versionName);
        // Migrated rows carry -1 for both dates, which differs from the -2 expected for the
        // APK-file row below.
        assertEquals(Long.valueOf(-1), old.installDate);
        assertEquals(Long.valueOf(-1), old.lastUpdateDate);

        InstalledApkInfo p = rows.get("com.example.admin");
        assertEquals("2.1", p.versionName);
        assertEquals(Long.valueOf(1000), p.installDate);
        assertEquals(Long.valueOf(2000), p.lastUpdateDate);
        assertEquals(Integer.valueOf(1), p.deviceAdmin);
        // No system flag was set on the ApplicationInfo, so the row reads 0.
        assertEquals(Integer.valueOf(0), p.systemApp);
        assertEquals(Integer.valueOf(33), p.sdkTargetVersion);
        // 4000 + 1000 from the two dex entries; the 700-byte resource does not count.
        assertEquals(Long.valueOf(5000), p.dexSize);
        assertEquals(Long.valueOf(installedApk.length()), p.size);
        assertEquals(Hashes.sha256File(installedApk), p.sha256);
        assertEquals("", p.certificateHash);

        InstalledApkInfo f = rows.get(file.getPath());
        assertEquals("3.0", f.versionName);
        // A file that was never installed has no install time, and its row is expected to carry
        // -2.
        assertEquals(Long.valueOf(-2), f.installDate);
        assertEquals(Long.valueOf(5000), f.dexSize);
        assertEquals(Hashes.sha256File(file), f.sha256);
        assertEquals(Hashes.sha256(new byte[]{1, 2, 3}), f.certificateHash);
    }
}
