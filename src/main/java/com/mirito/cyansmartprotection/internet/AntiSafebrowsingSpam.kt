/*
 * Decides whether a browsed url should be skipped. Urls are keyed without their query and with a
 * trailing slash, and a key found among the last 20 urls passed to addSafeUrl always counts as
 * spam. Otherwise only the single most recent full url is remembered with an expiry time, and
 * seeing that url again before expiry counts as spam.
 */
package com.mirito.cyansmartprotection.internet

import androidx.collection.LruCache
import com.mirito.antivirus4android.api.Logger

/**
 * Ignores urls that were opened as safe urls or that were observed again within a short time window.
 */
class AntiSafebrowsingSpam(private val windowMs: Long) {

    /**
     * Starts at 0, so the first url after construction is always treated as expired and accepted.
     */
    private var expiryTime: Long
    private var lastUrl: String
    // Urls that were opened as safe urls.
    private val safeUrls = LruCache<String, Long>(SAVED_SAFE_URLS)


    fun addSafeUrl(safeUrl: String) {
        var key = safeUrl
        if (key.contains("?")) {
            val idx = key.indexOf("?")
            key = key.substring(0, idx)
        }
        if (!key.endsWith("/")) {
            key = "$key/"
        }
        Logger.info("Add $key to safeUrls")
        // Only the key's presence is read in isSpam, so the stored value is never used.
        safeUrls.put(key, -1L)
    }


    fun isSpam(url: String): Boolean {
        Logger.debug("Is url $url spam? ")
        Logger.debug("Currently saved spamUrl: $lastUrl | exp in $expiryTime")

        var key = if (url.contains("?")) {
            val idx = url.indexOf("?")
            url.substring(0, idx)

        } else {
            url
        }

        if (!key.endsWith("/")){
            key =  "$key/"
        }


        // A url whose key was registered as safe is reported as spam, so the filter ignores it,
        // whatever its query string.
        if (safeUrls[key] != null) {
            Logger.info("The url $url was opened as safe-url. Will be ignored")
            return true
        }

        // Is the last url remembered in the spamblocking?
        if (lastUrl == url || lastUrl.isEmpty()) {

            // This comparison uses the full url, query included, unlike the safe-url lookup above.
            Logger.debug("expirationIn:" + (expiryTime - System.currentTimeMillis()) + " ms.")
            // Either the window has passed or nothing was remembered yet; the url is accepted and
            // a new window of windowMs starts.
            if (expiryTime < System.currentTimeMillis()) {
                Logger.debug("Set cached url$url")
                lastUrl = url
                expiryTime = System.currentTimeMillis() + windowMs
                Logger.debug("it's not spam")
                return false

            } else {
                Logger.info("This url was already observed a short timerange ago ($windowMs). Will be ignored")
                return true
            }
        } else {
            // A different url replaces the remembered one, so only one url is tracked: A, B, A
            // within the window all return false.
            expiryTime = System.currentTimeMillis() + windowMs
            lastUrl = url
            Logger.debug("it's not spam. Set as new spamURL. Exp at : $expiryTime (unixtimestamp)")
            return false
        }


    }

    companion object {
        private const val SAVED_SAFE_URLS=20
        private val TAG = AntiSafebrowsingSpam::class.java.name

    }

    init {
        expiryTime = 0
        lastUrl = ""
    }
}
