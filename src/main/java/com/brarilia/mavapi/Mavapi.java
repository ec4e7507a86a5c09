/*
 * Keeps one process-wide configuration in a volatile static field, so a value set by setConfig on
 * one thread is seen by getConfig on others; until then getConfig returns null.
 */
package com.brarilia.mavapi;

/**
 * Holds the configuration that {@link Updater#download()} works with.
 */
public class Mavapi {
    private static volatile MavapiConfig config;

    public static void setConfig(MavapiConfig mavapiConfig) {
        config = mavapiConfig;
    }

    public static MavapiConfig getConfig() {
        return config;
    }
}
