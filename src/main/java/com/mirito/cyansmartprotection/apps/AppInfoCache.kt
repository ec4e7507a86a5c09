/*
 * Keeps one process-wide cache of per-package app records, each with installed, browser, granted
 * and synced flags, together with the server's timetable, night rest and filter flag, and persists
 * them as JSON in shared preferences. initialize stores the application context, rebuilds the
 * cache from preferences and the PackageManager, applies pending blocked-app entries and starts a
 * periodic delta sync; most public members do nothing before that. synchronizeAppInfos sends
 * unsynced records, or all of them, to the server client, merges the answer into the cache, saves
 * it, and may run one nested resync when the package-list hash differs. Local overrides hold
 * per-package deadlines on the elapsedRealtime clock. Clock and time-zone changes are kept as
 * pending flags and reported until the server accepts them.
 */
package com.mirito.cyansmartprotection.apps

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import androidx.core.content.edit
import com.mirito.antivirus4android.api.Logger
import com.mirito.cyansmartprotection.InitService
import com.mirito.cyansmartprotection.PreferenceMaps
import com.mirito.cyansmartprotection.TaskScheduler
import com.mirito.cyansmartprotection.api.internal.SynchronizeAppInfosResult
import com.mirito.cyansmartprotection.api.shared.AppInfo
import com.mirito.cyansmartprotection.api.shared.GrantedState
import com.mirito.cyansmartprotection.filter.CyanServerClient
import com.mirito.cyansmartprotection.internet.SafeBrowsingService
import com.mirito.cyansmartprotection.security.AeSimpleSHA1
import com.mirito.cyansmartprotection.shared.ControlUnit
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * All state and behaviour sit in the companion object, so there is one shared cache per process
 * and the class is never used through instances.
 */
class AppInfoCache {

    companion object {

        // region Constants
        private const val PREFS_NAME = "app_infos"
        /**
         * Server-side times of the last complete and last delta sync, persisted with the profile
         * by saveAppInfos.
         */
        private const val KEY_APP_INFOS_LAST_COMPLETE_SYNC_TIME_SERVER = "app_infos_last_complete_sync_time_server"
        private const val KEY_APP_INFOS_LAST_DELTA_SYNC_TIME_SERVER = "app_infos_last_delta_sync_time_server"
        /**
         * Server modification time of the app list, sent back on each sync as the baseline for the
         * delta.
         */
        private const val KEY_APP_INFOS_MODIFICATION_TIME_SERVER = "app_infos_modification_time_server"
        /**
         * Holds the override deadlines, stored with the boot wall-clock offset added (see
         * shiftOverrides).
         */
        private const val KEY_LOCAL_APP_OVERRIDES = "local_app_overrides"
        /**
         * JSON profile holding the keys appinfos, timetable, nightrest and filterActive.
         */
        private const val KEY_PROFILE = "profile"
        /**
         * The pending clock and time-zone flags are persisted so a report still owed to the server
         * survives a process restart.
         */
        private const val KEY_SYSTEM_TIME_NOTIFICATION_PENDING = "system_time_notification_pending"
        private const val KEY_TIMEZONE_NOTIFICATION_PENDING = "system_timezone_pending"
        private const val KEY_APP_BLOCKING_OVERRIDE_SECONDS: String = "key_app_blocking_override_seconds"
        private const val KEY_APP_BLOCKING_BROWSER_OVERRIDE_SECONDS: String = "key_app_blocking_browser_override_seconds"
        private const val KEY_APP_BLOCKING_OVERRIDE_MODE: String = "key_app_blocking_override_mode"
        val PACKAGE_NAME_GOOGLE_CHROME = "com.android.chrome"
        /**
         * Serves both as the override length from the license options and as the stored deadline
         * meaning the override never expires.
         */
        private const val OVERRIDE_SECONDS_INFINITY = -1L
        /**
         * Allowed change, in ms, of the boot wall-clock offset before scheduleTimedSync reports a
         * clock change; moving the clock forward 2 minutes shifts the offset by 120000, which
         * exceeds it.
         */
        private const val MAX_TIME_DRIFT_MS = 60000L
        private const val MIN_CONNECTION_CHANGE_APP_SYNC_INTERVAL_MS = 60 * 60 * 1000L // 1 hour in ms
        /**
         * Period of the periodic delta sync: 6 × 60 = 360 minutes.
         */
        private const val DELTA_SYNC_INTERVAL_MINUTES = 6 * 60
        /**
         * Delay before updateTimeNotifications is retried after a failed report.
         */
        private const val RETRY_INTERVAL_TIME_SYNC_MINUTES = 5
        /**
         * Granted state for new packages unless grantedStateFor classes them as a browser other
         * than PACKAGE_NAME_GOOGLE_CHROME.
         */
        val defaultGrantedState: GrantedState = GrantedState.GRANTED
        // endregion

        // region State fields
        private var context: Context? = null
        /**
         * Null until loadAppInfos or a reset assigns a map; members that use appInfos!! throw
         * before then.
         */
        private var appInfos: MutableMap<String /*package*/, AppInfo>? = null
        /**
         * Once set, resolveBrowser never changes it.
         */
        var browserPackage: String? = null
        /**
         * Stores a boot wall-clock offset from computeTimeOffset, not a time of day; a later
         * offset that differs from it shows the clock was changed.
         */
        private var lastSyncTime: Long = 0
        /**
         * elapsedRealtime of the last connection-triggered sync; 0 means none yet, which disables
         * the throttle.
         */
        private var lastConnectionChangeSyncTime: Long = 0
        private var systemTimeNotificationPending = false
        private var timezoneNotificationPending = false
        private var appInfosModificationTime: Long = 0
        private var lastCompleteSyncTime: Long = 0
        private var lastDeltaSyncTime: Long = 0
        /**
         * Future of the single queued retry of the time notification; replaced on each failure.
         */
        private var reloadFuture: Future<*>? = null
        private var periodicSyncFuture: Future<*>? = null
        private var timetable: Timetable? = null
        private var nightRest: Nightrest? = null
        private var filterActive = true
        var recommendedBrowser: String = "RECOMMENDED_BROWSER"
            private set
        /**
         * Package name to deadline in elapsedRealtime ms, or OVERRIDE_SECONDS_INFINITY; expired
         * entries stay until removeOverride.
         */
        private var overrideExpiries: MutableMap<String, Long> = HashMap()
        /**
         * Delta sync with the hash check enabled, run at fixed rate once initialize schedules it.
         */
        private val periodicSyncTask = Runnable { synchronizeAppInfos(false, true, "periodic") }
        /**
         * Starts a new thread, so the scheduler thread that fires it, and initialize when it calls
         * run directly, do not wait on the server call.
         */
        private val reloadTask = Runnable {
            object : Thread() {
                override fun run() {
                    updateTimeNotifications()
                }
            }.start()
        }
        // endregion

        private fun loadAppInfos(context: Context) {
            // Builds a fresh map and assigns it to the shared field only at the end, so readers
            // see the old map until then; after an exception the partly filled map still replaces
            // it.
            val appInfos = HashMap<String, AppInfo>()

            try {
                val controlUnit = ControlUnit.getInstance(context, ControlUnit.config)
                val ownPackagename = controlUnit.ownPackagename

                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

                // Stored values win; the current in-memory values are only the defaults for
                // missing keys.
                appInfosModificationTime = prefs
                    .getLong(KEY_APP_INFOS_MODIFICATION_TIME_SERVER, appInfosModificationTime)
                lastCompleteSyncTime = prefs
                    .getLong(KEY_APP_INFOS_LAST_COMPLETE_SYNC_TIME_SERVER, lastCompleteSyncTime)
                lastDeltaSyncTime = prefs.getLong(KEY_APP_INFOS_LAST_DELTA_SYNC_TIME_SERVER, lastDeltaSyncTime)

                // Stored deadlines carry the boot offset; subtracting the current offset moves
                // them back onto elapsedRealtime. Saved at elapsedRealtime 50000 with offset
                // 1000000 gives 1050000; after a reboot with offset 1040000 it loads as 10000, the
                // same wall-clock instant.
                overrideExpiries = shiftOverrides(PreferenceMaps.loadMap(
                    prefs,
                    KEY_LOCAL_APP_OVERRIDES,
                    HashMap(),
                    object : TypeToken<Map<String, Long>>() {}.type
                ), -computeTimeOffset())

                val profileData = prefs.getString(KEY_PROFILE, null)
                if (profileData != null) {
                    val json = JSONObject(profileData)

                    // saveAppInfos writes null for a missing timetable or night rest, which
                    // removes the JSON key, so isNull is true and the current field is kept.
                    if (!json.isNull("appinfos")) {
                        val appInfosJson = json.getJSONArray("appinfos")
                        for (i in 0 until appInfosJson.length()) {
                            val appInfoJson = appInfosJson.getJSONObject(i)
                            val cachedAppInfo = AppInfo.fromJson(appInfoJson)
                            // Records read back keep the synced flag they were saved with.
                            appInfos[cachedAppInfo.appId] = cachedAppInfo
                        }
                    }

                    if (!json.isNull("timetable")) {
                        this@Companion.timetable = Timetable.fromJson(json.getJSONObject("timetable"))
                    }

                    if (!json.isNull("nightrest")) {
                        this@Companion.nightRest = Nightrest.fromJson(json.getJSONObject("nightrest"))
                    }

                    if (!json.isNull("filterActive")) {
                        this@Companion.filterActive = json.getBoolean("filterActive")
                    }
                }

                val packageManager = context.packageManager

                // apply installed data
                val installedApplications = packageManager.getInstalledApplications(0)

                for (installedApplication in installedApplications) {
                    val packageName = installedApplication.packageName
                    if (packageName != null) {
                        // A known package that was marked uninstalled is flipped back and marked
                        // unsynced so the next delta sync reports it.
                        if (appInfos.containsKey(packageName)) {
                            if (!appInfos[installedApplication.packageName]!!.installed) {
                                appInfos[installedApplication.packageName]!!.installed = true
                                appInfos[installedApplication.packageName]!!.synced = false
                            }
                        } else {
                            // New package: label from the PackageManager, browser check and
                            // granted state from intent resolution, installed true, then marked
                            // unsynced.
                            val appInfo = AppInfo(
                                installedApplication.packageName,
                                installedApplication.loadLabel(packageManager).toString(),
                                isWebBrowser(installedApplication.packageName),
                                null,
                                grantedStateFor(installedApplication.packageName),
                                true)
                            appInfo.synced = false
                            appInfos[appInfo.appId] = appInfo
                        }
                    }
                }

                // Second pass: cached records whose package is no longer installed are marked
                // uninstalled and unsynced, never removed. Costs records × installed packages
                // comparisons.
                for (app in appInfos.values) {
                    var installed = false
                    for (installedApplication in installedApplications) {
                        if (app.appId == installedApplication.packageName) {
                            installed = true
                            break
                        }
                    }

                    if (app.installed != installed) {
                        app.synced = false
                        app.installed = installed
                    }
                }
            } catch (ex: Exception) {
                Logger.error("Failed to build local app infos", ex)
            }

            AppInfoCache.appInfos = appInfos
        }

        private fun loadFlags(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            systemTimeNotificationPending = prefs.getBoolean(KEY_SYSTEM_TIME_NOTIFICATION_PENDING, false)
            timezoneNotificationPending = prefs.getBoolean(KEY_TIMEZONE_NOTIFICATION_PENDING, false)
        }

        /**
         * Returns at once if browserPackage is set; otherwise it probes for
         * PACKAGE_NAME_GOOGLE_CHROME, and the finally block sets that same package when the probe
         * fails, so browserPackage is never null afterwards.
         */
        private fun resolveBrowser(context: Context) {
            try {
                if (browserPackage != null) {
                    return
                }

                try {
                    val packageManager = context.packageManager

                    try {
                        // Looks up the text before the first "/" of the constant;
                        // getApplicationInfo throws if that package is not installed, which the
                        // catch absorbs.
                        packageManager.getApplicationInfo(PACKAGE_NAME_GOOGLE_CHROME.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray<String>()[0], 0)
                        browserPackage = PACKAGE_NAME_GOOGLE_CHROME
                    } catch (ignored: Exception) {
                    }
                } catch (ignored: Exception) {
                }
            } finally {
                if (browserPackage == null) {
                    browserPackage = PACKAGE_NAME_GOOGLE_CHROME
                }
            }
        }

        /**
         * loadAppInfos must run before the browser scan, because the scan only flags records
         * already in appInfos.
         */
        private fun refreshBrowsers(context: Context) {
            loadFlags(context)
            resolveBrowser(context)
            loadAppInfos(context)

            // Any activity that handles a VIEW of an http URI counts as a browser; records are
            // only ever flagged, never unflagged here.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
            for (resolveInfo in context.packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_ALL)) {
                val packageName = resolveInfo.activityInfo.packageName

                if (appInfos != null) {
                    if (appInfos!![packageName] != null && !appInfos!![packageName]!!.webbrowser) {
                        appInfos!![packageName]!!.webbrowser = true
                        appInfos!![packageName]!!.synced = false
                    }
                }
            }
        }

        /**
         * Uses the stored context; if it is null the exception is caught and the answer is false.
         */
        private fun isWebBrowser(packageName: String?): Boolean {
            try {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
                browserIntent.setPackage(packageName)

                return context!!.packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_ALL).size > 0
            } catch (ignored: Exception) {
            }

            return false
        }

        private fun grantedStateFor(packageName: String?): GrantedState {
            // A browser other than PACKAGE_NAME_GOOGLE_CHROME starts NOT_GRANTED; every other
            // package, the constant's own package included, gets defaultGrantedState.
            return if (isWebBrowser(packageName) && packageName != PACKAGE_NAME_GOOGLE_CHROME) GrantedState.NOT_GRANTED else defaultGrantedState
        }

        /**
         * Wall-clock time at boot: current wall-clock minus ms since boot. It stays steady while
         * the clock runs normally and jumps when the clock is set.
         */
        private fun computeTimeOffset(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

        /**
         * The override deadlines with offset added, infinity unchanged. They are kept as
         * elapsedRealtime and stored with the wall-clock time at boot added, so that a deadline
         * read back after a reboot counts from the new boot.
         */
        private fun shiftOverrides(overrides: Map<String, Long>, offset: Long): MutableMap<String, Long> =
            overrides.mapValuesTo(HashMap()) { if (it.value == OVERRIDE_SECONDS_INFINITY) it.value else it.value + offset }

        /**
         * Writes the sync times and the whole profile through one editor and commits
         * synchronously; does nothing while appInfos is null.
         */
        private fun saveAppInfos(context: Context?) {
            if (appInfos == null) {
                return
            }

            val appInfosJson = JSONArray()
            for (appInfo in appInfos!!.values) {
                appInfosJson.put(appInfo.toJson(false))
            }

            val editor = context!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            editor.apply {
                putLong(KEY_APP_INFOS_MODIFICATION_TIME_SERVER, appInfosModificationTime)
                putLong(KEY_APP_INFOS_LAST_COMPLETE_SYNC_TIME_SERVER, lastCompleteSyncTime)
                putLong(KEY_APP_INFOS_LAST_DELTA_SYNC_TIME_SERVER, lastDeltaSyncTime)
            }

            val profile = JSONObject()
            try {
                profile.put("appinfos", appInfosJson)
                // A null value removes the key, which loadAppInfos then treats as absent.
                profile.put("timetable", if (timetable != null) timetable!!.toJson() else null)
                profile.put("nightrest", if (nightRest != null) nightRest!!.toJson() else null)
                profile.put("filterActive", filterActive)
            } catch (ignored: Exception) {
            }

            editor.putString(KEY_PROFILE, profile.toString())
            editor.commit()
        }

        /**
         * commit = true writes synchronously, so the flags are on disk before the server call that
         * follows in callers.
         */
        private fun saveFlags(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit(commit = true) {
                putBoolean(KEY_SYSTEM_TIME_NOTIFICATION_PENDING, systemTimeNotificationPending)
                putBoolean(KEY_TIMEZONE_NOTIFICATION_PENDING, timezoneNotificationPending)
            }
        }

        private fun applyGrantedStates() {
            try {
                // Blocked-app entries are applied once and then cleared from BlockedApps, so
                // later calls find nothing to apply.
                val blockedApps = BlockedApps.loadBlockedApps(context!!)
                // Only packages present in the cache change; a differing state marks the record
                // unsynced. The reset and save happen only when entries existed, and any exception
                // ends the pass silently.
                if (blockedApps.size > 0) {
                    for (blockedApp in blockedApps.values) {
                        val appInfo = getAppInfo(blockedApp.applicationBaseInfo.packageName)
                        if (appInfo != null) {
                            val grantedState = if (blockedApp.blocked) GrantedState.NOT_GRANTED else GrantedState.GRANTED
                            if (appInfo.granted != grantedState) {
                                appInfo.granted = grantedState
                                appInfo.synced = false
                            }
                        }
                    }

                    BlockedApps.resetBlockedApps(context!!)
                    saveAppInfos(context)
                }
            } catch (ignored: Exception) {
            }
        }

        /**
         * On an OK response the pending flags are cleared and saved; on a null or failed response
         * any queued retry is cancelled and one new retry is scheduled, so at most one is queued.
         * A thrown exception is only printed and schedules no retry.
         */
        private fun updateTimeNotifications() {
            try {
                // report pending system time / time zone changes to the server
                val response = CyanServerClient.getInstance()!!.handleClockModification(System.currentTimeMillis(), systemTimeNotificationPending, timezoneNotificationPending)

                if (response != null && response.isOk) {
                    systemTimeNotificationPending = false
                    timezoneNotificationPending = false
                    saveFlags(context!!)
                } else {
                    if (reloadFuture != null) {
                        reloadFuture!!.cancel(false)
                        reloadFuture = null
                        TaskScheduler.instance.cancel(reloadTask)
                    }

                    reloadFuture = TaskScheduler.instance.schedule(reloadTask, RETRY_INTERVAL_TIME_SYNC_MINUTES.toLong(), TimeUnit.MINUTES)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Returns null before the cache is loaded as well as for unknown packages.
         */
        fun getAppInfo(packageName: String): AppInfo? = appInfos?.get(packageName)

        /**
         * Ignored before initialize and on disconnect; otherwise at most one sync per hour. Last
         * sync at 10000000 and now 13000000 gives 3000000 ≤ 3600000, so it returns.
         */
        fun onConnectionChange(connected: Boolean) {
            if (context == null) {
                return
            }

            if (!connected) {
                return
            }

            val now = SystemClock.elapsedRealtime()
            if (lastConnectionChangeSyncTime > 0 && (now - lastConnectionChangeSyncTime <= MIN_CONNECTION_CHANGE_APP_SYNC_INTERVAL_MS)) {
                // throttle syncs triggered by connection changes
                return
            }
            // Stamped before the thread starts, so a sync that fails still counts toward the
            // throttle.
            lastConnectionChangeSyncTime = now

            object : Thread() {
                override fun run() {
                    synchronizeAppInfos(false, true, "new_connection")
                    // Pending clock reports are retried on the same thread after the sync.
                    if (timezoneNotificationPending || systemTimeNotificationPending) {
                        updateTimeNotifications()
                    }
                }
            }.start()
        }

        /**
         * Acts only when the boot offset moved more than MAX_TIME_DRIFT_MS since lastSyncTime; a
         * clock set forward 5 minutes gives 300000 > 60000. Below that, the passed flags are
         * dropped.
         */
        fun scheduleTimedSync(systemTimeNotification: Boolean, systemTimeZoneNotification: Boolean) {
            if (context == null) {
                return
            }

            if (Math.abs(computeTimeOffset() - lastSyncTime) > MAX_TIME_DRIFT_MS) {
                object : Thread() {
                    override fun run() {
                        if (systemTimeNotification) {
                            systemTimeNotificationPending = true
                        }
                        if (systemTimeZoneNotification) {
                            timezoneNotificationPending = true
                        }
                        saveFlags(context!!)
                        updateTimeNotifications()
                        // Taken after the report whether or not it succeeded; failures are retried
                        // through reloadTask.
                        lastSyncTime = computeTimeOffset()
                    }
                }.start()
            }
        }

        /**
         * Synchronized on the companion, so syncs run one at a time; the nested resync below
         * re-enters the lock on the same thread.
         */
        @Synchronized
        fun synchronizeAppInfos(complete: Boolean, nightRestRequired: Boolean, issuer: String?) {
            Logger.info("[synchronizeAppInfos] starting")
            if (context == null) {
                return
            }

            val licenseOptions = InitService.loadLicenseOptions(context!!)
            // Nothing is sent unless the license options enable server sync of app blocking.
            if (!licenseOptions.cmsFeatureParameters.appBlockingServerSyncEnabled) {
                return
            }

            val appInfosToSend = ArrayList<AppInfo>()
            // Requires the cache to be loaded; throws otherwise.
            val cachedAppInfos = this.appInfos!!
            if (complete) {
                appInfosToSend.addAll(cachedAppInfos.values)
            } else {
                for (app in cachedAppInfos.values) {
                    if (!app.synced) {
                        appInfosToSend.add(app)
                    }
                }
            }

            try {
                val response: SynchronizeAppInfosResult? = CyanServerClient.getInstance()!!.synchronizeAppInfos(System.currentTimeMillis(), appInfosToSend, complete, appInfosModificationTime, issuer)
                if (response != null && response.isOk) {
                    timetable = response.timetable
                    nightRest = response.nightrest

                    // Every cached record is marked synced before the merge, so only records whose
                    // installed flag is corrected below stay unsynced.
                    for (app in cachedAppInfos.values) {
                        app.synced = true
                    }

                    var update = false
                    // overwrite cached information with received one
                    for (app in response.addedOrChangedAppInfos!!) {
                        // Records for PACKAGE_NAME_GOOGLE_CHROME are never replaced or removed by
                        // the server.
                        if (app.appId != PACKAGE_NAME_GOOGLE_CHROME) {
                            val cachedApp = this.appInfos!![app.appId]
                            // Installed state comes from the device: the server record takes the
                            // local flag. Server says installed but the package is not cached
                            // gives installed false, unsynced, and update true to push it back.
                            val installed = (cachedApp != null) && cachedApp.installed
                            if (app.installed != installed) {
                                app.installed = installed
                                app.synced = false
                                update = true
                            }

                            // The server record replaces the cached one, so local name and granted
                            // state are overwritten.
                            this.appInfos!![app.appId] = app
                        }
                    }
                    for (app in response.removedAppInfos!!) {
                        if (app.appId != PACKAGE_NAME_GOOGLE_CHROME) {
                            this.appInfos!!.remove(app.appId)
                        }
                    }

                    filterActive = response.isFilterActive
                    appInfosModificationTime = response.appInfosModificationTime
                    // serverTimeProcessingStart is stored as the complete or the delta sync time
                    // depending on the mode.
                    if (complete) {
                        lastCompleteSyncTime = response.serverTimeProcessingStart
                    } else {
                        lastDeltaSyncTime = response.serverTimeProcessingStart
                    }
                    saveAppInfos(context)

                    // Hash input is the sorted package names joined without a separator, e.g. ids
                    // b and a give "ab", hashed with AeSimpleSHA1 and compared with the server's
                    // hash.
                    if (nightRestRequired) {
                        val allApps = ArrayList<String>()
                        for (app in this.appInfos!!.values) {
                            allApps.add(app.appId)
                        }
                        Collections.sort(allApps)
                        val totalPackages = StringBuilder(allApps.size * 30)
                        for (packageName in allApps) {
                            totalPackages.append(packageName)
                        }

                        val calculatedHash = AeSimpleSHA1.SHA1(totalPackages.toString())
                        val refreshRequired = calculatedHash != response.appInfosHash

                        // A hash mismatch forces a complete resync; otherwise a delta sends the
                        // corrected records. nightRestRequired is false there, so the nested call
                        // never recurses again.
                        if (refreshRequired || update) {
                            // A null issuer yields just " resync".
                            synchronizeAppInfos(refreshRequired, false, (if (issuer != null) issuer else "") + " resync")
                        }
                    }
                }
            } catch (ex: Exception) {
                Logger.error("failed to synchronize app infos", ex)
            }
        }

        /**
         * Returns copies, so setting granted on them never touches the cache;
         * SafeBrowsingService.APP_ID_CHROME is left out, and an active override shows as GRANTED.
         * Empty before the cache loads.
         */
        fun getBrowserInfos(): List<AppInfo> {
            val result = ArrayList<AppInfo>()

            if (appInfos != null) {
                for (app in appInfos!!.values) {
                    if (app.webbrowser) {
                        if (app.appId != SafeBrowsingService.APP_ID_CHROME) {
                            val copy = app.copy()
                            if (isOverridden(app.appId)) {
                                copy.granted = GrantedState.GRANTED
                            }

                            result.add(copy)
                        }
                    }
                }
            }

            return result
        }

        /**
         * Both lists need the cache loaded; appInfos!! throws before that.
         */
        fun getWebBrowserIds(): List<String> = appInfos!!.values
            .filter { a -> a.webbrowser }
            .map { a -> a.appId }

        /**
         * Every state other than GRANTED is listed.
         */
        fun getNotGrantedAppIds(): List<String> = appInfos!!.values
            .filter { a -> a.granted != GrantedState.GRANTED }
            .map { a -> a.appId }

        fun isOverridden(packageName: String): Boolean {
            // Deadline 100000 with elapsedRealtime 90000 gives true; at 100000 or later, false.
            val expiry = overrideExpiries[packageName] ?: return false
            // an override is active when it never expires or has not expired yet
            return expiry == OVERRIDE_SECONDS_INFINITY || expiry > SystemClock.elapsedRealtime()
        }

        fun getNightRest(): Nightrest? = nightRest

        fun getOverriddenAppIds(): List<String> = overrideExpiries.keys.filter { isOverridden(it) }

        /**
         * True from initialize until clearAll.
         */
        fun isInitialized(): Boolean {
            return (context != null)
        }

        fun isFilterActive(): Boolean {
            return filterActive
        }

        fun getTimetable(): Timetable? {
            return timetable
        }

        /**
         * Clears the sync times so the next sync has no baseline. When initialized, the empty
         * cache is saved first, because loadAppInfos reads the profile back; without that the old
         * records would return. The rebuild leaves every installed package unsynced.
         */
        fun resetAppInfos(context: Context) {
            appInfosModificationTime = 0
            lastCompleteSyncTime = 0
            lastDeltaSyncTime = 0
            appInfos = HashMap()

            if (this.context == null) {
                return
            }

            saveAppInfos(context)
            refreshBrowsers(context)
        }

        /**
         * Acts only while context is null, i.e. once until clearAll. refreshBrowsers loads the
         * cache and flags before applyGrantedStates, which needs both.
         */
        fun initialize(context: Context) {
            if (this.context == null) {
                lastSyncTime = computeTimeOffset()

                this.context = context.applicationContext

                refreshBrowsers(context)
                applyGrantedStates()

                // Cancels any earlier periodic sync so only one schedule runs.
                if (periodicSyncFuture != null) {
                    periodicSyncFuture!!.cancel(false)
                    periodicSyncFuture = null
                    TaskScheduler.instance.cancel(periodicSyncTask)
                }

                // Initial delay 0: a delta sync fires right away, then every 360 minutes.
                periodicSyncFuture = TaskScheduler.instance.scheduleAtFixedRate(periodicSyncTask, 0, DELTA_SYNC_INTERVAL_MINUTES.toLong(), TimeUnit.MINUTES)

                // Pending flags loaded from preferences are reported at start.
                if (systemTimeNotificationPending || timezoneNotificationPending) {
                    reloadTask.run()
                }
            }
        }

        /**
         * The package name is used for the PackageManager lookup and as the cache key.
         */
        fun onAppUpdated(packageName: String) {
            if (context == null) {
                return
            }

            try {
                // Throws when the package is not installed; the catch then leaves the cache
                // unchanged.
                val applicationInfo = context!!.packageManager.getApplicationInfo(packageName, 0)
                var appName = applicationInfo.loadLabel(context!!.packageManager)?.toString()
                if (appName == null) {
                    appName = ""
                }

                var cachedAppInfo = appInfos!![packageName]
                if (cachedAppInfo == null) {
                    cachedAppInfo = AppInfo(applicationInfo.packageName, appName, isWebBrowser(applicationInfo.packageName), null, grantedStateFor(applicationInfo.packageName), true)
                    appInfos!![packageName] = cachedAppInfo
                }

                // A changed label marks the record unsynced.
                if (appName != cachedAppInfo.appName) {
                    cachedAppInfo.synced = false
                    cachedAppInfo.appName = appName
                }

                if (!cachedAppInfo.installed) {
                    cachedAppInfo.installed = true
                    cachedAppInfo.synced = false
                }

                saveAppInfos(context)

                // The sync runs on the caller's thread and blocks it for the server call.
                synchronizeAppInfos(false, true, "app_update")
            } catch (ignored: Exception) {
            }
        }

        fun onAppUninstalled() {
            if (context == null) {
                return
            }

            // Rebuilds the whole cache from preferences and the PackageManager; the removed
            // package stays cached with installed false and unsynced.
            loadAppInfos(context!!)
            saveAppInfos(context)
            synchronizeAppInfos(false, true, "uninstalled_app")
        }

        /**
         * Returns whether an entry existed. The remaining deadlines are saved with the boot offset
         * added; before initialize only memory changes.
         */
        fun removeOverride(appId: String): Boolean {
            val removed = overrideExpiries.remove(appId) != null
            context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?.edit(commit = true) { PreferenceMaps.saveMap(this, KEY_LOCAL_APP_OVERRIDES, shiftOverrides(overrideExpiries, computeTimeOffset())) }
            return removed
        }

        /**
         * Needs the cache and context; throws before initialize.
         */
        fun setAppOverride(appId: String): Boolean {
            val appInfo = appInfos!![appId]

            Logger.info("setAppOverride for '$appId'")
            if (appInfo != null) {
                val licenseOptions = InitService.loadLicenseOptions(context!!)

                // The license mode decides separately whether browsers and other apps may be
                // overridden.
                if (appInfo.webbrowser && !licenseOptions.cmsFeatureParameters.appBlockingOverrideModeEnum.allowBrowser ||
                    !appInfo.webbrowser && !licenseOptions.cmsFeatureParameters.appBlockingOverrideModeEnum.allowOtherApp) {
                    Logger.info("user is not allowed to override")
                    return false
                }

                // Only apps not GRANTED get an override; a GRANTED or unknown app returns false.
                if (appInfo.granted != GrantedState.GRANTED) {
                    val overrideSeconds = if (appInfo.webbrowser)
                        licenseOptions.cmsFeatureParameters.appBlockingBrowserOverrideSeconds
                    else
                        licenseOptions.cmsFeatureParameters.appBlockingOverrideSeconds
                    // 600 seconds at elapsedRealtime 1000000 gives deadline 1600000; an existing
                    // deadline is replaced.
                    overrideExpiries[appInfo.appId] = if (overrideSeconds == OVERRIDE_SECONDS_INFINITY)
                        OVERRIDE_SECONDS_INFINITY
                    else
                        (SystemClock.elapsedRealtime() + overrideSeconds * 1000)

                    context!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit(commit = true) { PreferenceMaps.saveMap(this, KEY_LOCAL_APP_OVERRIDES, shiftOverrides(overrideExpiries, computeTimeOffset())) }

                    Logger.info("app '$appId' has been overridden")
                    return true
                }
            }

            return false
        }

        /**
         * Resets memory only: preferences, overrideExpiries, filterActive and browserPackage stay.
         * Nulling context lets the next initialize run fully again.
         */
        fun clearAll() {
            appInfosModificationTime = 0
            lastCompleteSyncTime = 0
            lastDeltaSyncTime = 0
            appInfos = HashMap()
            lastSyncTime = 0
            nightRest = null
            timetable = null
            systemTimeNotificationPending = false
            timezoneNotificationPending = false

            if (periodicSyncFuture != null) {
                periodicSyncFuture!!.cancel(false)
                periodicSyncFuture = null
                TaskScheduler.instance.cancel(periodicSyncTask)
            }

            context = null
        }
    }
}
