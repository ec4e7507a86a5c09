/*
 * Downloads and installs update files for a fixed set of modules and rolls the files back when an
 * update fails. download(config) checks the configuration, prepares the install folder and runs
 * each module's beforeUpdate hook, with VDF first. Then, for each update server, it fetches and
 * parses each module's info, backs up the files that will be replaced, downloads the new files,
 * promotes the info files and runs afterDownload. A failure restores the backups, and only
 * ERROR_DOWNLOAD moves on to the next server. A shared UpdaterStatus lets attemptStopDownload cut
 * a run short between steps and also signals the downloader.
 */
package com.brarilia.mavapi;

import android.os.Build;
import android.util.Log;

import com.brarilia.mavapi.update.Downloader;
import com.brarilia.mavapi.update.FailedValidationException;
import com.brarilia.mavapi.update.Module;
import com.brarilia.mavapi.update.ModuleAVKCCert;
import com.brarilia.mavapi.update.ModuleIndex;
import com.brarilia.mavapi.update.ModuleVDF;
import com.brarilia.mavapi.update.UpdateInfoParser;
import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;
import com.brarilia.mavapi.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import okio.BufferedSource;
import okio.Okio;

/**
 * <p>
 * The updater class provides mechanism for downloading and updating MAVAPI modules on the device.
 * </p>
 */
public class Updater {
    private static final String logTag = Updater.class.getSimpleName();

    /**
     * Map of modules needed for update
     */
    @SuppressWarnings("serial")
    private static final HashMap<String, Module> modules = new HashMap<String, Module>() {{
        // Static, so every Updater instance shares these module objects and their state; its keys
        // are the only module names that download accepts.
        put(ModuleVDF.moduleName, new ModuleVDF());
        put(ModuleAVKCCert.moduleName, new ModuleAVKCCert());
    }};

    /**
     * Initialised from the config on each download call and reused for every server in that call;
     * attemptStopDownload also signals it.
     */
    private Downloader downloader = new Downloader();

    /**
     * Remove all temporary or backup files created by the Updater
     *
     * @param config current configuration
     */
    private void cleanup(MavapiConfig config) {
        // Backup and temporary files can sit in the shared install path and in each target
        // module's own folder, so all of these are scanned.
        List<String> folders = new ArrayList<>();
        folders.add(config.getInstallPath());
        for (String moduleName : config.getTargetModules()) {
            // cleanup is called only from download, after every target module name has been
            // checked against the map.
            Module module = modules.get(moduleName);
            folders.add(module.installPath());
        }

        for (String folder : folders) {
            String[] files = new File(folder).list();
            // File.list returns null when the folder is missing or is not a directory, so such
            // folders are skipped.
            if (files == null) {
                continue;
            }
            for (String file : files) {
                // Only names ending in the backup or tmp extension are removed, for example an
                // info temp file left by a server attempt that failed.
                if (file.endsWith(FileUtils.backupFileExtension) || file.endsWith(FileUtils.tmpFileExtension)) {
                    FileUtils.deleteFile(new File(folder, file));
                }
            }
        }
    }

    /**
     * Current updater status
     */
    private UpdaterStatus status = new UpdaterStatus();


    /**
     * Attempt to stop the updater
     *
     * @return the response of the stop request
     */
    public UpdaterStatus.AbortResponse attemptStopDownload() {
        Log.d(logTag, "Sending attempt stop command");
        // The downloader is signalled only when the status actually reports stopped after the
        // request, while the response is returned either way.
        UpdaterStatus.AbortResponse r = status.stop();
        if (status.isStopped()) {
            downloader.attemptStop();
        }
        return r;
    }

    class UpdaterException extends Exception {
        public UpdaterResult code = UpdaterResult.DONE;

        UpdaterException(String desc) {
            super(desc);
        }
    }

    /**
     * Perform update based on the stored configuration
     *
     * @see MavapiConfig
     * @see #download(MavapiConfig)
     */
    public UpdaterResult download() {
        // A null stored config is handled by the overload, which returns ERROR_BAD_CONFIGURATION.
        return download(Mavapi.getConfig());
    }

    /**
     * <p>
     * Perform update based on the given configuration parameters
     * </p><p>
     * The update servers are tried one after another. The next server is only tried if the
     * previous one ended with {@link UpdaterResult#ERROR_DOWNLOAD}.
     * </p>
     *
     * @param config configuration parameters based on which the update will be performed.
     * @return operation code result of the performed update
     */
    public UpdaterResult download(MavapiConfig config) {
        // Reset first so that a stop request from an earlier run does not abort this one.
        status.reset();

        UpdaterResult opResult = UpdaterResult.DONE;

        // Verify configuration
        String error = null;
        File installFile = null;
        // Checks run in order and only the first error found is logged; all of them return
        // ERROR_BAD_CONFIGURATION before anything is touched.
        if (config == null) {
            error = "No configuration found";
        } else {
            installFile = new File(config.getInstallPath());
            if (config.getTargetModules().size() == 0) {
                error = "No modules to update";
            } else if (config.getUpdateServers().size() == 0) {
                error = "No update servers set";
            } else {
                for (String module : config.getTargetModules()) {
                    // An unknown name would make later modules.get calls return null, so it is
                    // rejected here.
                    if (!modules.containsKey(module)) {
                        error = "Unknown module " + module;
                        break;
                    }
                }
            }
        }
        if (error != null) {
            Log.e(logTag, error);
            return UpdaterResult.ERROR_BAD_CONFIGURATION;
        }


        List<String> targetModules = config.getTargetModules();

        // Verify install folder
        if (!status.trySetStatus(UpdaterStatus.STATUS.CHECKING)) {
            // A false result from trySetStatus is treated as a user abort.
            return UpdaterResult.ERROR_USER_ABORT;
        } else if (!installFile.exists() && !installFile.mkdirs()) {
            error = "Could not prepare install path " + installFile.getAbsolutePath();
            Log.e(logTag, error);
            return UpdaterResult.ERROR_BAD_CONFIGURATION;
        }

        // Shuffle update servers if needed
        List<MavapiConfig.UpdateServer> updateServers = config.getUpdateServers();
        if (config.isRandomizeUpdateServerList()) {
            // Collections.shuffle reorders, in place, the list that getUpdateServers returned.
            Collections.shuffle(updateServers);
        }

        // The VDF module is prepared before all other modules
        if (config.getTargetModules().contains(ModuleVDF.moduleName)) {
            // Any result other than DONE ends the call at once, before the downloader is set up,
            // and skips the afterUpdate hooks.
            opResult = modules.get(ModuleVDF.moduleName).beforeUpdate(config, config.getAppContext());
            if (opResult != UpdaterResult.DONE) {
                return opResult;
            }
        }

        for (String moduleName : targetModules) {
            // A stop request is checked before each remaining module's hook.
            if (status.isStopped()) {
                return UpdaterResult.ERROR_USER_ABORT;
            }
            if (moduleName.equals(ModuleVDF.moduleName)) {
                continue;
            }
            opResult = modules.get(moduleName).beforeUpdate(config, config.getAppContext());
            if (opResult != UpdaterResult.DONE) {
                return opResult;
            }
        }

        // The User-Agent carries the product code, the engine and VDF versions reported by
        // ModuleVDF, the SDK level, the manufacturer, the model, the build fingerprint and the
        // current time in US format.
        String agent = String.format(Locale.US, "@AUVI@1.0;MAVAPI-MAVUpdate/%s.%d (%s; MAVAPI; ; AVE %s; VDF %s; %s %d (%s %s %s) %s; ; ; ; ; ; ; )",
                "2.6.1", 248, config.getProductCode(), ModuleVDF.getEngineVersion(), ModuleVDF.getVdfVersion(),
                "Android API ", Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL, Build.FINGERPRINT, DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US).format(new Date()));
        downloader.initialize(config);
        downloader.setAdditionalHeader("User-Agent", agent);

        if (!status.trySetStatus(UpdaterStatus.STATUS.DOWNLOADING)) {
            return UpdaterResult.ERROR_USER_ABORT;
        }

        long before = System.currentTimeMillis();
        long totalExpectedDownloadSize = 0;

        for (MavapiConfig.UpdateServer server : updateServers) {
            // Fresh maps per server mean a rollback only touches the files listed by this server's
            // attempt.
            Map<String, List<FileEntry>> modulesMap = new HashMap<>();
            Map<String, List<File>> modulesBackupFiles = new HashMap<>();
            // Reset per server, so the final log line shows the size expected from the last server
            // tried.
            totalExpectedDownloadSize = 0;

            try {
                // Verify each module for updates
                boolean hasFilesForDownload = false;
                for (String moduleName : targetModules) {
                    modulesMap.put(moduleName, new ArrayList<FileEntry>());
                    String content;
                    try {
                        content = downloader.downloadInfo(moduleName, server.getAddress());
                    } catch (Downloader.DownloaderException e) {
                        Log.e(logTag, e.getMessage());
                        // Only a 404 counts as a configuration problem; other codes are rethrown
                        // and reach the DownloaderException catch as ERROR_DOWNLOAD.
                        if (e.errorCode != 404) {
                            throw e;
                        }
                        // This return skips rollback, cleanup, the remaining servers and the
                        // afterUpdate hooks.
                        return UpdaterResult.ERROR_BAD_CONFIGURATION;
                    }
                    // The info text is stored as <installPath>/<module>.info plus the tmp
                    // extension and parsed from that file; it is renamed to .info only after every
                    // download has succeeded.
                    ModuleEntry module = UpdateInfoParser.verifyAndParseFile(FileUtils.writeTextToFile(new File(
                            config.getInstallPath(), moduleName + ".info").getAbsolutePath() + FileUtils.tmpFileExtension, content));

                    opResult = modules.get(moduleName).beforeDownload(module);
                    if (opResult == UpdaterResult.DONE) {
                        modulesMap.get(moduleName).addAll(module.files.values());
                        // This becomes true as soon as any module lists at least one file.
                        hasFilesForDownload |= !modulesMap.get(moduleName).isEmpty();
                    } else {
                        // opResult already holds the hook's code, and the UpdaterException catch
                        // leaves it in place for the rollback.
                        throw new UpdaterException("Conditions for downloading " + moduleName + " where not met. Error " + opResult);
                    }
                }


                // At least one of the modules has updates
                if (opResult != UpdaterResult.DONE || hasFilesForDownload) {
                    // Back up the module info and all files that will be replaced
                    for (String module : targetModules) {
                        List<File> moduleAffectedFiles = new ArrayList<>();
                        // The module's current .info file is always backed up, even when the
                        // module lists no files.
                        moduleAffectedFiles.add(new File(config.getInstallPath(), module + ".info"));
                        List<FileEntry> moduleFiles = modulesMap.get(module);
                        for (FileEntry file : moduleFiles) {
                            // Sums the compressed sizes for the summary log only.
                            totalExpectedDownloadSize += file.zipSize;
                            String path = modules.get(module).installPath();
                            // Keeps the part after the last slash, so "a/b.vdf" becomes "b.vdf"; a
                            // name with no slash gives lastIndexOf -1 and the whole name is kept.
                            String fileName = file.name.substring(file.name.lastIndexOf("/") + 1);
                            moduleAffectedFiles.add(new File(path, fileName));
                        }
                        // The renamed list is kept so that a rollback can strip the extension
                        // again and a success can delete the backups; a null result counts as a
                        // backup failure.
                        moduleAffectedFiles = FileUtils.addExtension(moduleAffectedFiles, FileUtils.backupFileExtension);
                        if (moduleAffectedFiles != null) {
                            modulesBackupFiles.put(module, moduleAffectedFiles);
                        } else {
                            // Set before the throw because the UpdaterException catch does not
                            // change opResult.
                            opResult = UpdaterResult.ERROR_BACKUP; // Return failure, since some files could not be backed up
                            throw new UpdaterException("Failed to create backup");
                        }
                    }

                    // Download updates
                    for (String module : targetModules) {
                        List<FileEntry> moduleFiles = modulesMap.get(module);
                        for (FileEntry file : moduleFiles) {
                            // Each file goes to its module's own install path; a failure here
                            // throws, leaving the rest undownloaded and triggering the rollback.
                            downloader.downloadFile(file, modules.get(module).installPath(), server.getAddress());
                        }
                    }

                    // If the status refuses DONE, the run is treated as a user abort and rolled
                    // back, even though every file was downloaded.
                    if (!status.trySetStatus(UpdaterStatus.STATUS.DONE)) {
                        throw new Downloader.UserAbortException("Force stop call");
                    }

                    for (String module : config.getTargetModules()) {
                        File temp = new File(config.getInstallPath(), module + ".info.tmp");
                        if (temp.exists()) {
                            // The rename result is not checked.
                            temp.renameTo(new File(config.getInstallPath(), module + ".info"));
                        }
                    }

                    // finalize updates
                    for (String module : config.getTargetModules()) {
                        // The first module whose afterDownload does not return DONE stops
                        // finalisation and triggers the rollback for all modules.
                        opResult = modules.get(module).afterDownload();
                        if (opResult != UpdaterResult.DONE) {
                            throw new UpdaterException("Failed to apply changes for " + module + ". Error: " + opResult);
                        }
                    }
                } else {
                    // Every module returned DONE but listed no files; returning here skips cleanup
                    // and the afterUpdate hooks, so the info temp files stay until a later
                    // cleanup.
                    return UpdaterResult.UP_TO_DATE;
                }
            } catch (FailedValidationException e) {
                Log.e(logTag, "Content validation failed. " + e.getMessage());
                opResult = UpdaterResult.ERROR_VALIDATION;
            } catch (SSLPeerUnverifiedException e) {
                Log.e(logTag, "SSL Pinning error: " + e.getMessage());
                opResult = UpdaterResult.ERROR_SSL_PINNING_FAILED;
            } catch (IOException e) {
                // SSLPeerUnverifiedException is a subclass of IOException, so its catch has to
                // come before this one.
                Log.e(logTag, "I/O error: " + e.getMessage());
                opResult = UpdaterResult.ERROR_DOWNLOAD;
            } catch (ParseException e) {
                Log.e(logTag, "Unrecognized content - module information could not be parsed");
                opResult = UpdaterResult.ERROR_PARSE;
            } catch (UpdaterException e) {
                // opResult keeps whatever value it was given before the throw.
                Log.e(logTag, e.getMessage());
            } catch (Downloader.UserAbortException e) {
                Log.e(logTag, "Downloader: " + e.getMessage());
                opResult = UpdaterResult.ERROR_USER_ABORT;
            } catch (Downloader.DownloaderException e) {
                Log.e(logTag, "Downloader: " + e.getMessage());
                // ERROR_DOWNLOAD is the one result that lets the loop go on to the next server.
                opResult = UpdaterResult.ERROR_DOWNLOAD;
            } catch (ExceptionInInitializerError e) {
                // This is an Error, not an Exception, so the general catch below would not handle
                // it.
                Log.e(logTag, "Cannot access library. " + e.getMessage());
                opResult = UpdaterResult.ERROR_INITIALIZATION_REQUIRED;
            } catch (Exception e) {
                // unexpected error occurred
                Log.e(logTag, "Unknown exception received", e);
                opResult = UpdaterResult.ERROR_INTERNAL;
            } finally {
                // A stop request wins over any other outcome; even a fully successful run becomes
                // ERROR_USER_ABORT and is rolled back.
                if (status.isStopped() && opResult != UpdaterResult.ERROR_USER_ABORT) {
                    // report a user abort if the updater was stopped
                    Log.w(logTag, "The return code was updated to user abort ");
                    opResult = UpdaterResult.ERROR_USER_ABORT;
                }
            }

            if (opResult != UpdaterResult.DONE) {
                Log.w(logTag, "Update failed, reverting back changed files");
                // All files from modules that does not have a backup (ie no old files are present) are not deleted, since they can be reused later on next update
                for (String module : targetModules) {
                    // Modules whose info was never fetched for this server have no entry and have
                    // nothing to undo.
                    if (!modulesMap.containsKey(module)) {
                        continue;
                    }

                    // VDF is exception as last update might have failed and there are no VDF files at all
                    if (module.equals(ModuleVDF.moduleName) && ((ModuleVDF) modules.get(module)).noInitialVDFsFound()) {
                        Log.i(logTag, "No VDF files where present before update. Keeping the downloaded files to avoid downloading them again next time.");
                        continue;
                    }

                    List<FileEntry> moduleFiles = modulesMap.get(module);
                    for (FileEntry file : moduleFiles) {
                        // Downloaded files are deleted only for modules that reached the backup
                        // step, which clears the way for restoring the originals.
                        if (modulesBackupFiles.containsKey(module)) {
                            String fileName = file.name.substring(file.name.lastIndexOf("/") + 1);
                            String path = modules.get(module).installPath();
                            File targetFile = new File(path, fileName);
                            FileUtils.deleteFile(targetFile);
                        }
                    }
                }

                for (String module : targetModules) {
                    // Renames the backups back to their original names, restoring both the old
                    // .info file and the replaced files.
                    FileUtils.removeExtension(modulesBackupFiles.get(module), FileUtils.backupFileExtension);
                }
            } else {
                for (String module : targetModules) {
                    // On success the backups are no longer needed.
                    FileUtils.deleteFiles(modulesBackupFiles.get(module));
                }
            }

            // Runs after every server attempt, so temp files written by an attempt that failed do
            // not carry over into the next one.
            cleanup(config);

            // only download errors are retried on the next server
            if (opResult != UpdaterResult.ERROR_DOWNLOAD) {
                // If every server fails with ERROR_DOWNLOAD, the loop ends and that result is
                // returned.
                break;
            }
        }

        for (String module : config.getTargetModules()) {
            if (modules.containsKey(module)) {
                // Each hook is told the final result; early returns above never reach this point.
                modules.get(module).afterUpdate(opResult);
            }
        }

        // Byte counts are divided by 2^20, so 5242880 bytes is logged as 5.00MB.
        Log.d(logTag, String.format("Update finished %s. Time took %.2fs. Expected to download %.2fMB. Downloaded %.2fMB. ",
                (opResult == UpdaterResult.DONE ? "successfully" : "with error"),
                (System.currentTimeMillis() - before) / 1e3f, (1.0f * totalExpectedDownloadSize) / (1 << 20),
                downloader.getTotalDownloadSize() / (1.0f * (1 << 20))));

        return opResult;
    }

    /**
     * Checks whether the stored index file of the module differs from the given index */
    @Deprecated
    protected boolean hasModuleIndexChanged(MavapiConfig config, String moduleName, ModuleIndex current) {
        // Any failure while reading or parsing is logged and treated as changed.
        try {
            // The stored index is read from <installPath>/<moduleName>.idx.
            File file = new File(String.format("%s/%s.idx", config.getInstallPath(), moduleName));
            if (file.exists()) {
                // try-with-resources closes the Okio source even when parsing throws.
                try (BufferedSource buffer = Okio.buffer(Okio.source(file))) {
                    String idx = buffer.readUtf8();
                    ModuleIndex old = ModuleIndex.Parse.fromString(idx);
                    return !old.equals(current);
                }
            }
        } catch (Exception e) {
            Log.w(logTag, "Failed to check module index", e);
            // Ignore any exception and act as there are no old files
        }
        // A missing file or a failed read both count as a changed index, so the caller acts as if
        // no old files are present.
        return true;
    }
}
