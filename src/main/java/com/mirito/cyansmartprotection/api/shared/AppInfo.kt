/*
 * Converts itself to and from org.json, so the same fields serve the server's format and the local
 * store. toJson's forServer flag decides whether synced is written, and fromJson restores it.
 */
package com.mirito.cyansmartprotection.api.shared

import org.json.JSONObject

/**
 * An app on the child's device as the server and the local profile know it. synced tells whether
 * the server has the current state; it is kept locally only and is not part of copy().
 */
data class AppInfo(
    val appId: String,
    var appName: String,
    var webbrowser: Boolean,
    var category: String?,
    var granted: GrantedState,
    var installed: Boolean
) {
    /**
     * Declared in the class body, so the data class's equals, hashCode and toString ignore it too,
     * and two infos that differ only in synced compare equal.
     */
    var synced: Boolean = true

    fun toJson(forServer: Boolean): JSONObject {
        val json = JSONObject()
        json.put("appId", appId)
        json.put("appName", appName)
        json.put("webbrowser", webbrowser)
        json.put("category", category)
        json.put("granted", granted.name)
        json.put("installed", installed)
        if (!forServer) {
            json.put("synced", synced)
        }
        return json
    }

    companion object {
        /**
         * appId is required, and getString throws when it is missing. The other fields fall back:
         * appName to an empty string, the booleans to false, granted to GRANTED and synced to
         * true. An unknown granted name makes valueOf throw.
         */
        fun fromJson(json: JSONObject): AppInfo {
            val appInfo = AppInfo(
                json.getString("appId"),
                json.optString("appName"),
                json.optBoolean("webbrowser"),
                if (json.isNull("category")) null else json.getString("category"),
                GrantedState.valueOf(json.optString("granted", GrantedState.GRANTED.name)),
                json.optBoolean("installed"))
            appInfo.synced = json.optBoolean("synced", true)
            return appInfo
        }
    }
}
