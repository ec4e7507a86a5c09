/*
 * Holds a named timetable with its list of items and converts it to and from JSON. Each item is
 * handed to TimetableItem's own toJson or fromJson, and list order matches array order.
 */
package com.mirito.cyansmartprotection.apps

import org.json.JSONArray
import org.json.JSONObject

data class Timetable(
        var id: Long = 0,
        var enabled: Boolean = false,
        var timetableItems: MutableList<TimetableItem> = ArrayList(),
        var name: String = ""
) {

    fun toJson(): JSONObject {
        val json = JSONObject()

        // If any put throws, the catch returns the JSON built up to that point, which may lack
        // timetableItems.
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("enabled", enabled);

            val itemsArray = JSONArray();
            for (timetableItem: TimetableItem in timetableItems) {
                itemsArray.put(timetableItem.toJson());
            }

            json.put("timetableItems", itemsArray)
        } catch (_: Exception) {}

        return json;
    }

    companion object {

        fun fromJson(json: JSONObject) : Timetable {
            val timetable = Timetable();

            timetable.id = json.optLong("id", 0);
            timetable.name = json.optString("name");
            timetable.enabled = json.optBoolean("enabled");

            timetable.timetableItems = ArrayList();

            // A missing or non-array timetableItems value leaves the list empty. Otherwise items
            // are appended in array order.
            val itemsArray = json.optJSONArray("timetableItems");
            if (itemsArray != null) {
                for (i in 0 until itemsArray.length()) {
                    timetable.timetableItems.add(TimetableItem.fromJson(itemsArray.optJSONObject(i)));
                }
            }

            return timetable;
        }

    }

}
