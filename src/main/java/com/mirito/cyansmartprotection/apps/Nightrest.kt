/*
 * Holds one night-rest setting and converts it to and from a JSONObject.
 */
package com.mirito.cyansmartprotection.apps

import org.json.JSONObject

data class Nightrest(
        var id: Long = 0,
        var nightrestStart: String = "",
        var nightrestEnd: String = "",
        var noNightrestOnWeekend: Boolean = false,
        var enabled: Boolean = false,
        var startHour: Int = 0,
        var startMinute: Int = 0,
        var endHour: Int = 0,
        var endMinute: Int = 0
) {

    /**
     * Only id, enabled, both time strings and the weekend flag are written. The hour and minute
     * fields are not written, so after fromJson they stay 0.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("id", id)
        json.put("enabled", enabled)
        json.put("nightrestStart", nightrestStart)
        json.put("nightrestEnd", nightrestEnd)
        json.put("noNightrestOnWeekend", noNightrestOnWeekend)
        return json
    }

    companion object {

        fun fromJson(json: JSONObject) : Nightrest {
            val nightrest = Nightrest()

            // Missing keys fall back to defaults: 0 for id, false for both flags and an empty
            // string for each time.
            nightrest.id = json.optLong("id", 0)
            nightrest.enabled = json.optBoolean("enabled")
            nightrest.nightrestStart = json.optString("nightrestStart")
            nightrest.nightrestEnd = json.optString("nightrestEnd")
            nightrest.noNightrestOnWeekend = json.optBoolean("noNightrestOnWeekend", false)

            return nightrest
        }

    }

}
