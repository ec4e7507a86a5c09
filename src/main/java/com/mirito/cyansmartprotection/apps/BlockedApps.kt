/*
 * Reads a JSON array of app entries from a private preferences file into a map keyed by package
 * name, or overwrites that array with an empty one. loadBlockedApps passes each element to
 * OldAppConfiguration.fromJson, which hands the nested applicationBaseInfo object to
 * OldAppBaseInfo.fromJson. A null from either level drops that element. Both public functions use
 * the same preferences name and key, so a load after resetBlockedApps returns an empty map.
 */
package com.mirito.cyansmartprotection.apps

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class BlockedApps {
    companion object {

        private const val PREFS_NAME = "blocked_apps_prefs"
        private const val KEY_BLOCKED_APPLICATIONS = "blocked_apps"

        /**
         * A missing key gives an empty map. Any exception, such as malformed JSON or an element
         * that is not an object, stops the loop and returns the entries gathered so far. When two
         * elements share a package name, the later one replaces the earlier.
         */
        fun loadBlockedApps(context: Context): Map<String, OldAppConfiguration> {
            val blockedApps: MutableMap<String, OldAppConfiguration> = HashMap()
            try {
                val sharedPreferences: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val rawAppsJson: String? = sharedPreferences.getString(KEY_BLOCKED_APPLICATIONS, null)
                if (rawAppsJson != null) {
                    val blockedAppsJson : JSONArray = JSONArray(rawAppsJson)

                    for (i in 0 until blockedAppsJson.length()) {
                        val blockedAppConfiguration = OldAppConfiguration.fromJson(blockedAppsJson.getJSONObject(i))
                        if (blockedAppConfiguration != null) {
                            blockedAppConfiguration.setBlocked(false)
                            blockedApps[blockedAppConfiguration.applicationBaseInfo.packageName] = blockedAppConfiguration
                        }
                    }
                }
            } catch (_: Exception) {
            }
            return blockedApps
        }

        fun resetBlockedApps(context: Context) {
            val sharedPrefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = sharedPrefs.edit()
            // Stores an empty array string rather than removing the key, and apply writes it to
            // disk in the background.
            editor.putString(KEY_BLOCKED_APPLICATIONS, JSONArray().toString())
            editor.apply()
        }

        data class OldAppBaseInfo (
            val packageName: String,
            val applicationName: String,
            val alternativeApp: String
        ) {
            companion object {
                /**
                 * Only packageName is read and the other two fields are set to empty strings, so
                 * {"packageName":"a.b"} yields OldAppBaseInfo("a.b", "", ""). A missing
                 * packageName makes getString throw, which gives null.
                 */
                fun fromJson(json: JSONObject): OldAppBaseInfo? {
                    try {
                        val packageName: String = json.getString("packageName")

                        return OldAppBaseInfo(packageName, "", "");
                    } catch (_: Exception) {}
                    return null
                }
            }
        }

        data class OldAppConfiguration (
            val applicationBaseInfo: OldAppBaseInfo,
            val blocked: Boolean
        ) {
            // Leaves the stored blocked state unchanged
            @Suppress("UNUSED_PARAMETER")
            fun setBlocked(blocked: Boolean) {}

            companion object {
                /**
                 * getJSONObject and getBoolean throw when their key is missing or has the wrong
                 * type, and the catch turns that into null.
                 */
                fun fromJson(json: JSONObject): OldAppConfiguration? {
                    try {
                        val appBaseInfo = OldAppBaseInfo.fromJson(json.getJSONObject("applicationBaseInfo"));
                        val blocked = json.getBoolean("blocked");

                        if (appBaseInfo == null) {
                            return null
                        }

                        return OldAppConfiguration(appBaseInfo, blocked);
                    } catch (_: Exception) {}
                    return null
                }
            }
        }
    }
}
