/*
 * Stand-in for the Cyan config/setup/filter server, which commands child devices: the state it
 * keeps about parents, their children and the registered child devices, all in memory.
 */
package com.mirito.stubs.cyanserver

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * What a child's subscription grants, and which blocked apps (NONE, BROWSER, OTHER_APP, ALL) the child may override
 * for how many seconds (-1 for no end); tests may change it, the next server reply tells it.
 */
class SubscriptionOptions(var antivirus: Boolean, var locationTracking: Boolean, var webFiltering: Boolean, var appBlocking: Boolean,
                          var appBlockingOverrideMode: String, var appBlockingOverrideSeconds: Long, var appBlockingBrowserOverrideSeconds: Long) {
    fun toJson(): JSONObject = JSONObject().put("antivirus", antivirus).put("locationTracking", locationTracking)
        .put("webFiltering", webFiltering).put("appBlocking", appBlocking).put("appBlockingOverrideMode", appBlockingOverrideMode)
        .put("appBlockingOverrideSeconds", appBlockingOverrideSeconds).put("appBlockingBrowserOverrideSeconds", appBlockingBrowserOverrideSeconds)
}

/** A child as its parent set it up: web filter categories and WLAN SSIDs blocked, timetable and night rest (JSON as AppInfoCache reads them). */
class Child(val id: Long, val msisdn: String, val name: String, val pushChannelId: String, val options: SubscriptionOptions,
            val blockedCategories: MutableSet<String>, val blockedWlans: MutableSet<String>,
            var timetable: JSONObject?, var nightrest: JSONObject?)

/** A parent account; the user name is the msisdn. productCodes are the product code ids it subscribed. */
class Parent(val id: Long, val msisdn: String, val password: String, val name: String, val productCodes: Set<Int>, val children: List<Child>)

/** One stored app info as the device (or the parent, through putAppInfo) sent it, with the time the server took it. */
class AppInfoEntry(val json: JSONObject, val modified: Long)

/** A child device registered by registerSecurityApp, with its app infos and the ones removed (kept to tell delta syncs). */
class RegisteredApp(val appUserToken: String, val appEncryptionKey: String, val parent: Parent, val child: Child) {
    var deactivated = false
    var appInfosModificationTime = 0L
    val appInfos = HashMap<String, AppInfoEntry>()
    val removedAppInfos = HashMap<String, AppInfoEntry>()
}

class UnlockRequest(val app: RegisteredApp, val appId: String, val time: Long)

class ClockReport(val app: RegisteredApp, val deviceSystemTime: Long, val systemTimeChanged: Boolean, val timezoneChanged: Boolean)

/** A warning (kind sendFailedLoginWarning or sendCriticalConfigurationWarning) or a report (reportLocationSettings, updateLocation, ...), its request body as sent. */
class Received(val app: RegisteredApp, val kind: String, val body: JSONObject, val time: Long)

internal fun readAccounts(file: File): List<Parent> {
    val parents = JSONObject(file.readText()).getJSONArray("parents")
    return (0 until parents.length()).map { i ->
        val p = parents.getJSONObject(i)
        val children = p.getJSONArray("children")
        Parent(p.getLong("id"), p.getString("msisdn"), p.getString("password"), p.getString("name"),
            strings(p.getJSONArray("productCodes")).map { it.toInt() }.toSet(),
            (0 until children.length()).map { j ->
                val c = children.getJSONObject(j)
                val o = c.getJSONObject("options")
                Child(c.getLong("id"), c.getString("msisdn"), c.getString("name"), c.getString("pushChannelId"),
                    SubscriptionOptions(o.getBoolean("antivirus"), o.getBoolean("locationTracking"), o.getBoolean("webFiltering"), o.getBoolean("appBlocking"),
                        o.optString("appBlockingOverrideMode", "NONE"), o.optLong("appBlockingOverrideSeconds"), o.optLong("appBlockingBrowserOverrideSeconds")),
                    strings(c.getJSONArray("blockedCategories")).toMutableSet(), strings(c.getJSONArray("blockedWlans")).toMutableSet(),
                    c.optJSONObject("timetable"), c.optJSONObject("nightrest"))
            })
    }
}

private fun strings(array: JSONArray): List<String> = (0 until array.length()).map { array.getString(it) }
