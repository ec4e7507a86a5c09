/*
 * Builds one row describing an APK, either from an installed package or from an APK file on disk,
 * and maps it to the installed_apk_info table through Room. Both factories measure the file (byte
 * length, summed size of .dex entries, SHA-256), join the SHA-256 of each signing certificate with
 * commas, and pass everything to the all-field constructor. The installed-package path also asks
 * the package manager and device policy service for launcher activity, installer and admin status.
 * The file path leaves those fields null and uses -2 for dates. Both factories leave apcDetection
 * and apcCategory null and set apcTtl to 0.
 */
package com.brarilia.mavapi.apc.db;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.brarilia.mavapi.utils.Hashes;

import java.io.File;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Entity(tableName = InstalledApkInfo.TABLE_NAME)
public class InstalledApkInfo {

    static final String TABLE_NAME = "installed_apk_info";

    /**
     * Primary key; for rows made by fromApkFile it holds the file path rather than a package name.
     */
    @PrimaryKey @NonNull @ColumnInfo(name = "package_name") public String packageName;
    @ColumnInfo(name = "version_name") public String versionName;
    @ColumnInfo(name = "version_code") public Integer versionCode;
    @ColumnInfo(name = "package_installer") public String packageInstaller;
    /**
     * Milliseconds from PackageInfo for installed packages, -2 for rows from fromApkFile, and -1
     * on rows that existed before the version 2 migration.
     */
    @ColumnInfo(name = "install_date") public Long installDate;
    @ColumnInfo(name = "last_update_date") public Long lastUpdateDate;
    @ColumnInfo(name = "home_activity") public String homeActivity;
    @ColumnInfo(name = "launcher_activity") public String launcherActivity;
    /**
     * These flags are stored as 1 or 0; rows from fromApkFile leave them null.
     */
    @ColumnInfo(name = "launcher_icon_present") public Integer launcherIconPresent;
    @ColumnInfo(name = "device_admin") public Integer deviceAdmin;
    @ColumnInfo(name = "system_app") public Integer systemApp;
    /**
     * Stored as -1 when unknown: either there is no PackageInfo or the platform is older than
     * Android N.
     */
    @ColumnInfo(name = "sdk_min_version") public Integer sdkMinVersion;
    @ColumnInfo(name = "sdk_target_version") public Integer sdkTargetVersion;
    @ColumnInfo(name = "sha256") public String sha256;
    /**
     * Comma-joined SHA-256 strings of the signing certificates, empty when none were available.
     */
    @ColumnInfo(name = "certificate_hash") public String certificateHash;
    /**
     * Sum of the uncompressed sizes of .dex entries in the APK; size holds the whole file length.
     */
    @ColumnInfo(name = "dex_size") public Long dexSize;
    @ColumnInfo(name = "size") public Long size;
    @ColumnInfo(name = "apc_detection") public String apcDetection;
    @ColumnInfo(name = "apc_category") public Integer apcCategory;
    @ColumnInfo(name = "apc_ttl") public Long apcTtl;

    /**
     * Parameter names match the column fields one to one, in declaration order.
     */
    public InstalledApkInfo(@NonNull String packageName, String versionName, Integer versionCode,
                            String packageInstaller, Long installDate, Long lastUpdateDate, String homeActivity,
                            String launcherActivity, Integer launcherIconPresent, Integer deviceAdmin,
                            Integer systemApp, Integer sdkMinVersion, Integer sdkTargetVersion, String sha256,
                            String certificateHash, Long dexSize, Long size, String apcDetection,
                            Integer apcCategory, Long apcTtl)
    {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.packageInstaller = packageInstaller;
        this.installDate = installDate;
        this.lastUpdateDate = lastUpdateDate;
        this.homeActivity = homeActivity;
        this.launcherActivity = launcherActivity;
        this.launcherIconPresent = launcherIconPresent;
        this.deviceAdmin = deviceAdmin;
        this.systemApp = systemApp;
        this.sdkMinVersion = sdkMinVersion;
        this.sdkTargetVersion = sdkTargetVersion;
        this.sha256 = sha256;
        this.certificateHash = certificateHash;
        this.dexSize = dexSize;
        this.size = size;
        this.apcDetection = apcDetection;
        this.apcCategory = apcCategory;
        this.apcTtl = apcTtl;
    }

    /**
     * Needs a PackageInfo whose applicationInfo is set. Signing data is present only if the caller
     * asked the package manager for it (signing info on Android P and later, signatures before).
     */
    public static InstalledApkInfo fromInstalledPackage(Context context, PackageManager pm, PackageInfo pkgInfo) {

        ApplicationInfo appInfo = pkgInfo.applicationInfo;
        String homeActivityName = "";
        String launcherActivityName = "";

        // launcher activity

        Intent launchIntent = pm.getLaunchIntentForPackage(pkgInfo.packageName);

        // Packages without a launcher entry get no launch intent, which leaves the name empty and
        // later sets launcherIconPresent to 0.
        if (launchIntent != null) {
            ComponentName component = launchIntent.getComponent();
            if (component != null) {
                launcherActivityName = component.getClassName();
            }
        }

        // device admin

        int deviceAdmin = 0;
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null) {
            List<ComponentName> adminActiveApps = dpm.getActiveAdmins();
            if (adminActiveApps != null) {
                // The package counts as an admin if any active admin component belongs to it; one
                // match among several active admins is enough.
                for (ComponentName componentName : adminActiveApps) {
                    if (componentName.getPackageName().equals(pkgInfo.packageName)) {
                        deviceAdmin = 1;
                        break;
                    }
                }
            }
        }

        // get hash, dex and full size

        String fileSha256 = "";
        long dexSize = 0;
        long size = 0;
        // publicSourceDir is the APK path; if the file is missing, size, dexSize and the hash stay
        // at 0, 0 and empty.
        File apkFile = new File(appInfo.publicSourceDir);
        if (apkFile.exists()) {
            size = apkFile.length();

            // ZipFile is used in try-with-resources only from KitKat on; on older releases dexSize
            // stays 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Any failure while opening or walking the archive is swallowed, keeping whatever
                // dexSize was summed before it.
                try (ZipFile zipFile = new ZipFile(apkFile.getCanonicalFile())) {
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry zipEntry = entries.nextElement();
                        File entry = new File(zipEntry.getName());
                        // Only the ending of the entry name is checked, so classes.dex and
                        // classes2.dex both count, in any folder.
                        String path = entry.getCanonicalPath();
                        if (path.endsWith(".dex")) {
                            dexSize += zipEntry.getSize();
                        }
                    }
                } catch (Exception e) {
                }
            }

            fileSha256 = Hashes.sha256File(apkFile);
        }

        // installer
        String installerName = "";
        try {
            // A thrown exception leaves the installer as the empty string; the call itself may
            // also return null.
            installerName = pm.getInstallerPackageName(pkgInfo.packageName);
        } catch (Exception x) {}

        // certificates

        Signature[] pkgCertificates;

        // Android P replaced signatures with signingInfo; a null signingInfo yields no
        // certificates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pkgCertificates = pkgInfo.signingInfo == null ? null : pkgInfo.signingInfo.getApkContentsSigners();
        } else {
            pkgCertificates = pkgInfo.signatures;
        }

        StringBuilder certificateSb = new StringBuilder();
        if (pkgCertificates != null) {
            for (Signature cert : pkgCertificates) {
                // A comma goes before every hash but the first, so two signers give "h1,h2".
                if (certificateSb.length() > 0) {
                    certificateSb.append(',');
                }
                certificateSb.append(Hashes.sha256(cert.toByteArray()));
            }
        }

        // A path under /system marks a system app. ApplicationInfo has minSdkVersion only from
        // Android N, so older releases store -1.
        return new InstalledApkInfo(pkgInfo.packageName, pkgInfo.versionName, pkgInfo.versionCode,
                installerName, pkgInfo.firstInstallTime, pkgInfo.lastUpdateTime, homeActivityName, launcherActivityName,
                launcherActivityName.isEmpty() ? 0 : 1, deviceAdmin, appInfo.publicSourceDir.startsWith("/system") ? 1 : 0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? appInfo.minSdkVersion : -1, appInfo.targetSdkVersion,
                fileSha256, certificateSb.toString(), dexSize, size, null, null, 0L);
    }

    /**
     * pkgInfo may be null; then the version fields and both SDK versions become -1 and the
     * certificate string is empty.
     */
    public static InstalledApkInfo fromApkFile(String apkFile, PackageInfo pkgInfo) {

        String fileSha256 = "";
        long dexSize = 0;
        long size = 0;
        File apkFile_ = new File(apkFile);
        if (apkFile_.exists()) {
            size = apkFile_.length();
            fileSha256 = Hashes.sha256File(apkFile_);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try (ZipFile zipFile = new ZipFile(apkFile_.getCanonicalFile())) {
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry zipEntry = entries.nextElement();
                        File entry = new File(zipEntry.getName());
                        String path = entry.getCanonicalPath();
                        if (path.endsWith(".dex")) {
                            dexSize += zipEntry.getSize();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        StringBuilder certificateSb = new StringBuilder();
        // Reads only the pre-P signatures field, so the caller must have requested signatures for
        // any certificate hash to appear.
        if (pkgInfo != null && pkgInfo.signatures != null) {
            for (Signature cert : pkgInfo.signatures) {
                if (certificateSb.length() > 0) {
                    certificateSb.append(',');
                }
                certificateSb.append(Hashes.sha256(cert.toByteArray()));
            }
        }

        // The file path goes into packageName and dates use -2. Installer, activities, icon, admin
        // and system flags are null because no installed package backs this row.
        return new InstalledApkInfo(apkFile, pkgInfo == null ? null : pkgInfo.versionName,
                pkgInfo == null ? -1 : pkgInfo.versionCode, null, -2L, -2L,
                null, null, null, null, null,
                pkgInfo == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? -1 : pkgInfo.applicationInfo.minSdkVersion,
                pkgInfo == null ? -1 : pkgInfo.applicationInfo.targetSdkVersion,
                fileSha256,
                certificateSb.toString(),
                dexSize, size, null, null, 0L);
    }
}
