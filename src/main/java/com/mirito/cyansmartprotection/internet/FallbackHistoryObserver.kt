/*
 * Starts SafeBrowsingService for the URL reported by NullHistoryHandler.getLatestUrl whenever an
 * observed URI changes, tagging the request with BROWSER_APP_STANDARD. It ignores the changed URI
 * itself and does nothing when no URL is returned.
 */
package com.mirito.cyansmartprotection.internet

import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.webkit.URLUtil
import com.mirito.antivirus4android.api.Logger

/**
 * Observe changes to the browser history to launch safe browsing.
 */
internal class FallbackHistoryObserver(private val context: Context, handler: Handler) :
    ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        this.onChange(selfChange, null)
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        val url = NullHistoryHandler.getLatestUrl(context)
        if (url != null) {
            // Invalid URLs are only logged; the service starts only for strings that URLUtil
            // accepts.
            if (URLUtil.isValidUrl(url)) {
                val serviceIntentURL = Intent(context, SafeBrowsingService::class.java)
                serviceIntentURL.putExtra("URL", url)
                serviceIntentURL.putExtra(SafeBrowsingService.BROWSER_APP_KEY, SafeBrowsingService.BROWSER_APP_STANDARD)
                context.startService(serviceIntentURL)
            } else {
                Logger.debug("Malformed Url:$url")
            }
        }
    }

    /**
     * Stops the service whichever observer started it.
     */
    fun stopSafeBrowsing(context: Context) {
        context.stopService(Intent(context, SafeBrowsingService::class.java))
    }
}
