/*
 * Watches the Chrome bookmark, Chrome history and Samsung browser history providers, and on each
 * change hands the newest URL to SafeBrowsingService. registerObservers must run before
 * unregisterObservers, since it sets the resolver that unregistering dereferences. onChange gets
 * the URL through BrowserHistory.loadLatestUrl for the URI that changed. wakeUp runs the same
 * query against all three URIs at most once every thirty minutes.
 */
package com.mirito.cyansmartprotection.internet

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.SystemClock
import android.webkit.URLUtil
import com.mirito.antivirus4android.api.Logger

/**
 * Observe changes to the browser history to launch safe browsing.
 */
internal class ChromeHistoryObserver(private val context: Context, handler: Handler) :
    ContentObserver(handler) {
    private var resolver: ContentResolver? = null
    /**
     * Elapsed realtime of the last run of the wake up code.
     */
    private var lastWakeUpTime: Long = 0

    fun registerObservers() {
        resolver = context.contentResolver
        // The true flag also reports changes to URIs below each root.
        resolver!!.registerContentObserver(BrowserHistory.bookmarksUri, true, this)
        resolver!!.registerContentObserver(BrowserHistory.chromeHistoryUri, true, this)
        resolver!!.registerContentObserver(BrowserHistory.sbrowserHistoryUri, true, this)
    }

    fun unregisterObservers(context: Context) {
        resolver!!.unregisterContentObserver(this)
        resolver!!.unregisterContentObserver(this)
        resolver!!.unregisterContentObserver(this)
        context.stopService(Intent(context, SafeBrowsingService::class.java))
    }

    /**
     * Run dummy history queries, at most once per DUMMY_QUERY_INTERVAL_MSEC.
     */
    fun wakeUp() {
        // elapsedRealtime counts from boot and lastWakeUpTime starts at 0, so the first run
        // happens only once the device has been up for more than 30 minutes (1,800,000 ms).
        val now = SystemClock.elapsedRealtime()
        // run only if more than DUMMY_QUERY_INTERVAL_MSEC has passed since the last run
        if (now - lastWakeUpTime > DUMMY_QUERY_INTERVAL_MSEC) {
            try {
                Logger.info("Running wake up code.")
                // Set before the queries, so a failing query still counts as a run and is not
                // retried until the interval passes again.
                lastWakeUpTime = now
                // Results are discarded, but each successful query still updates
                // BrowserHistory.currentHistoryUri, which leaves the last successful of the three
                // as the deletion target.
                BrowserHistory.loadLatestUrl(context, BrowserHistory.bookmarksUri)
                BrowserHistory.loadLatestUrl(context, BrowserHistory.chromeHistoryUri)
                BrowserHistory.loadLatestUrl(context, BrowserHistory.sbrowserHistoryUri)
            } catch (e: Exception) {
                // ignored
            }
        }
    }

    override fun onChange(selfChange: Boolean) {
        // Passes a null URI, so the uri!! below throws and the catch only logs it.
        this.onChange(selfChange, null)
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        Logger.debug("History has changed")
        try {
            // A null URL, from an empty window or a failed query, makes url!! throw and also ends
            // in the catch.
            val url = BrowserHistory.loadLatestUrl(context, uri!!)
            Logger.debug("Browsed Urls:" + url!!)
            if (URLUtil.isValidUrl(url)) {
                val serviceIntentURL = Intent(context, SafeBrowsingService::class.java)
                serviceIntentURL.putExtra("URL", url)
                serviceIntentURL.putExtra(SafeBrowsingService.BROWSER_APP_KEY, SafeBrowsingService.APP_ID_CHROME)
                // The service receives the URL under "URL" and the browser id under BROWSER_APP_KEY.
                context.startService(serviceIntentURL)
            } else {
                Logger.debug("Malformed Url:$url")
            }
        } catch (e: Exception) {
            Logger.debug("Url was not found: " + e.message)
        }
    }

    companion object {
        // 30 minutes
        private const val DUMMY_QUERY_INTERVAL_MSEC: Long = 1000 * 60 * 30
    }
}
