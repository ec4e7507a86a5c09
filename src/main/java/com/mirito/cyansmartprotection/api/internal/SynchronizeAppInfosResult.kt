/*
 * parseFromJson builds the result by hand from an org.json object and gives each field its own
 * default. Missing arrays become empty lists, a missing filterActive becomes true, and missing
 * numbers become 0. A missing or JSON-null value becomes Kotlin null for resultCode,
 * descriptionCode and appInfosHash.
 */
package com.mirito.cyansmartprotection.api.internal

import com.mirito.cyansmartprotection.api.result.Result
import com.mirito.cyansmartprotection.api.result.ResultCode
import com.mirito.cyansmartprotection.api.shared.AppInfo
import com.mirito.cyansmartprotection.apps.Nightrest
import com.mirito.cyansmartprotection.apps.Timetable
import org.json.JSONArray
import org.json.JSONObject

/**
 * The server's side of an app info sync: what changed there since the device's last sync, the
 * child's timetable and night rest, and the SHA-1 of the sorted ids of all apps it holds.
 */
class SynchronizeAppInfosResult(resultCode: ResultCode?) : Result(resultCode) {
    var timetable: Timetable? = null
    var nightrest: Nightrest? = null
    var addedOrChangedAppInfos: List<AppInfo>? = null
    var removedAppInfos: List<AppInfo>? = null
    var isFilterActive: Boolean = true
    var appInfosModificationTime: Long = 0
    var serverTimeProcessingStart: Long = 0
    var appInfosHash: String? = null

    companion object {
        fun parseFromJson(json: JSONObject): SynchronizeAppInfosResult {
            // An unknown resultCode string makes valueOf throw IllegalArgumentException, so the
            // whole parse fails rather than giving a partial result.
            val result = SynchronizeAppInfosResult(if (json.isNull("resultCode")) null else ResultCode.valueOf(json.getString("resultCode")))
            // isNull is true both for a missing key and for JSON null, so getString is reached
            // only when a value is present.
            result.descriptionCode = if (json.isNull("descriptionCode")) null else json.getString("descriptionCode")
            result.timetable = json.optJSONObject("timetable")?.let { Timetable.fromJson(it) }
            result.nightrest = json.optJSONObject("nightrest")?.let { Nightrest.fromJson(it) }
            // After parsing, both lists are non-null even though the properties are nullable, so a
            // parsed result can be iterated without null checks.
            result.addedOrChangedAppInfos = parseAppInfos(json.optJSONArray("addedOrChangedAppInfos"))
            result.removedAppInfos = parseAppInfos(json.optJSONArray("removedAppInfos"))
            // Defaults to true when absent, matching the property's initial value, so only an
            // explicit false turns the filter off.
            result.isFilterActive = json.optBoolean("filterActive", true)
            // optLong gives 0 for a missing key.
            result.appInfosModificationTime = json.optLong("appInfosModificationTime")
            result.serverTimeProcessingStart = json.optLong("serverTimeProcessingStart")
            result.appInfosHash = if (json.isNull("appInfosHash")) null else json.getString("appInfosHash")
            return result
        }

        private fun parseAppInfos(array: JSONArray?): List<AppInfo> {
            val appInfos = ArrayList<AppInfo>()
            if (array != null) {
                for (i in 0 until array.length()) {
                    // getJSONObject throws when an element isn't an object, and AppInfo.fromJson
                    // throws when the element has no appId, so one bad element fails the whole
                    // parse.
                    appInfos.add(AppInfo.fromJson(array.getJSONObject(i)))
                }
            }
            return appInfos
        }
    }
}
