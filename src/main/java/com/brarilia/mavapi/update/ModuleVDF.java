/*
 * Drives the virus-definition module of an update. beforeUpdate refuses to run while any scanner
 * exists, checks the key, and starts a temporary scanner to read the current engine and VDF
 * versions. Those versions are static and shared by all instances under one lock. beforeDownload
 * removes files whose local copies already match and rejects the update when any file needs a
 * newer engine than the one installed. afterDownload starts a scanner again to check the new files
 * and records the key outcome in KeyStatus. Scanner failures become UpdaterResult values through
 * mavapiReturnCodeMap.
 */
package com.brarilia.mavapi.update;

import android.content.Context;
import android.util.Log;

import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.MavapiException;
import com.brarilia.mavapi.MavapiScanner;
import com.brarilia.mavapi.UpdaterResult;
import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;
import com.brarilia.mavapi.update.model.Version;
import com.brarilia.mavapi.utils.FileUtils;

import java.io.File;
import java.util.Iterator;

public class ModuleVDF implements Module {
    /**
     * Guards engineVersion and vdfVersion, which every instance shares and checkScanner overwrites
     * on each successful scanner start.
     */
    private static Object lock = new Object();
    /**
     * INVALID means no scanner has reported a version yet. beforeDownload then skips its
     * engine-compatibility check.
     */
    private static Version engineVersion = Version.INVALID;
    private static Version vdfVersion = Version.INVALID;
    public final static String moduleName = "axvdf-common-int";

    private MavapiConfig mavapiConfig;
    private KeyStatus keyStatus;
    /**
     * Set when the scanner could not start because the VDFs were invalid. Exposed through
     * noInitialVDFsFound.
     */
    private boolean initialVdfsMissing = false;

    public static void setEngineVersion(Version version) {
        synchronized (lock) {
            engineVersion = version;
        }
    }

    public static Version getEngineVersion() {
        synchronized (lock) {
            return engineVersion;
        }
    }

    public static void setVdfVersion(Version version) {
        synchronized (lock) {
            vdfVersion = version;
        }
    }

    public static Version getVdfVersion() {
        synchronized (lock) {
            return vdfVersion;
        }
    }

    @Override
    public UpdaterResult beforeUpdate(MavapiConfig mavapiConfig, Context context) {
        this.mavapiConfig = mavapiConfig;

        // Updating replaces files that live scanners use, so any scanner still alive aborts the
        // run before the key is checked.
        if (MavapiScanner.getScannerCount() != 0) {
            Log.e("VDFModule", "All scanners must be destroyed before updating the VDFs ");
            return UpdaterResult.ERROR_UPDATE_DURING_SCAN;
        }

        // Kept in a field because afterDownload clears or marks it failed according to the
        // post-download scanner check.
        keyStatus = new KeyStatus(context, mavapiConfig.getKeyPath());

        if (!keyStatus.check()) {
            Log.e("VDFModule", "Aborting the update, there is a problem with the key (probably missing, expired or invalid)");
            return UpdaterResult.ERROR_INVALID_LICENSE;
        }

        UpdaterResult res = checkScanner();
        if (res == UpdaterResult.ERROR_INVALID_VDF) {
            initialVdfsMissing = true;
            Log.d("VDFModule", "Couldn't start scanner to get versions. probably no vdf present");
            // No VDFs present yet: let the update go on so the first set can be downloaded
            return UpdaterResult.DONE;
        } else {
            initialVdfsMissing = false;
        }

        // Any other scanner failure, such as a license or engine error, is returned unchanged and
        // stops the update.
        return res;
    }

    public boolean noInitialVDFsFound() {
        return initialVdfsMissing;
    }

    @Override
    public UpdaterResult beforeDownload(ModuleEntry productInfo) {
        // Starts at ZERO so that the largest ReqMinEngine across all entries wins. A map with no
        // entries leaves ZERO, which never exceeds the engine version.
        Version requiredVersion = Version.ZERO;

        // get the max required ReqMinEngine from all the files
        Iterator<FileEntry> it = productInfo.files.values().iterator();
        while (it.hasNext()) {
            FileEntry fileEntry = it.next();
            // Read before the skip check below, so files already up to date locally still raise
            // the required engine version.
            Version reqMinEngine = Version.parse(fileEntry.reqMinEngine);
            if (reqMinEngine.compareTo(requiredVersion) > 0) {
                requiredVersion = reqMinEngine;
            }

            String fileName;
            File localFile;
            String localFileHash;
            // SHA-256 is preferred. MD5 is used only when no SHA-256 is listed, and an entry with
            // neither hash is always downloaded.
            if (!fileEntry.fileSha256.isEmpty()) {
                fileName = fileEntry.name.substring(fileEntry.name.lastIndexOf("/") + 1);
                localFile = new File(installPath(), fileName);
                localFileHash = FileUtils.computeChecksumForFile(localFile, "SHA-256");
                if (localFileHash != null && localFileHash.equalsIgnoreCase(fileEntry.fileSha256)) {
                    Log.d("VDFModule", "File " + fileEntry.name + " it's the same as the one on local, skip download");
                    it.remove();
                }
            } else if (!fileEntry.fileMd5.isEmpty()) {
                fileName = fileEntry.name.substring(fileEntry.name.lastIndexOf("/") + 1);
                localFile = new File(installPath(), fileName);
                localFileHash = FileUtils.computeChecksumForFile(localFile, "MD5");
                if (localFileHash != null && localFileHash.equalsIgnoreCase(fileEntry.fileMd5)) {
                    Log.d("VDFModule", "File " + fileEntry.name + " it's the same as the one on local, skip download");
                    it.remove();
                }
            }
        }

        Log.d("VDFModule", "This update requires engine version >= " + requiredVersion + ", the local engine version is " + engineVersion);
        // Example: if one file needs a higher engine version than the one the scanner reported,
        // the module fails with ERROR_INCOMPATIBLE_VDF after the up-to-date files have already
        // been removed from the map.
        if (requiredVersion.compareTo(engineVersion) > 0 &&
                engineVersion != Version.INVALID) {
            return UpdaterResult.ERROR_INCOMPATIBLE_VDF;
        }

        return UpdaterResult.DONE;
    }

    @Override
    public UpdaterResult afterDownload() {
        // Remove the old local VDF file
        File oldVDF = new File(installPath(), "local000.vdf");
        if (oldVDF.exists()) {
            oldVDF.delete();
        }

        // Captured before checkScanner overwrites the static VDF version, so the log below shows
        // both the old and the new version.
        Version oldVer = vdfVersion;
        UpdaterResult res = checkScanner();

        // Only a successful scanner start clears the key's failure state. License errors mark the
        // key failed, and other errors leave it unchanged.
        if (res == UpdaterResult.DONE) //delete the license error flag
        {
            Log.d("VDFModule", "Updated and verified definitions. Updated from  " + oldVer + " to " + vdfVersion);
            keyStatus.clear();
        } else if (res == UpdaterResult.ERROR_INVALID_LICENSE)  //something is wrong with the key
            keyStatus.markFailed();

        return res;
    }

    @Override
    public void afterUpdate(UpdaterResult updaterResult) {

    }

    @Override
    public String installPath() {
        return mavapiConfig.getVDFPath();
    }

    /**
     * Starts a scanner only to read its versions, then destroys it. Both static versions are
     * updated only when the scanner starts, and a MavapiException is translated by
     * mavapiReturnCodeMap.
     */
    private UpdaterResult checkScanner() {
        try {
            MavapiScanner scanner = new MavapiScanner(mavapiConfig);
            this.setEngineVersion(Version.parse(scanner.getEngineVersion()));
            this.setVdfVersion(Version.parse(scanner.getVdfVersion()));
            scanner.destroy();

            Log.d("VDFModule", "Mavapi engine version " + engineVersion + " vdf version " + vdfVersion);
        } catch (MavapiException ex) {
            return mavapiReturnCodeMap(ex.code);
        }

        return UpdaterResult.DONE;
    }

    /**
     * Codes not listed below, for example 100, fall through to ERROR_INTERNAL.
     */
    private UpdaterResult mavapiReturnCodeMap(int returnCode) {
        switch (returnCode) {
            case 0:
                return UpdaterResult.DONE;

            case 3:
                return UpdaterResult.ERROR_INITIALIZATION_REQUIRED;

            case 8:
            case 9:
            case 10:
            case 11: // Invalid VDFs
                return UpdaterResult.ERROR_INVALID_VDF;

            case 12: // VDFs requires newer engine
                return UpdaterResult.ERROR_INCOMPATIBLE_VDF;

            case 13:
            case 14:
            case 15:
            case 16:
            case 17: // Invalid Engine Files
                return UpdaterResult.ERROR_INVALID_ENGINE;

            case 120: // invalid license
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
                return UpdaterResult.ERROR_INVALID_LICENSE;

            default: // all others
                return UpdaterResult.ERROR_INTERNAL;
        }
    }
}
