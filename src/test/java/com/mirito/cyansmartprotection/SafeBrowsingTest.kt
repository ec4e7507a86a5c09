/*
 * Tests on Robolectric the web-blocking path and the protection-state checks. A visit arrives in
 * one of two ways: through ChromeHistoryProvider, whose change notification reaches the app's
 * history observer, or through an accessibility event from the FIREFOX package. Either way the app
 * starts SafeBrowsingService. startedSafeBrowsing picks that start from the started-service queue,
 * and the test runs the service by hand with Robolectric.buildService. Results are read back from
 * the shadow application's activity queue, the shadow activity manager, the provider and the
 * warnings the server records.
 */
package com.mirito.cyansmartprotection

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Application
import android.content.ComponentName
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import com.mirito.cyansmartprotection.ProtectionPartsTest.Companion.FIREFOX
import com.mirito.cyansmartprotection.ProtectionPartsTest.Companion.waitFor
import com.mirito.cyansmartprotection.accessibility.MyAccessibilityService
import com.mirito.cyansmartprotection.internet.SafeBrowsingService
import com.mirito.cyansmartprotection.redirect.RedirectRules
import com.mirito.cyansmartprotection.shared.ControlUnit
import com.mirito.cyansmartprotection.status.ProtectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SafeBrowsingTest : CyanStandInTest() {

    private val app get() = shadowOf(context as Application)

    @Test
    fun blockedPageInChromeIsReplacedAndTheBrowserStopped() {
        // Registering under this authority routes HISTORY to the provider and attaches its
        // context, which insert needs for notifyChange.
        val chrome = Robolectric.setupContentProvider(ChromeHistoryProvider::class.java, "com.android.chrome.browser")
        // A plain Activity serves as the blocking screen, so its class name can be checked in the
        // activity queue.
        ControlUnit.config.webBlockingActivityClass = Activity::class.java
        val activityManager = shadowOf(context.getSystemService(ActivityManager::class.java))
        // A running process listing BROWSER gives the app something to kill.
        activityManager.setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply { pkgList = arrayOf(BROWSER) }))
        activate()

        // Chrome writes the visit: the observer hands it to safe browsing
        val url = "http://adult.example/page"
        chrome.visit(url)
        // The service starts only after the observer has handled the visit off the test thread, so
        // the start is polled for.
        val intent = waitFor { startedSafeBrowsing() }
        assertEquals(url, intent.getStringExtra("URL"))
        assertEquals("com.android.chrome", intent.getStringExtra(SafeBrowsingService.BROWSER_APP_KEY))
        // meanwhile the Samsung browser's history changes, but refuses the query: the visit is still deleted from Chrome's
        val sbrowser = Uri.parse("content://com.sec.android.app.sbrowser.browser/history")
        // Denied throws SecurityException on every query, so the app's observer for this second
        // authority meets a refused read.
        Robolectric.setupContentProvider(ChromeHistoryProvider.Denied::class.java, sbrowser.authority)
        // Notifying without an insert only wakes the app's observer on that URI.
        context.contentResolver.notifyChange(sbrowser, null)
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric does not run a started service by itself, so the service is built from the
        // captured intent; startCommand(0, 1) passes no flags and start id 1.
        val service = Robolectric.buildService(SafeBrowsingService::class.java, intent).create().startCommand(0, 1)

        // the block page opened in Chrome, the visit gone from its history
        val opened = waitFor { app.nextStartedActivity }
        assertEquals(ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main"), opened.component)
        // The block page is the server's base URL plus /blocked, with the category as the query.
        assertEquals(server.baseUrl + "/blocked?category=adult", opened.dataString)
        // use closes the cursor; a count of 0 means the visit's row was deleted despite the
        // refused query on the other authority.
        assertEquals(0, chrome.query(ChromeHistoryProvider.HISTORY, null, "url = ?", arrayOf(url), null)!!.use { it.count })
        // then the blocking activity, and the browser killed
        assertEquals(Activity::class.java.name, waitFor { app.nextStartedActivity }.component!!.className)
        // backgroundPackage holds the package last handed to killBackgroundProcesses.
        assertEquals(BROWSER, waitFor { activityManager.backgroundPackage })
        // Clearing the processes leaves nothing to kill for the repeated visit below.
        activityManager.setProcesses(emptyList())

        // the same URL again within the window is ignored
        chrome.visit(url)
        // The repeated visit reaches the same service instance, as start id 2.
        service.withIntent(waitFor { startedSafeBrowsing() }).startCommand(0, 2)
        // An ignored URL leaves nothing to poll for, so a fixed wait comes before the check.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(app.nextStartedActivity)

        // local redirects send a search to its safe-search form
        val rules = RedirectRules.getRules()!!
        // match finds the rule for a search URL, and buildUrl rewrites it with safe=active.
        assertEquals("https://www.google.com/search?safe=active&q=x", rules.buildUrl(rules.match("https://www.google.com/search?q=x")))
        // The block page maps back to itself, so the redirects leave it unchanged.
        assertEquals(opened.dataString, rules.buildUrl(rules.match(opened.dataString!!)))
    }

    @Test
    fun protectionStateIsCheckedAndWarnedOncePerInterval() {
        // AsyncTasks then run inline on the calling thread, so each check finishes inside check.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // as on a device: usage access not given yet
        val usageAccess = { mode: Int -> shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, context.applicationInfo.uid, context.packageName, mode) }
        // usageAccess sets the usage-stats app-op for this app's uid; MODE_DEFAULT means access is
        // not yet given.
        usageAccess(AppOpsManager.MODE_DEFAULT)
        activate()
        // Only critical configuration warnings count; other recorded calls are filtered out.
        val warnings = { server.warnings.filter { it.kind == "sendCriticalConfigurationWarning" } }
        val notifications = shadowOf(context.getSystemService(android.app.NotificationManager::class.java))
        // The advances add up: 4 minutes after activation, then 6, then a day and 6 minutes, and
        // so on.
        fun check(after: Duration) {
            ShadowSystemClock.advanceBy(after)
            ProtectionState.checkConfiguration(context)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // nothing is checked in the first five minutes after the start
        check(Duration.ofMinutes(4))
        assertTrue(warnings().isEmpty())
        // the config server can't be reached: warned again a day later
        ControlUnit.config.cyanConfigServerBaseUrl = server.baseUrl + "/blocked"
        // At six minutes the check runs, but its warning cannot reach the config server, so none
        // is recorded.
        check(Duration.ofMinutes(2))
        ControlUnit.config.cyanConfigServerBaseUrl = server.baseUrl
        assertTrue(warnings().isEmpty())
        // A day later the check warns again, and this time the server records it.
        check(Duration.ofHours(24))
        val first = warnings().single().body
        // Each problem carries the time it was seen, which is positive while the problem persists.
        assertTrue(listOf("AccessibilityPermission", "UsageStatsPermission").all { first.getLong("timeMillisLast${it}Problem") > 0 })
        assertTrue(first.getLong("timeMillisSdCardPermissionProblem") > 0 && first.getLong("timeMillisLocationPermissionProblem") > 0)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION),
            ProtectionState.getMissingPermissions(context, null))
        // One notification shows the unconfigured state.
        assertEquals(1, notifications.allNotifications.size)

        // everything the grants need is given: configured, the status notification goes
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)
        val service = AccessibilityServiceInfo()
        // The entry's component names MyAccessibilityService, so the enabled list holds the app's
        // own service.
        ReflectionHelpers.callInstanceMethod<Any>(service, "setComponentName",
            ReflectionHelpers.ClassParameter.from(ComponentName::class.java, ComponentName(context, MyAccessibilityService::class.java)))
        shadowOf(context.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(service))
        usageAccess(AppOpsManager.MODE_ALLOWED)
        val location = shadowOf(context.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        check(Duration.ofSeconds(31))
        assertFalse(ProtectionState.isWebFilterMissing(context, null) || ProtectionState.isAppBlockingMissing(context, null))
        assertFalse(ProtectionState.hasMissingPermissions(context, null))
        assertTrue(ProtectionState.getLocationState(context).gpsEnabled)
        // Once configured, the status notification is gone and no new warning is sent.
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(1, warnings().size)

        // turned bad again: warned at once, not again within the day, again after it
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Turning bad again warns at once, without waiting a day.
        check(Duration.ofSeconds(31))
        val second = warnings()[1].body
        // -1 marks the storage problem as gone now that the permission is granted.
        assertTrue(second.getLong("timeMillisLocationPermissionProblem") > 0 && second.getLong("timeMillisSdCardPermissionProblem") == -1L)
        // Within the day there is no further warning; after 24 more hours there is a third.
        check(Duration.ofHours(1))
        assertEquals(2, warnings().size)
        check(Duration.ofHours(24))
        assertEquals(3, warnings().size)
    }

    @Test
    fun blockedPageInFirefoxIsReplaced() {
        activate()
        val page = AccessibilityNodeInfo.obtain().apply { text = "adult.example/page" }
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = FIREFOX }
        // The page text reaches the service as the event's source node.
        Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(page)
        Robolectric.setupService(MyAccessibilityService::class.java).onAccessibilityEvent(event)
        // There is no waitFor here, because the event handler has started the service by the time
        // it returns.
        val intent = startedSafeBrowsing()!!
        assertEquals("http://adult.example/page", intent.getStringExtra("URL"))
        Robolectric.buildService(SafeBrowsingService::class.java, intent).create().startCommand(0, 1)
        val opened = waitFor { app.nextStartedActivity }
        // The block page opens in the FIREFOX package's own activity.
        assertEquals(ComponentName(FIREFOX, "org.mozilla.firefox.App"), opened.component)
        assertEquals(server.baseUrl + "/blocked?category=adult", opened.dataString)
    }

    /**
     * Pops started services until one is SafeBrowsingService, dropping any before it; returns null
     * once the queue is empty, which lets waitFor poll.
     */
    private fun startedSafeBrowsing() =
        generateSequence { app.nextStartedService }.firstOrNull { it.component!!.className == SafeBrowsingService::class.java.name }

    companion object {
        const val BROWSER = "com.android.browser"
    }
}
