/*
 * Checks that schedule and blocked-app data come back from stored JSON as expected. TimetableItem,
 * Timetable and Nightrest each go through toJson, then through a JSON string, then back through
 * fromJson. BlockedApps reads a JSON array that the test writes straight into its shared
 * preferences.
 */
package com.mirito.cyansmartprotection.apps

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScheduleJsonTest {
    @Test
    fun timetableAndNightrestSurviveTheStoredJson() {
        // "07:30" is expected to parse to hour 7 and minute 30.
        val item = TimetableItem.fromJson(JSONObject("""{"id":3,"weekday":"MONDAY","start":"07:30","end":"8:00"}"""))
        assertEquals(7, item.startHour)
        assertEquals(30, item.startMinute)
        assertEquals(0, item.endHour) // not HH:MM, ignored

        // The second item has only id and end. After the round trip the test expects the order 3,
        // 4, that item's end hour 21, and the first item's weekday kept.
        val timetable = Timetable(1, true, mutableListOf(item, TimetableItem.fromJson(JSONObject("""{"id":4,"end":"21:15"}"""))), "school")
        val stored = Timetable.fromJson(JSONObject(timetable.toJson().toString()))
        assertEquals(timetable.name, stored.name)
        assertEquals(listOf(3L, 4L), stored.timetableItems.map { it.id })
        assertEquals(21, stored.timetableItems[1].endHour)
        assertEquals("MONDAY", stored.timetableItems[0].weekday)

        val nightrest = Nightrest(2, "22:00", "06:30", true, true, 22, 0, 6, 30)
        // The round trip should equal a Nightrest built from only the first five arguments. So the
        // last four numbers (22, 0, 6, 30) must either be derived from "22:00" and "06:30" or not
        // count in equality.
        assertEquals(Nightrest(2, "22:00", "06:30", true, true), Nightrest.fromJson(JSONObject(nightrest.toJson().toString())))
    }

    @Test
    fun blockedAppsKeepEntriesUntilAnUnreadableElement() {
        val context = RuntimeEnvironment.getApplication()
        val list = JSONArray()
            .put(JSONObject("""{"applicationBaseInfo":{"packageName":"a.app"},"blocked":true}"""))
            .put(JSONObject("""{"applicationBaseInfo":{"packageName":"no.flag"}}"""))
            .put(JSONObject("""{"applicationBaseInfo":{"packageName":"c.app"},"blocked":false}"""))
            .put("not an object")
            .put(JSONObject("""{"applicationBaseInfo":{"packageName":"d.app"},"blocked":true}"""))
        context.getSharedPreferences("blocked_apps_prefs", Context.MODE_PRIVATE).edit()
            .putString("blocked_apps", list.toString()).commit()

        val apps = BlockedApps.loadBlockedApps(context)
        // Reading is expected to stop at the string element. a.app and c.app survive, and d.app
        // after the string is lost. no.flag has no blocked value and is left out.
        assertEquals(setOf("a.app", "c.app"), apps.keys)
        assertEquals(true, apps["a.app"]!!.blocked)

        BlockedApps.resetBlockedApps(context)
        assertEquals(emptyMap<String, Any>(), BlockedApps.loadBlockedApps(context))
    }
}
