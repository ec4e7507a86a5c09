/*
 * Holds a module's listing. The files map is kept as passed, not copied, so entries that
 * Module.beforeDownload removes disappear for every holder of the same map.
 */
package com.brarilia.mavapi.update.model;

import java.util.Map;

/**
 * A module as an update info file lists it, its files keyed by name.
 */
public class ModuleEntry {
    public final String name;
    public final String vdfDate;
    public final Map<String, FileEntry> files;

    public ModuleEntry(String name, String vdfDate, Map<String, FileEntry> files) {
        this.name = name;
        this.vdfDate = vdfDate;
        this.files = files;
    }
}
