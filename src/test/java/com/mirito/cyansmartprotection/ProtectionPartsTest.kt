/*
 * Tests on Robolectric what activation sets up and tears down, and how the app keeps its app list
 * in step with the server. Each test activates through CyanStandInTest, then drives the device
 * side with shadow package-manager installs and broadcasts sent through send. It reads the server
 * side through serverApp, which looks up the JSON the server holds for the registered app's token.
 * Work done on the app's own threads is awaited with waitFor, which idles the main looper between
 * polls. Absence, which can't be polled for, is checked after a fixed sleep.
 */
package com.mirito.cyansmartprotection

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import com.mirito.antivirus4android.api.AntiVirusService
import com.mirito.cyansmartprotection.api.shared.GrantedState
import com.mirito.cyansmartprotection.apps.AppInfoCache
import com.mirito.cyansmartprotection.internet.SafeBrowsingService
import com.mirito.cyansmartprotection.shared.ControlUnit
import com.mirito.cyansmartprotection.shared.ProtectionEventReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedSystemClock
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProtectionPartsTest : CyanStandInTest() {

    /**
     * The shadow's nextStarted and nextStopped reads each pop one entry, so a read consumes what
     * it returns.
     */
    private val app get() = shadowOf(context as Application)
    /**
     * single() throws unless exactly one app is registered, so this is read only after activate.
     */
    private val token get() = server.registeredApps.single().appUserToken

    @Test
    fun activationStartsThePartsAndDeactivationStopsThem() {
        val history = Uri.parse("content://com.android.chrome.browser/history")
        // Recounts on each call, so the asserts below see the live number of observers on the
        // history URI.
        val observers = { shadowOf(context.contentResolver).getContentObservers(history).size }
        activate()
        assertTrue(AppInfoCache.isInitialized())
        assertEquals(1, observers())
        // the licence is asked of the server (which refuses it), then the service started
        assertEquals(AntiVirusService::class.java.name, waitFor { app.nextStartedService }.component!!.className)

        // a new process of an activated device starts them again, the old one's parts end with it
        val restarted = object : ContextWrapper(context) {
            override fun getApplicationContext(): Context = this
        }
        // restarted answers getApplicationContext with itself, so getInstance receives a context
        // other than the first one's application; the observer count must still be one and the
        // antivirus service starts again.
        val unit = ControlUnit.getInstance(restarted, null)
        assertTrue(AppInfoCache.isInitialized())
        assertEquals(1, observers())
        assertEquals(AntiVirusService::class.java.name, waitFor { app.nextStartedService }.component!!.className)

        // Each read removes one stopped service, so draining them leaves only the ones
        // deactivateApp stops for the check below.
        while (app.nextStoppedService != null) continue
        unit.deactivateApp()
        assertFalse(AppInfoCache.isInitialized())
        assertEquals(0, observers())
        assertFalse(app.registeredReceivers.any { it.broadcastReceiver is ProtectionEventReceiver })
        // listOf reads the queue in order, so this also checks that safe browsing stops before the
        // antivirus service.
        assertEquals(listOf(SafeBrowsingService::class.java.name, AntiVirusService::class.java.name),
            listOf(app.nextStoppedService, app.nextStoppedService).map { it.component!!.className })
    }

    @Test
    fun appInfosAreBuiltAndSynchronized() {
        // commit writes synchronously, so this blocked entry for GAME is stored before activate
        // runs.
        context.getSharedPreferences("blocked_apps_prefs", 0).edit()
            .putString("blocked_apps", """[{"applicationBaseInfo":{"packageName":"com.example.game"},"blocked":true}]""").commit()
        // install gives only browsers an activity with an http VIEW filter, which sets FIREFOX and
        // CHROME apart from GAME.
        install(FIREFOX, true)
        install(CHROME, true)
        install(GAME, false)
        activate()
        // timetable and night rest come from the server
        assertTrue(waitFor { AppInfoCache.getTimetable() }.enabled && AppInfoCache.getNightRest()!!.enabled)
        assertEquals("NOT_GRANTED", serverApp(GAME)!!.getString("granted"))
        // After activation the seeded list is empty, while the server holds GAME as NOT_GRANTED.
        assertEquals("[]", context.getSharedPreferences("blocked_apps_prefs", 0).getString("blocked_apps", null))
        assertTrue(serverApp(FIREFOX)!!.getBoolean("webbrowser") && serverApp(FIREFOX)!!.getString("granted") == "NOT_GRANTED")
        assertEquals("GRANTED", serverApp(CHROME)!!.getString("granted"))
        assertTrue(AppInfoCache.getWebBrowserIds().containsAll(listOf(FIREFOX, CHROME)))
        // CHROME counts as a web browser above yet is left out of getBrowserInfos, which lists
        // only FIREFOX.
        assertEquals(listOf(FIREFOX), AppInfoCache.getBrowserInfos().map { it.appId })
        assertEquals(setOf(FIREFOX, GAME), AppInfoCache.getNotGrantedAppIds().toSet())

        install("com.example.chat", false)
        // The package: data URI names the added package, as the system's broadcast does.
        send(Intent.ACTION_PACKAGE_ADDED, "com.example.chat")
        assertTrue(waitFor { serverApp("com.example.chat") }.getBoolean("installed"))
        shadowOf(context.packageManager).removePackage(GAME)
        send(Intent.ACTION_PACKAGE_REMOVED, GAME)
        // takeIf gives null until the server's installed flag turns false, so waitFor keeps
        // polling until the removal is reported.
        waitFor { serverApp(GAME)!!.takeIf { !it.getBoolean("installed") } }

        // Rebuilding from the device drops GAME locally, while the chat app added by broadcast is
        // found installed.
        AppInfoCache.resetAppInfos(context)
        assertNull(AppInfoCache.getAppInfo(GAME))
        assertTrue(AppInfoCache.getAppInfo("com.example.chat")!!.installed)
    }

    @Test
    fun connectionAndClockChangesAreReported() {
        activate()
        // A timetable appears once the first sync with the server has finished.
        waitFor { AppInfoCache.getTimetable() }
        // Two hours on puts the next connection outside the one-hour throttle.
        ShadowSystemClock.advanceBy(Duration.ofHours(2))
        // a new connection fetches what the parent changed, the installed flag stays the device's
        server.putAppInfo(token, appJson("com.example.new", true))
        send(ConnectivityManager.CONNECTIVITY_ACTION)
        // The server sent installed true, but the local entry is false because the package is not
        // on the device, and that false is then sent back.
        assertFalse(waitFor { AppInfoCache.getAppInfo("com.example.new") }.installed)
        waitFor { serverApp("com.example.new")!!.takeIf { !it.getBoolean("installed") } }
        // throttled: another connection within the hour syncs nothing
        server.putAppInfo(token, appJson("com.example.later", true))
        send(ConnectivityManager.CONNECTIVITY_ACTION)
        // A skipped sync leaves nothing to poll for, so a fixed sleep gives any background work
        // time to run before the check.
        Thread.sleep(500)
        assertNull(AppInfoCache.getAppInfo("com.example.later"))

        // the clock moved by two hours against the time since boot: reported, kept pending while it fails
        ControlUnit.config.cyanConfigServerBaseUrl = server.baseUrl + "/blocked"
        send(Intent.ACTION_TIME_CHANGED)
        val flags = context.getSharedPreferences("app_infos", 0)
        // takeIf maps false to null, so this waits until the flag is set; a plain Boolean false
        // would end waitFor at once.
        waitFor { flags.getBoolean("system_time_notification_pending", false).takeIf { it } }
        // Lets the failing attempt finish before the base URL is restored, so that attempt cannot
        // reach the server.
        Thread.sleep(500)
        ControlUnit.config.cyanConfigServerBaseUrl = server.baseUrl
        assertTrue(server.clockReports.isEmpty())
        // Past the throttle again, so the connection below retries the pending report.
        ShadowSystemClock.advanceBy(Duration.ofHours(2))
        send(ConnectivityManager.CONNECTIVITY_ACTION)
        assertTrue(waitFor { server.clockReports.singleOrNull() }.systemTimeChanged)
        // The default of true means a missing key does not count as cleared.
        waitFor { (!flags.getBoolean("system_time_notification_pending", true)).takeIf { it } }
    }

    @Test
    fun appInfoRules() {
        install(FIREFOX, true)
        install(CHROME, true)
        install(GAME, false)
        activate()
        waitFor { AppInfoCache.getTimetable() }
        // Reads 0 until a complete sync has stored its time.
        val lastCompleteSync = { context.getSharedPreferences("app_infos", 0).getLong("app_infos_last_complete_sync_time_server", 0) }

        // server entries for Chrome are ignored; an app only the server knows is kept as not installed
        server.putAppInfo(token, appJson(CHROME, true).put("granted", "NOT_GRANTED"))
        server.putAppInfo(token, appJson("com.example.ghost", true))
        AppInfoCache.synchronizeAppInfos(false, true, "test")
        assertEquals(GrantedState.GRANTED, AppInfoCache.getAppInfo(CHROME)!!.granted)
        assertFalse(AppInfoCache.getAppInfo("com.example.ghost")!!.installed)
        assertFalse(serverApp("com.example.ghost")!!.getBoolean("installed"))
        // Still 0, because the sync above was not a complete resync.
        assertEquals(0L, lastCompleteSync())

        // Chrome removed on the server: the app sets differ, one complete resync sends it back
        server.removeAppInfo(token, CHROME)
        // With CHROME missing on the server the app sets differ, so this sync is complete, sends
        // CHROME back and stores its time.
        AppInfoCache.synchronizeAppInfos(false, true, "test")
        assertTrue(AppInfoCache.getAppInfo(CHROME) != null && serverApp(CHROME) != null)
        val completeSync = lastCompleteSync()
        assertTrue(completeSync > 0)
        // The sets match again, so this sync leaves the stored time unchanged.
        AppInfoCache.synchronizeAppInfos(false, true, "test")
        assertEquals(completeSync, lastCompleteSync())

        // overrides as the child's subscription allows: browsers only, for 60 seconds
        AppInfoCache.getAppInfo(GAME)!!.granted = GrantedState.NOT_GRANTED
        // Refused for a non-browser, even one that is not granted, and refused for CHROME.
        assertFalse(AppInfoCache.setAppOverride(GAME))
        assertFalse(AppInfoCache.setAppOverride(CHROME))
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        assertTrue(AppInfoCache.setAppOverride(FIREFOX))
        assertTrue(AppInfoCache.isOverridden(FIREFOX) && !AppInfoCache.isOverridden(GAME))
        // getBrowserInfos reports GRANTED while the override lasts, yet getAppInfo keeps the
        // stored NOT_GRANTED, so the override sits beside the granted state rather than replacing
        // it.
        assertEquals(GrantedState.GRANTED, AppInfoCache.getBrowserInfos().single().granted)
        assertEquals(GrantedState.NOT_GRANTED, AppInfoCache.getAppInfo(FIREFOX)!!.granted)
        // a reboot starts the time since boot again: the stored override, read back, ends at its time
        ShadowPausedSystemClock.reset()
        AppInfoCache.resetAppInfos(context)
        assertTrue(AppInfoCache.isOverridden(FIREFOX))
        // 61 seconds is one past the 60-second override, so it has ended.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        assertFalse(AppInfoCache.isOverridden(FIREFOX))
        // The ended override is still stored, so the first removal returns true and the second
        // finds nothing.
        assertTrue(AppInfoCache.removeOverride(FIREFOX))
        assertFalse(AppInfoCache.removeOverride(FIREFOX))
        // a removed override stays removed when read back
        assertTrue(AppInfoCache.setAppOverride(FIREFOX))
        assertTrue(AppInfoCache.removeOverride(FIREFOX))
        AppInfoCache.resetAppInfos(context)
        assertFalse(AppInfoCache.isOverridden(FIREFOX))
    }

    private fun install(packageName: String, browser: Boolean) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
        if (browser) {
            val activity = ComponentName(packageName, "$packageName.Main")
            pm.addActivityIfNotPresent(activity)
            pm.addIntentFilterForActivity(activity, IntentFilter("android.intent.action.VIEW").apply { addDataScheme("http") })
        }
    }

    /** The device's broadcast, as the system sends it, delivered to the receivers. */
    private fun send(action: String, packageName: String? = null) {
        // Package broadcasts carry a package: URI; the other broadcasts have null data.
        context.sendBroadcast(Intent(action, packageName?.let { Uri.parse("package:$it") }))
        // Idling the main looper delivers the broadcast to receivers before send returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null when the server has no entry for appId; otherwise the first match.
     */
    private fun serverApp(appId: String): JSONObject? = server.appInfos(token).find { it.getString("appId") == appId }

    /**
     * put returns the same JSONObject, so the chain builds one object and callers can put over its
     * fields.
     */
    private fun appJson(appId: String, installed: Boolean) = JSONObject().put("appId", appId).put("appName", appId)
        .put("webbrowser", false).put("granted", "GRANTED").put("installed", installed)

    companion object {
        const val FIREFOX = "org.mozilla.firefox"
        const val CHROME = "com.android.chrome"
        const val GAME = "com.example.game"

        /** Runs the main looper until what() gives a value, as the app's threads finish their work. */
        fun <T> waitFor(what: () -> T?): T {
            // A 15-second deadline, in nanoseconds.
            val end = System.nanoTime() + 15_000_000_000
            while (true) {
                // Main-thread work posted by the app's threads runs only when the looper is idled
                // here.
                shadowOf(Looper.getMainLooper()).idle()
                // Returns the first non-null result; a lambda that yields false is non-null and
                // ends the wait at once, which is why callers use takeIf.
                what()?.let { return it }
                // Fails the test once the deadline passes instead of polling forever.
                assertTrue("timed out", System.nanoTime() < end)
                Thread.sleep(20)
            }
        }
    }
}
