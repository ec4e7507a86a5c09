/*
 * Runs one pattern update on the calling thread. It reports the start and zero progress, builds a
 * fresh configuration from preferences, has a new Updater download, maps the result to an
 * UpdateResult and reports completion. setUpdateProgressListener must be called first, because
 * update calls the listener without a null check. Each call creates a new Updater and a new
 * configuration, so a changed server setting takes effect on the next update.
 */
package com.mirito.antivirus4android;

import android.content.Context;

import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.Updater;
import com.brarilia.mavapi.UpdaterResult;
import com.mirito.antivirus4android.api.AntiVirusService;
import com.mirito.antivirus4android.api.UpdateProgressListener;
import com.mirito.antivirus4android.api.UpdateResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Updates the virus patterns and the certificate database through the MAVAPI updater
 */
public class PatternUpdater
{
    /**
     * Setting in the antivirus preferences: the update servers' addresses, separated by commas;
     * the product's own server when not set
     */
    public static final String KEY_UPDATE_SERVERS = "UPDATE_SERVERS";

    private UpdateProgressListener updateProgressListener;

    /**
     * Builds the engine's configuration: its folders under the app's files folder, the modules to
     * update and the update servers from the settings
     */
    public static MavapiConfig createConfig(Context context)
    {
        // Engine files live in a "mavapi" folder under the app's private files folder, and the vdf
        // folder and key file are paths inside it.
        File installPath = new File(context.getFilesDir(), "mavapi");

        List<MavapiConfig.UpdateServer> updateServers = new ArrayList<>();
        // Mode 0 is Context.MODE_PRIVATE. The default applies only when the setting is absent, not
        // when it holds an empty string.
        String addresses = context.getSharedPreferences(AntiVirusService.Companion.getPREFS_AV(), 0).getString(KEY_UPDATE_SERVERS, "https://avupdate.cyan-security.example");
        // Entries are trimmed and blank ones skipped, so "a, ,b," yields servers a and b, and an
        // empty setting leaves the list empty.
        for (String address : addresses.split(","))
        {
            if (!address.trim().isEmpty())
                updateServers.add(new MavapiConfig.UpdateServer(address.trim()));
        }

        // Randomizing is turned off, and the application context is passed so the configuration
        // keeps no reference to a short-lived caller context.
        return new MavapiConfig(context.getApplicationContext(), installPath.getPath(),
                new File(installPath, "vdf").getPath(), new File(installPath, "license.key").getPath(),
                Arrays.asList("axvdf-common-int", "avkccert-common-int"), updateServers, false,
                AntiVirusService.Companion.getBrariliaProductId(context));
    }

    public void setUpdateProgressListener(UpdateProgressListener updateProgressListener)
    {
        this.updateProgressListener = updateProgressListener;
    }

    public UpdateResult update(Context context)
    {
        updateProgressListener.onUpdateStarted();
        // Progress is reported only as 0 of 1 here and 1 of 1 at the end, with nothing in between.
        updateProgressListener.onUpdateProgress(0, 1);

        UpdaterResult updaterResult = new Updater().download(createConfig(context));

        UpdateResult result;
        // DONE and UP_TO_DATE both count as success, both network error kinds map to a connection
        // failure, and every other result maps to a general failure.
        switch (updaterResult)
        {
            case DONE:
            case UP_TO_DATE:
                result = UpdateResult.MAVUPDATE_S_OK;
                break;
            case ERROR_INVALID_LICENSE:
                result = UpdateResult.MAVUPDATE_E_LICENSE_CHECK;
                break;
            case ERROR_DOWNLOAD:
            case ERROR_SSL_PINNING_FAILED:
                result = UpdateResult.MAVUPDATE_E_CONNECTION;
                break;
            case ERROR_USER_ABORT:
                result = UpdateResult.MAVUPDATE_E_ABORTED;
                break;
            default:
                result = UpdateResult.MAVUPDATE_E_FAILED;
        }

        // Completion is reported for every result, errors included, before the method returns.
        updateProgressListener.onUpdateProgress(1, 1);
        updateProgressListener.onUpdateFinished(result);
        return result;
    }
}
