/*
 * Holds what the engine and updater need: the app context, install, vdf and key paths, the modules
 * to update, the update servers, whether their order is randomized, and a product code. All values
 * are fixed at construction. The two lists are copied at that point, so later edits to the
 * caller's lists never reach the configuration. The getters hand out those internal copies
 * themselves, not new ones, so a change made through a getter is seen by every later reader of the
 * same configuration.
 */
package com.brarilia.mavapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Paths, modules and update servers the engine and the {@link Updater} work with.
 */
public class MavapiConfig {
    /**
     * An update server, given by its base address (e.g. {@code http://127.0.0.1:8080}).
     */
    public static class UpdateServer {
        /**
         * Downloader builds URLs as address + "/" + path, so the address should carry no trailing
         * slash of its own.
         */
        private final String address;

        public UpdateServer(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }

    private final Context appContext;
    private final String installPath;
    private final String vdfPath;
    private final String keyPath;
    private final List<String> targetModules;
    private final List<UpdateServer> updateServers;
    private final boolean randomizeUpdateServerList;
    private final String productCode;

    public MavapiConfig(Context appContext, String installPath, String vdfPath, String keyPath,
                        List<String> targetModules, List<UpdateServer> updateServers,
                        boolean randomizeUpdateServerList, String productCode) {
        this.appContext = appContext;
        this.installPath = installPath;
        this.vdfPath = vdfPath;
        this.keyPath = keyPath;
        this.targetModules = new ArrayList<>(targetModules);
        this.updateServers = new ArrayList<>(updateServers);
        this.randomizeUpdateServerList = randomizeUpdateServerList;
        this.productCode = productCode;
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getInstallPath() {
        return installPath;
    }

    public String getVDFPath() {
        return vdfPath;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public List<String> getTargetModules() {
        return targetModules;
    }

    public List<UpdateServer> getUpdateServers() {
        return updateServers;
    }

    public boolean isRandomizeUpdateServerList() {
        return randomizeUpdateServerList;
    }

    public String getProductCode() {
        return productCode;
    }
}
