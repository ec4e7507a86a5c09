/*
 * Turns a map into one JSON string with a shared Gson and back, reading from SharedPreferences and
 * writing through an editor that the caller commits or applies.
 */
package com.mirito.cyansmartprotection

import android.content.SharedPreferences
import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * Maps kept in shared preferences as JSON under one key.
 */
object PreferenceMaps {

    private val gson = Gson()

    /**
     * Returns the stored map, or defaultMap when the key holds none or can't be read.
     */
    fun <K, V> loadMap(prefs: SharedPreferences, key: String, defaultMap: MutableMap<K, V>, type: Type): MutableMap<K, V> {
        val json = prefs.getString(key, null) ?: return defaultMap
        return try {
            // type must describe the full generic map type, or Gson builds elements that don't
            // match K and V. Copying into a HashMap gives the caller a mutable map. A stored JSON
            // null makes this copy throw, which also falls back to defaultMap.
            HashMap(gson.fromJson<Map<K, V>>(json, type))
        } catch (e: Exception) {
            defaultMap
        }
    }

    /**
     * This only puts the string; nothing is stored until the caller commits or applies the editor.
     */
    fun saveMap(editor: SharedPreferences.Editor, key: String, map: Map<*, *>) {
        editor.putString(key, gson.toJson(map))
    }
}
