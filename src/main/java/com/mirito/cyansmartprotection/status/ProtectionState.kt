/*
 * Decides whether the protection features this device is entitled to are actually working, and
 * reports problems to the server. All state lives in the companion object and is shared by every
 * call. checkConfiguration runs at most once per check interval and asks isWebFilterMissing,
 * isAppBlockingMissing, getMissingPermissions and getLocationState. It stamps the time each
 * problem was seen, passes the overall result to NotificationManager and may start
 * SendWarningTask. A successful send records the warning time and clears the stamps, and
 * resetState restarts the cycle with a five-minute pause before the first check.
 */
package com.mirito.cyansmartprotection.status

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Build
import android.os.SystemClock
import android.text.format.DateUtils
import android.view.accessibility.AccessibilityManager

import androidx.core.content.ContextCompat

import com.mirito.cyansmartprotection.InitService
import com.mirito.cyansmartprotection.NotificationManager
import com.mirito.cyansmartprotection.accessibility.MyAccessibilityService
import com.mirito.cyansmartprotection.api.internal.SendCriticalConfigurationWarningResult
import com.mirito.cyansmartprotection.api.result.SubscriptionOptions
import com.mirito.cyansmartprotection.config.ModulePreferences
import com.mirito.cyansmartprotection.filter.CyanServerClient
import com.mirito.cyansmartprotection.shared.ControlUnit

class ProtectionState {
    companion object {
        // elapsedRealtime before which no new check is done
        private var nextCheckTime: Long = 0
        // wall-clock times at which each problem was seen, -1 once reported
        private var webFilterMissingSince: Long = 0
        private var appBlockingMissingSince: Long = 0
        private var storageMissingSince: Long = 0
        private var locationMissingSince: Long = 0
        private var isConfigured = true
        // elapsedRealtime of the last detected problem and of the last sent warning
        private var lastProblemTime: Long = 0
        private var lastWarningTime: Long = 0
        /**
         * Milliseconds between checks, so 30 seconds.
         */
        private var checkInterval: Long = 30000
        /**
         * Minimum gap between warnings while the device stays unconfigured.
         */
        private var warningInterval: Long = DateUtils.DAY_IN_MILLIS

        /**
         * Non-null options decide which permissions matter, and with null options the stored
         * grants decide. For example, options with antivirus true and locationTracking false check
         * only WRITE_EXTERNAL_STORAGE, even if location tracking was granted.
         */
        fun getMissingPermissions(context: Context, subscriptionOptions: SubscriptionOptions?): List<String> {
            val permissions = mutableListOf<String>()
            val missingPermissions = mutableListOf<String>()

            if (subscriptionOptions?.antivirus == true
                || (subscriptionOptions == null && InitService.getGrants(context).antiVirusGranted)){
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (subscriptionOptions?.locationTracking == true
                || (subscriptionOptions == null && InitService.getGrants(context).locationTrackingGranted)){
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }

            for (permission in permissions) {
                val res = ContextCompat.checkSelfPermission(context, permission)
                if (res != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission)
                }
            }
            return missingPermissions
        }

        fun resetState() {
            // The first check after a reset waits 300000 ms, which is five minutes; -1 in the
            // stamps means not seen since the last report.
            nextCheckTime = SystemClock.elapsedRealtime() + 300000
            webFilterMissingSince = -1
            appBlockingMissingSince = -1
            storageMissingSince = -1
            locationMissingSince = -1
            isConfigured = true
            lastProblemTime = -1
            lastWarningTime = -1
        }

        fun checkConfiguration(context: Context) {
            // Throttling uses elapsedRealtime, which keeps counting in deep sleep and ignores
            // clock changes, while the stamps sent to the server use wall-clock time.
            val now = SystemClock.elapsedRealtime()
            if (now < nextCheckTime) {
                return
            }
            val currentTime = System.currentTimeMillis()
            // The next slot is set before the checks run, so a call within 30 seconds returns at
            // once.
            nextCheckTime = checkInterval + now
            var configured = true
            if (isWebFilterMissing(context, null)) {
                // The stamp is overwritten on every check that sees the problem, so it holds the
                // latest sighting rather than the first.
                webFilterMissingSince = currentTime
                lastProblemTime = now
                configured = false
            }
            if (isAppBlockingMissing(context, null)) {
                appBlockingMissingSince = currentTime
                lastProblemTime = now
                configured = false
            }
            val missingPermissions = getMissingPermissions(context, null)
            if (missingPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                storageMissingSince = currentTime
                lastProblemTime = now
                configured = false
            }
            // Location only counts when tracking is granted, and then it needs the fine-location
            // permission plus both the GPS and network providers enabled.
            if (InitService.getGrants(context).locationTrackingGranted) {
                val locationOk = if (!missingPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    val state = getLocationState(context)
                    state.gpsEnabled && state.networkEnabled
                } else {
                    false
                }
                if (!locationOk) {
                    locationMissingSince = currentTime
                    lastProblemTime = now
                    configured = false
                }
            }
            // a configuration that has just become incomplete is reported without waiting for the interval
            val becameUnconfigured = isConfigured && !configured
            isConfigured = configured
            NotificationManager.setConfigurationStatus(configured)
            // A warning needs a problem newer than the last warning, plus either a fresh break or
            // a day since that warning. Example: a warning at T succeeds and the problem persists,
            // so every check raises lastProblemTime past T but waits until now minus T reaches one
            // day. If the device is fixed and breaks again sooner, it is sent at once. After
            // resetState, lastWarningTime is -1, so the first problem is sent immediately.
            if (lastProblemTime > lastWarningTime
                && (becameUnconfigured || now - lastWarningTime >= warningInterval)) {
                SendWarningTask(now).execute()
            }
        }

        /**
         * trackingEnabled simply mirrors the grant. A provider whose query throws stays reported
         * as disabled.
         */
        fun getLocationState(context: Context): LocationState {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val state = LocationState()
            val trackingGranted = InitService.getGrants(context).locationTrackingGranted
            state.trackingGranted = trackingGranted
            state.trackingEnabled = trackingGranted
            try {
                state.gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (e: Exception) {
            }
            try {
                state.networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (e: Exception) {
            }
            return state
        }

        /**
         * Returns true only when web filtering is expected on this device but the app's
         * accessibility service is not the way it needs to be. It returns false below Lollipop,
         * when options or grants leave filtering out, or when module preferences turn it off.
         */
        fun isWebFilterMissing(context: Context, subscriptionOptions: SubscriptionOptions?): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false
            }
            if (subscriptionOptions?.webFiltering == false
                || (subscriptionOptions == null && !InitService.getGrants(context).webFilterGranted)) {
                return false
            }
            val preferences: ModulePreferences? =
                ControlUnit.getInstance(context, ControlUnit.config).loadModulePreferences()
            if (preferences != null && !preferences.isWebFilterEnabled) {
                return false
            }
            val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            val services = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            val packageName = context.packageName
            val serviceName: String? = MyAccessibilityService::class.java.canonicalName
            var found = false
            // before Android 10 any other enabled accessibility service also counts as missing
            var otherServices = false
            for (service in services) {
                // An enabled service id has the form package/class, and a class starting with "."
                // is short for a name inside that package. For example, "com.x/.Svc" becomes
                // "com.x.Svc" before comparing.
                val parts = service.id.split("/").toMutableList()
                if (parts[1].startsWith(".")) {
                    parts[1] = parts[0] + parts[1]
                }
                // Counts as this app's service only if both the package and the full class name
                // match.
                if (parts.size == 2 && parts[0] == packageName && serviceName.equals(parts[1])) {
                    found = true
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    otherServices = true
                }
            }
            // For example, before Android 10 our service plus one other enabled service still
            // returns true.
            return !found || otherServices
        }

        fun hasMissingPermissions(context: Context, subscriptionOptions: SubscriptionOptions?): Boolean {
            return getMissingPermissions(context, subscriptionOptions).size > 0
        }

        /**
         * Same gating as isWebFilterMissing, then true unless the usage-stats app op is allowed
         * for this app's uid.
         */
        fun isAppBlockingMissing(context: Context, subscriptionOptions: SubscriptionOptions?): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false
            }
            if (subscriptionOptions?.appBlocking == false
                || (subscriptionOptions == null && !InitService.getGrants(context).appBlockingGranted)) {
                return false
            }
            val preferences: ModulePreferences? =
                ControlUnit.getInstance(context, ControlUnit.config).loadModulePreferences()
            if (preferences != null && !preferences.isAppBlockingEnabled) {
                return false
            }
            // app blocking needs access to usage statistics
            return try {
                val applicationInfo: ApplicationInfo =
                    context.packageManager.getApplicationInfo(context.packageName, 0)
                val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                appOpsManager.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid,
                    applicationInfo.packageName
                ) != AppOpsManager.MODE_ALLOWED
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                true
            }
        }

        /**
         * Plain result holder, and every flag defaults to false.
         */
        class LocationState {
            var gpsEnabled = false
            var networkEnabled = false
            var trackingGranted = false
            var trackingEnabled = false
        }

        /**
         * checkTime is the elapsedRealtime of the check that started the send, and it becomes
         * lastWarningTime on success.
         */
        private class SendWarningTask(private val checkTime: Long) :
            AsyncTask<Void, Void, SendCriticalConfigurationWarningResult?>() {

            override fun doInBackground(vararg params: Void): SendCriticalConfigurationWarningResult? {
                val client = CyanServerClient.getInstance()!!
                // Sends the four wall-clock stamps, with -1 for any problem not seen since the
                // last successful report.
                return client.sendCriticalConfigurationWarning(
                    webFilterMissingSince,
                    appBlockingMissingSince,
                    storageMissingSince,
                    locationMissingSince
                )
            }

            /**
             * Runs on the main thread after the request. A failed or empty result leaves every
             * stamp and lastWarningTime as they were, so a later check can send again.
             */
            override fun onPostExecute(result: SendCriticalConfigurationWarningResult?) {
                if (result != null && result.isOk) {
                    lastWarningTime = checkTime
                    webFilterMissingSince = -1
                    locationMissingSince = -1
                    storageMissingSince = -1
                    appBlockingMissingSince = -1
                }
            }
        }
    }
}
