/*
 * getForegroundPackage reads the usage events of the last hour and keeps the package of the last
 * MOVE_TO_FOREGROUND event read, so null means no app moved forward in that window. isRunning
 * looks for the package in the package lists of the running processes.
 */
package com.mirito.cyansmartprotection.apps.monitor

import android.app.ActivityManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context

/**
 * Which apps run and which one is in front, from the usage statistics the app-blocking grant
 * gives access to and from the running processes.
 */
object RunningApps {

    // how far back the usage events are read to find the last app moved to the front
    private const val FOREGROUND_WINDOW_MS = 60 * 60 * 1000L

    /**
     * The package of the last activity moved to the front, or null when none is known.
     */
    fun getForegroundPackage(context: Context): String? {
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val events = usageStatsManager.queryEvents(now - FOREGROUND_WINDOW_MS, now)
        // One Event object is reused, and getNextEvent refills it each time, so its fields must be
        // read before the next call.
        val event = UsageEvents.Event()
        var foreground: String? = null
        // The loop keeps overwriting foreground, so the last matching event read is the one
        // returned.
        while (events.getNextEvent(event)) {
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foreground = event.packageName
            }
        }
        return foreground
    }

    fun isRunning(context: Context, packageName: String): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as empty. A package counts as running when it appears in any
        // process's pkgList.
        return activityManager.runningAppProcesses.orEmpty().any { packageName in it.pkgList.orEmpty() }
    }
}
