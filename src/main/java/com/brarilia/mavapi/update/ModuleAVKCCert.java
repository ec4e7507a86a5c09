/*
 * Handles the certificate-database module of an update run, one instance per run. beforeUpdate
 * must come first because it stores the config and context that every later step reads.
 * beforeDownload removes from the module's file map every file whose local copy already matches
 * the published hash, so only changed files are fetched. afterDownload loads the new database from
 * the install path through MavapiAPC. afterUpdate loads it once more when the overall run failed
 * after that load.
 */
package com.brarilia.mavapi.update;

import android.content.Context;
import android.util.Log;

import com.brarilia.mavapi.MavapiAPC;
import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.UpdaterResult;
import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;
import com.brarilia.mavapi.utils.FileUtils;

import java.io.File;
import java.util.Iterator;

public class ModuleAVKCCert implements Module {
    public final static String moduleName = "avkccert-common-int";
    public final static String fileName = "avkccert.db";

    private MavapiConfig mavapiConfig;
    private Context context;
    /**
     * Set only when afterDownload loaded the database, so that afterUpdate reloads only when a
     * load has actually happened in this run.
     */
    private boolean certLoaded = false;

    @Override
    public UpdaterResult beforeUpdate(MavapiConfig mavapiConfig, Context context) {
        this.mavapiConfig = mavapiConfig;
        this.context = context;
        // Cleared here so that a successful load from an earlier run on the same instance does not
        // trigger a reload in this run's afterUpdate.
        certLoaded = false;
        return UpdaterResult.DONE;
    }

    @Override
    public String installPath() {
        return mavapiConfig.getInstallPath();
    }

    @Override
    public UpdaterResult beforeDownload(ModuleEntry productInfo) {
        Iterator<FileEntry> it = productInfo.files.values().iterator();
        while (it.hasNext()) {
            FileEntry fileEntry = it.next();
            String fileName;
            File localFile;
            String localFileHash;
            if (!fileEntry.fileSha256.isEmpty()) {
                // Only the last path segment is used locally: a remote name "a/b/avkccert.db" is
                // checked against installPath()/avkccert.db.
                fileName = fileEntry.name.substring(fileEntry.name.lastIndexOf("/") + 1);
                localFile = new File(installPath(), fileName);
                localFileHash = FileUtils.computeChecksumForFile(localFile, "SHA-256");
                // A null hash, such as one for a file that is not present locally, never matches,
                // so the entry stays and the file is downloaded.
                if (localFileHash != null && localFileHash.equalsIgnoreCase(fileEntry.fileSha256)) {
                    Log.d("ModuleAVKCCert", "File " + fileEntry.name + " it's the same as the one on local, skip download");
                    it.remove();
                }
            } else if (!fileEntry.fileMd5.isEmpty()) {
                fileName = fileEntry.name.substring(fileEntry.name.lastIndexOf("/") + 1);
                localFile = new File(installPath(), fileName);
                localFileHash = FileUtils.computeChecksumForFile(localFile, "MD5");
                if (localFileHash != null && localFileHash.equalsIgnoreCase(fileEntry.fileMd5)) {
                    Log.d("ModuleAVKCCert", "File " + fileEntry.name + " it's the same as the one on local, skip download");
                    it.remove();
                }
            }
        }

        return UpdaterResult.DONE;
    }

    @Override
    public UpdaterResult afterDownload() {
        String certPath = new File(installPath(), ModuleAVKCCert.fileName).getAbsolutePath();
        if(!MavapiAPC.reloadAVKCCert(certPath, context)) {
            // The downloaded certificate database could not be loaded
            return UpdaterResult.ERROR_VALIDATION;
        } else {
            // ERROR_VALIDATION is returned without setting this flag, so a failed load alone never
            // triggers the reload in afterUpdate.
            certLoaded = true;
        }
        return UpdaterResult.DONE;
    }

    @Override
    public void afterUpdate(UpdaterResult updaterResult) {
        if (certLoaded && updaterResult != UpdaterResult.DONE) {
            // The update failed after the certificate was loaded, so load it again from the install path
            String certPath = new File(installPath(), ModuleAVKCCert.fileName).getAbsolutePath();
            MavapiAPC.reloadAVKCCert(certPath, context);
        }
    }
}
