/*
 * Receives package, clock and connectivity broadcasts and forwards each to AppInfoCache or
 * AntiVirusService on TaskScheduler's thread. ControlUnit.startProtection creates it and calls
 * register with its grants, and stopProtection unregisters it.
 */
package com.mirito.cyansmartprotection.shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import com.mirito.antivirus4android.api.AntiVirusService
import com.mirito.cyansmartprotection.TaskScheduler
import com.mirito.cyansmartprotection.apps.AppInfoCache

/**
 * Hands the device's events to the protection parts while protection runs: installs, removals and
 * clock changes to the app-info sync, connection changes to it and to the antivirus. The hooks talk
 * to the servers, so they run on the TaskScheduler's thread; a part that was not started ignores them.
 */
class ProtectionEventReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // onReceive runs on the main thread, so the work is handed to TaskScheduler and the method
        // returns at once.
        TaskScheduler.instance.execute {
            when (intent.action) {
                // For package broadcasts the data is a package: URI, whose scheme-specific part is
                // the package name.
                Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED -> AppInfoCache.onAppUpdated(intent.data!!.schemeSpecificPart)
                Intent.ACTION_PACKAGE_REMOVED -> AppInfoCache.onAppUninstalled()
                // A clock change asks for the sync with the first flag set, a time-zone change
                // with the second.
                Intent.ACTION_TIME_CHANGED -> AppInfoCache.scheduleTimedSync(true, false)
                Intent.ACTION_TIMEZONE_CHANGED -> AppInfoCache.scheduleTimedSync(false, true)
                ConnectivityManager.CONNECTIVITY_ACTION -> {
                    // A broadcast without EXTRA_NO_CONNECTIVITY counts as connected.
                    val connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                    AppInfoCache.onConnectionChange(connected)
                    AntiVirusService.onConnectivityChanged(connected)
                }
            }
        }
    }

    /**
     * Registers for the app-info events when app blocking runs, and for connection changes when it
     * or the antivirus runs.
     */
    fun register(context: Context, appInfos: Boolean, antiVirus: Boolean) {
        val filter = IntentFilter()
        if (appInfos) {
            val packages = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
            packages.addAction(Intent.ACTION_PACKAGE_REPLACED)
            packages.addAction(Intent.ACTION_PACKAGE_REMOVED)
            // Package broadcasts carry a package: URI and match only a filter naming that scheme,
            // so they get their own filter. The clock and connectivity broadcasts carry no data
            // and would not match it.
            packages.addDataScheme("package")
            context.registerReceiver(this, packages)
            filter.addAction(Intent.ACTION_TIME_CHANGED)
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        if (appInfos || antiVirus) {
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        // With both flags false this filter has no actions, so the receiver is registered but
        // matches nothing.
        context.registerReceiver(this, filter)
    }
}
