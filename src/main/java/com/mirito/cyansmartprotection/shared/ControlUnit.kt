/*
 * Ties the setup and filter servers to the device's protection parts. authenticate loads the
 * parent's login headers into CyanServerClient, and activateApp then checks the child's token and
 * key against the subscription options. On success it stores them with the grants and starts the
 * parts. The stored token is the one sign of activation: isAppActivated, the constructor's
 * reconnect and getInstance's start all read it. startProtection brings up the parts and the
 * 30-second timer, stopProtection tears them down, and deactivation clears the stored state.
 */
package com.mirito.cyansmartprotection.shared

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.pm.PackageInfoCompat
import com.mirito.antivirus4android.api.AntiVirusService
import com.mirito.cyansmartprotection.InitService
import com.mirito.cyansmartprotection.NotificationManager
import com.mirito.cyansmartprotection.TaskScheduler
import com.mirito.cyansmartprotection.api.internal.RequestUnlockForChildResult
import com.mirito.cyansmartprotection.api.internal.SendFailedLoginWarningResult
import com.mirito.cyansmartprotection.api.result.GetProtectionCandidatesResult
import com.mirito.cyansmartprotection.api.result.RegisterSecurityAppResult
import com.mirito.cyansmartprotection.api.result.ResultCode
import com.mirito.cyansmartprotection.apps.AppInfoCache
import com.mirito.cyansmartprotection.config.CyanConfig
import com.mirito.cyansmartprotection.config.ModulePreferences
import com.mirito.cyansmartprotection.filter.CyanServerClient
import com.mirito.cyansmartprotection.filter.FilterClient
import com.mirito.cyansmartprotection.internet.ChromeHistoryObserver
import com.mirito.cyansmartprotection.security.CryptoUtils
import com.mirito.cyansmartprotection.status.ProtectionState
import com.mirito.providerintegrationapi.api.AuthenticationData
import com.mirito.providerintegrationapi.api.AuthenticationMethod
import com.mirito.providerintegrationapi.api.AuthenticationResult
import com.mirito.providerintegrationapi.api.ProductCode
import com.mirito.providerintegrationapi.utils.SmsAuthHelper
import java.util.concurrent.TimeUnit

/**
 * The protection library's entry point for the app: the parent's login against the setup server,
 * the child's registration, and the device's activation, which is kept in private preferences so
 * a new process of an activated device talks to the servers again at once. One instance per
 * application; creating it (re)starts CyanServerClient with the configured provider integration.
 */
class ControlUnit private constructor(private val context: Context) {

    /**
     * Holds only the token and the encryption key. activateApp writes both in one commit and
     * deactivation clears the whole file, so the two are present together or not at all.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The filter server's client, there while the device is activated
     */
    internal var cyanHttpClient: FilterClient? = null
        /**
         * Set only by connect and cleared by deactivateApp2Phase, so outside code can read it but
         * never swap it.
         */
        private set

    /**
     * The browser-history observer, there while the web filter runs
     */
    private var historyObserver: ChromeHistoryObserver? = null

    /**
     * The receiver of the device's events for the parts, there while protection runs
     */
    private var eventReceiver: ProtectionEventReceiver? = null

    val ownPackagename: String
        get() = context.packageName

    val appVersionCode: Long
        get() = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    /**
     * Activation is judged by the token alone; the constructor may still read the key with !!
     * because both are written together.
     */
    val isAppActivated: Boolean
        get() = prefs.contains(KEY_APP_USER_TOKEN)

    /**
     * False both when the device is not activated, since loadModulePreferences then gives null,
     * and when the web filter is not granted.
     */
    val isWebFilteringAllowed: Boolean
        get() = loadModulePreferences()?.isWebFilterEnabled == true

    /**
     * CyanServerClient must be initialised before connect, which sets credentials on its instance.
     * A restarted process of an activated device reconnects here without a new login.
     */
    init {
        NotificationManager.init(context)
        CyanServerClient.init(config.providerIntegration)
        if (isAppActivated) {
            connect(prefs.getString(KEY_APP_USER_TOKEN, null)!!, prefs.getString(KEY_APP_ENCRYPTION_KEY, null)!!)
        }
    }

    private fun connect(appUserToken: String, appEncryptionKey: String) {
        CyanServerClient.getInstance()!!.setCredentials(appUserToken, appEncryptionKey)
        // Each run of connect replaces any earlier FilterClient with a new one.
        cyanHttpClient = FilterClient(appUserToken, appEncryptionKey).also { it.initialize(context) }
    }

    /**
     * Logs the parent in with password; on success the headers the setup server returned, and the
     * product code, go with CyanServerClient's later setup-server calls.
     */
    fun authenticate(productCode: ProductCode, user: String, password: String): AuthenticationResult {
        val setupServerBaseUrl = config.setupServerBaseUrl
        // The password proves the parent for this call and the token on later requests. No user
        // token is passed yet, and the account counts as admin.
        val authenticationData = AuthenticationData(setupServerBaseUrl, user, password, null,
            AuthenticationMethod.PASSWORD, AuthenticationMethod.TOKEN, productCode, true)
        val result = SmsAuthHelper(setupServerBaseUrl).getAuthenticationToken(context, authenticationData)
        if (result.isOk()) {
            val client = CyanServerClient.getInstance()!!
            // Headers of an earlier login are dropped first, so only this login's set goes out. A
            // failed login leaves the client as it was.
            client.clearHeaders()
            client.setProductCode(productCode)
            for ((name, value) in result.authenticationHeaders) {
                client.setHeader(name, value)
            }
        }
        return result
    }

    fun getProtectionCandidates(): GetProtectionCandidatesResult {
        return CyanServerClient.getInstance()!!.protectionCandidates
    }

    fun registerSecurityApp(parentId: Long, msisdn: String): RegisterSecurityAppResult {
        // A null reply becomes an ERROR result, so callers always get a result to check.
        return CyanServerClient.getInstance()!!.registerSecurityApp(parentId, msisdn)
            ?: RegisterSecurityAppResult(ResultCode.ERROR)
    }

    /**
     * Activates the device with the credentials its registration returned. It succeeds only when
     * the server accepts them and tells the subscription options, which are stored as the grants.
     */
    fun activateApp(appUserToken: String, appEncryptionKey: String): Boolean {
        val client = CyanServerClient.getInstance()!!
        // The credentials must be set before getSubscriptionOptions, since that call is how they
        // are checked.
        client.setCredentials(appUserToken, appEncryptionKey)
        val result = client.getSubscriptionOptions()
        // On a null or failed reply nothing is stored, so isAppActivated keeps its earlier value.
        if (result == null || !result.isOk) {
            return false
        }
        // commit writes synchronously, so the token is on disk before protection starts and a new
        // process finds the device activated.
        prefs.edit()
            .putString(KEY_APP_USER_TOKEN, appUserToken)
            .putString(KEY_APP_ENCRYPTION_KEY, appEncryptionKey)
            .commit()
        connect(appUserToken, appEncryptionKey)
        val options = result.subscriptionOptions
        // The grants must be saved before startProtection, which reads them back through
        // InitService.getGrants. appBlocking goes both into the grants and into the CMS feature
        // parameters.
        InitService.saveLicenseOptions(context, InitService.LicenseOptions(
            InitService.Grants(options.antivirus, options.locationTracking, options.webFiltering, options.appBlocking),
            InitService.CmsFeatureParameters(options.appBlocking, options.appBlockingOverrideMode,
                options.appBlockingOverrideSeconds, options.appBlockingBrowserOverrideSeconds)))
        startProtection()
        return true
    }

    fun requestUnlockForChild(appId: String): RequestUnlockForChildResult {
        // Same null-to-ERROR mapping as registerSecurityApp.
        return CyanServerClient.getInstance()!!.requestUnlockForChild(appId)
            ?: RequestUnlockForChildResult(ResultCode.ERROR)
    }

    fun sendFailedLoginWarning(): SendFailedLoginWarningResult? {
        // Unlike the other calls, a null reply is passed on as null.
        return CyanServerClient.getInstance()!!.sendFailedLoginWarning()
    }

    /**
     * Deactivation asked for on the device: the activation is cleared and CyanServerClient starts
     * anew, without the parent's login.
     */
    fun deactivateApp() {
        // The two-phase deactivation runs first, so protection has stopped before CyanServerClient
        // starts anew.
        deactivateApp2Phase()
        CyanServerClient.init(config.providerIntegration)
    }

    /**
     * Deactivation the server has already made: the activation and its grants are cleared.
     */
    fun deactivateApp2Phase() {
        // Parts are stopped while their references are still held, before the fields and the
        // stored state are cleared.
        stopProtection()
        // clear removes every key in this preferences file, token and key alike, so isAppActivated
        // turns false.
        prefs.edit().clear().commit()
        InitService.saveLicenseOptions(context, null)
        cyanHttpClient = null
    }

    /**
     * Starts the protection parts the stored grants allow: the app-info sync, the browser-history
     * observer that starts safe browsing, the antivirus service with the licence the server hands
     * out, the receiver of the device's events for the app-info sync and the antivirus, and the
     * timer for the antivirus checks and the protection state.
     */
    private fun startProtection() {
        // Grants come from storage, as activateApp saved them, so each part starts only if the
        // subscription allowed it.
        val grants = InitService.getGrants(context)
        if (grants.appBlockingGranted) {
            AppInfoCache.initialize(context)
        }
        if (grants.webFilterGranted) {
            // The observer gets the shared main-thread handler.
            historyObserver = ChromeHistoryObserver(context, mainHandler).also { it.registerObservers() }
        }
        if (grants.antiVirusGranted) {
            // the licence is asked of the server off the caller's thread
            Thread {
                val license = CyanServerClient.getInstance()!!.getAntiVirusLicense()
                // The service starts whether or not a usable licence came back; without one, only
                // updateLicense is skipped.
                if (license != null && license.isOk) {
                    // The licence arrives as Base64 text and is decoded to bytes for the service.
                    AntiVirusService.updateLicense(context, CryptoUtils.base64Decode(license.license), license.productId)
                }
                AntiVirusService.startService(context, false)
            }.start()
        }
        // The receiver is registered even with no grants; in that case its only filter has no
        // actions and nothing arrives.
        eventReceiver = ProtectionEventReceiver().also { it.register(context, grants.appBlockingGranted, grants.antiVirusGranted) }
        ProtectionState.resetState()
        // Any earlier schedule of the shared timerTask is cancelled first. The checks then run
        // every 30 seconds, the first after 30 seconds and not at once.
        TaskScheduler.instance.cancel(timerTask)
        TaskScheduler.instance.scheduleAtFixedRate(timerTask, TIMER_INTERVAL_SECONDS, TIMER_INTERVAL_SECONDS, TimeUnit.SECONDS)
    }

    private fun stopProtection() {
        // The timer goes first, so no check runs while parts are being torn down.
        TaskScheduler.instance.cancel(timerTask)
        try {
            // unregisterReceiver removes every filter this receiver was registered with, the
            // package one and the general one alike.
            eventReceiver?.let { context.unregisterReceiver(it) }
        } catch (e: IllegalArgumentException) {
            // an application that ended took its receivers with it
        }
        eventReceiver = null
        // The app-info cache and the antivirus service are stopped whatever the grants were.
        AppInfoCache.clearAll()
        historyObserver?.unregisterObservers(context)
        historyObserver = null
        context.stopService(Intent(context, AntiVirusService::class.java))
    }

    /**
     * The modules the activation switched on, null while the device is not activated.
     */
    fun loadModulePreferences(): ModulePreferences? {
        // A device that is not activated gets null rather than empty preferences.
        if (!isAppActivated) {
            return null
        }
        val grants = InitService.getGrants(context)
        return ModulePreferences(grants.webFilterGranted, grants.appBlockingGranted)
    }

    companion object {
        private const val PREFS_NAME = "cyan_control_unit"
        private const val KEY_APP_USER_TOKEN = "app_user_token"
        private const val KEY_APP_ENCRYPTION_KEY = "app_encryption_key"

        /**
         * One instance per process, replaced by getInstance when another application context
         * arrives; timerTask reads it each time it fires.
         */
        private var instance: ControlUnit? = null

        // the antivirus checks and the protection state want to be run this often
        private const val TIMER_INTERVAL_SECONDS = 30L

        /**
         * Static, so the timer and the history observer post to the main thread whichever instance
         * is current.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Runs the periodic checks of the current instance on the main thread, where the services
         * and the receivers run theirs.
         */
        private val timerTask = Runnable {
            // The scheduler's thread only posts; the checks run on the main thread. With no
            // instance, only the antivirus checks run.
            mainHandler.post {
                AntiVirusService.runTimerChecks()
                instance?.let { ProtectionState.checkConfiguration(it.context) }
            }
        }

        /**
         * The settings in use; a config given to getInstance takes the place of CyanConfig.instance.
         */
        val config: CyanConfig
            get() = CyanConfig.instance

        /**
         * Creates the instance on the first call with a context, and anew for another
         * application.
         */
        @Synchronized
        fun getInstance(context: Context?, config: CyanConfig?): ControlUnit {
            // The config is replaced even when an existing instance is returned, so config reads
            // the new one from then on.
            if (config != null) {
                CyanConfig.instance = config
            }
            val current = instance
            // A null context is accepted only once an instance exists. Contexts are compared by
            // the identity of their application context.
            if (current != null && (context == null || current.context === context.applicationContext)) {
                return current
            }
            // the parts of the instance for another application end with it; the new one's are
            // started once it is there, as the parts reach the control unit through it
            current?.stopProtection()
            // The constructor reconnects an activated device, and startProtection then starts its
            // parts.
            return ControlUnit(context!!.applicationContext).also {
                instance = it
                if (it.isAppActivated) {
                    it.startProtection()
                }
            }
        }
    }
}
