/*
 * Holds one weekday time slot. setStart and setEnd parse the start and end strings into hour and
 * minute fields, and fromJson goes through the same setters.
 */
package com.mirito.cyansmartprotection.apps

import org.json.JSONObject

class TimetableItem {

    var id: Long = 0
        private set
    var weekday: String? = null
        private set
    private var start: String? = null
    private var end: String? = null

    var startHour: Int = 0
    private set

    var startMinute: Int = 0
    private set

    var endHour: Int = 0
    private set

    var endMinute: Int = 0
        private set

    fun toJson(): JSONObject {
        val json = JSONObject()

        json.put("id", id);
        // A null value removes the key, so a weekday, start or end that was never set is left out
        // of the output.
        json.put("weekday", weekday);
        json.put("start", start);
        json.put("end", end);

        return json;
    }

    companion object {

        fun fromJson(json: JSONObject) : TimetableItem {
            val timetableItem = TimetableItem();

            timetableItem.id = json.optLong("id", 0);
            timetableItem.weekday = json.optString("weekday");
            timetableItem.setStart(json.optString("start"));
            timetableItem.setEnd(json.optString("end"));

            return timetableItem;
        }

    }

    /**
     * Only five-character input is accepted, read as two digits, an unchecked separator and two
     * digits: "07:30" gives startHour 7 and startMinute 30. Any other length changes nothing.
     * Non-digit characters make toInt throw NumberFormatException.
     */
    fun setStart(start: String) {
        if (start.length == 5) {
            this.start = start
            this.startHour = start.substring(0, 2).toInt()
            this.startMinute = start.substring(3, 5).toInt()
        }
    }

    /**
     * Same rules as setStart, applied to end, endHour and endMinute.
     */
    fun setEnd(end: String) {
        if (end.length == 5) {
            this.end = end
            this.endHour = end.substring(0, 2).toInt()
            this.endMinute = end.substring(3, 5).toInt()
        }
    }
}
