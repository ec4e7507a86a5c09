/*
 * Hooks for one module: each returns an UpdaterResult except afterUpdate, which receives one
 * instead.
 */
package com.brarilia.mavapi.update;

import android.content.Context;

import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.UpdaterResult;
import com.brarilia.mavapi.update.model.ModuleEntry;

/**
 * A module the {@link com.brarilia.mavapi.Updater} can update, with the hooks it calls around
 * each step.
 */
public interface Module {
    UpdaterResult beforeUpdate(MavapiConfig mavapiConfig, Context context);

    /**
     * May remove from {@code productInfo.files} what need not be downloaded.
     */
    UpdaterResult beforeDownload(ModuleEntry productInfo);

    UpdaterResult afterDownload();

    void afterUpdate(UpdaterResult updaterResult);

    String installPath();
}
