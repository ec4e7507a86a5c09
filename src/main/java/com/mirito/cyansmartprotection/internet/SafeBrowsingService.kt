/*
 * Receives a browsed url and browser id through the "URL" and "browserapp" intent extras and
 * checks each non-file url on an AsyncTask when web filtering is allowed. Urls the
 * AntiSafebrowsingSpam filter flags are dropped; the rest go to SafeInternetPolicies. On a failing
 * verdict the task posts two runnables to the main-thread handler, one deleting the url from
 * history and one reopening a redirect url in the same browser. Each launch helper registers the
 * urls it opens as safe first, so the browser's later report of them is ignored. If a blocking
 * activity class is configured, a BlockingThread may show it and then kill the stock browser.
 */
package com.mirito.cyansmartprotection.internet

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import com.mirito.antivirus4android.api.Logger
import com.mirito.cyansmartprotection.accessibility.MyAccessibilityService
import com.mirito.cyansmartprotection.apps.monitor.RunningApps
import com.mirito.cyansmartprotection.config.CyanConfig
import com.mirito.cyansmartprotection.redirect.RedirectRules
import com.mirito.cyansmartprotection.shared.ControlUnit
import com.mirito.cyansmartprotection.verdict.UrlVerdict

/**
 * Checks urls opened in a browser and opens a safe url in the browser if the check fails.
 */
class SafeBrowsingService : Service() {

    private var controlUnit: ControlUnit? = null
    private var urlChecker: SafeInternetPolicies? = null
    private var urlFilter: AntiSafebrowsingSpam? = null
    /**
     * Created while the service is constructed, so runnables posted from the background task run
     * on that thread, the main thread.
     */
    private val handler = Handler()

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        urlChecker = SafeInternetPolicies(this)
        controlUnit = ControlUnit.getInstance(this, ControlUnit.config)
        // Repeats of the same url within 6000 ms are ignored.
        urlFilter = AntiSafebrowsingSpam(BROWSER_HISTORY_DOS_SPAM.toLong())
    }

    override fun onStartCommand(startIntent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent, which lands in the else branch and only logs.
        if (startIntent != null && startIntent.getStringExtra("URL") != null) {
            val browsedURL = startIntent.getStringExtra("URL")
            val appId = startIntent.getStringExtra(BROWSER_APP_KEY)

            // local file URLs will be ignored
            if (browsedURL == null || !browsedURL.startsWith("file://")) {
                if (controlUnit!!.isWebFilteringAllowed) {
                    val checkWebsiteTask = BrowsingTask(browsedURL, appId, startIntent)
                    // Work is moved off the main thread because the url check and the blocking
                    // waits can take time.
                    checkWebsiteTask.execute(null)
                }

            }
        } else {
            Logger.info("Safebrowsing is not activated")
        }
        // Asks the system to recreate the service after it is killed.
        return Service.START_STICKY
    }

    @SuppressLint("WrongConstant")
    private fun launchDefaultBrowser(browsedUrl: String, localredirect: Boolean) {
        // The url is registered before redirect rewriting, so both the original and any rewritten
        // url are ignored when the browser reports them.
        urlFilter!!.addSafeUrl(browsedUrl)

        val launchIntent = Intent(Intent.ACTION_VIEW)
        var targetUrl=browsedUrl
        launchIntent.putExtra("com.android.browser.application_id", "com.android.browser")
        if (localredirect) {
            if (RedirectRules.getRules() != null) {
                // The url is matched against the current rules and rebuilt from that match; the
                // result is registered as safe too.
                targetUrl = RedirectRules.getRules()!!.buildUrl(RedirectRules.getRules()!!.match(targetUrl))
                urlFilter!!.addSafeUrl(targetUrl)
            }
        }

        launchIntent.data = Uri.parse(targetUrl)
        launchIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity")
        // NEW_TASK is required to start an activity from a service; with CLEAR_TASK the browser's
        // existing task is cleared first.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(launchIntent)
    }

    private fun launchChrome(browsedUrl: String, localredirect: Boolean) {
        // Don't handle 2nd observation of same url. Thus prevent 2nd DOS
        // PROTECTION
        urlFilter!!.addSafeUrl(browsedUrl)

        val launchIntent = Intent(Intent.ACTION_VIEW)
        var targetUrl=browsedUrl
        if (localredirect) {
            if (RedirectRules.getRules() != null) {
                targetUrl = RedirectRules.getRules()!!.buildUrl(RedirectRules.getRules()!!.match(targetUrl))
                urlFilter!!.addSafeUrl(targetUrl)
            }
        }
        launchIntent.data = Uri.parse(targetUrl)
        // set an explicit component to launch chrome.
        launchIntent.setClassName(APP_ID_CHROME, "com.google.android.apps.chrome.Main")
        launchIntent.putExtra("com.android.browser.application_id", APP_ID_CHROME)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        Logger.error("Launching url: " + launchIntent.data)
        startActivity(launchIntent)
    }

    private fun launchFirefox(browsedUrl: String, localredirect: Boolean) {
        MyAccessibilityService.skipEvents(1)

        // Don't handle 2nd observation of same url. Thus prevent 2nd DOS
        // PROTECTION
        urlFilter!!.addSafeUrl(browsedUrl)
        var targetUrl=browsedUrl
        if (localredirect) {
            if (RedirectRules.getRules() != null) {
                targetUrl = RedirectRules.getRules()!!.buildUrl(RedirectRules.getRules()!!.match(targetUrl))
                urlFilter!!.addSafeUrl(targetUrl)
            }
        }
        // Unlike the other helpers, the intent is built only after redirect rewriting.
        val launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl))
        // set an explicit component to launch firefox.
        launchIntent.component = ComponentName(
                APP_ID_FIREFOX,
                "org.mozilla.firefox.App")
        launchIntent.putExtra("com.android.browser.application_id", packageName)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(launchIntent)
        startActivity(launchIntent)
    }

    inner class BrowsingTask(
        private val browsedURL: String?,
        private val appId: String?,
        private val startIntent: Intent
    ) : AsyncTask<Void, Void, Void>() {


        override fun doInBackground(vararg params: Void?): Void? {
            try {
                // A url seen again within the window, or opened by this service, stops the check
                // here.
                if (urlFilter!!.isSpam(browsedURL!!)) return null

                var redirectUrl: String? = null
                // One-element array used as an out parameter that checkUrl fills with its verdict.
                val verdict = arrayOfNulls<UrlVerdict>(1)
                val isGood = urlChecker!!.checkUrl(browsedURL, verdict)
                if (!isGood) {
                    handler.post(HistoryCleanTask())
                    redirectUrl = verdict[0]?.redirectUrl
                    redirectUrl = if (redirectUrl != null && redirectUrl.isNotEmpty() && redirectUrl.trim({ it <= ' ' }).isNotEmpty()) {
                        redirectUrl
                    } else {
                        "http://127.0.0.1"
                    }

                    // Without a verdict no redirect rules are applied.
                    val localRedirect = verdict[0]?.isAllowRedirect ?: false
                    // Posted after the history task on the same handler, so history deletion runs
                    // before the safe url opens.
                    handler.post(OpenUrlTask(redirectUrl, localRedirect))
                    // A missing verdict counts as not blocked.
                    val blockWeb = verdict[0]?.isBlocked == true

                    // Only start the BlockingThread if a blocking activity is configured
                    if (CyanConfig.instance.webBlockingActivityClass != null) {
                        val blockingThread = BlockingThread(blockWeb)
                        blockingThread.start()
                    }
                }
            } catch (e: Exception) {
                // Any failure here, including one from the url check, is logged and the task ends
                // without opening a url.
                Logger.error("Exception", e)
            }

            return null
        }


        inner class HistoryCleanTask: Runnable{
            override fun run() {
                try {
                    // Only Chrome uses BrowserHistory; every other browser id, null included, goes
                    // to NullHistoryHandler, using the raw "URL" extra rather than the redirect
                    // url.
                    when (appId) {
                        SafeBrowsingService.APP_ID_CHROME ->
                            BrowserHistory.deleteUrlFromHistory(this@SafeBrowsingService, startIntent.getStringExtra("URL")!!)

                        else ->
                            NullHistoryHandler.deleteUrlFromHistory(this@SafeBrowsingService,
                                    startIntent.getStringExtra("URL")!!)

                    }
                } catch (e: Exception) {
                    Logger.error("Exception on deleting browser history", e)
                }

            }
        }


        inner class OpenUrlTask(private val url: String, private val localRedirect:Boolean) : Runnable {
            override fun run() {
                try {
                    Logger.info("openSafeURL: $url")
                    // A null or unknown browser id falls back to the stock browser.
                    when (appId) {
                        SafeBrowsingService.APP_ID_CHROME ->
                            launchChrome(url, localRedirect)

                        SafeBrowsingService.APP_ID_FIREFOX ->
                            launchFirefox(url, localRedirect)

                        else ->
                            launchDefaultBrowser(url, localRedirect)
                    }
                } catch (e: Exception) {
                    Logger.error("openSafeURL", e)
                }

            }
        }


        // Shows the blocking activity and kills the default browser if the web access is blocked.
        inner class BlockingThread(private val blockWeb:Boolean) : Thread() {

            inner class KillBrowserTask(private val packageName: String):Runnable {
                override fun run() {
                    val am = this@SafeBrowsingService.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    // Only background processes can be killed this way, which is why run() first
                    // waits for the browser to leave the foreground.
                    am.killBackgroundProcesses(packageName)
                }

            }

            /**
             * With blockWeb false the thread ends at once.
             */
            override fun run() {
                try {
                    if (blockWeb) {
                        // Wait 2 seconds before showing the warning
                        sleep(2000)
                        // Checked for null before this thread was started.
                        val activity = CyanConfig.instance.webBlockingActivityClass
                        val intent = Intent(this@SafeBrowsingService, activity)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        startActivity(intent)
                        // after we started the activity, we wait until the browser is in background
                        // or max 10 seconds has expired
                        val timestamp = SystemClock.elapsedRealtime()
                        // Polls every 50 ms until the stock browser leaves the foreground or 10 s
                        // pass.
                        while ("com.android.browser" == RunningApps.getForegroundPackage(this@SafeBrowsingService) &&
                                SystemClock.elapsedRealtime() - timestamp < 10000) {
                            sleep(50)
                        }
                        val tryKill: Runnable = KillBrowserTask("com.android.browser")
                        val killStartTime = SystemClock.elapsedRealtime()
                        // Keeps trying to kill the stock browser every 50 ms while it is still
                        // running, for up to 10 s.
                        while (RunningApps.isRunning(this@SafeBrowsingService, "com.android.browser")
                            && SystemClock.elapsedRealtime() - killStartTime < 10000) {
                            tryKill.run()
                            sleep(50)
                        }
                    }
                } catch (e: Exception) {
                    Logger.error("Exception on calling blocking web activity.", e)

                }

            }
        }
    }

    companion object {
        val APP_ID_CHROME = "com.android.chrome"
        val APP_ID_FIREFOX = "org.mozilla.firefox"
        private const val BROWSER_HISTORY_DOS_SPAM = 6000
        /**
         * Intent extra key under which the caller passes the browser's package id.
         */
        val BROWSER_APP_KEY = "browserapp"

        val BROWSER_APP_STANDARD = "standardbrowser"
    }
}
