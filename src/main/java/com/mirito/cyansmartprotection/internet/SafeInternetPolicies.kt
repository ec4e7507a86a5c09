/*
 * Decides whether a browsed URL should raise a warning by asking the remote categorization service
 * through ControlUnit's HTTP client, and keeps the verdicts in a 200-entry LRU cache. Lookups and
 * remote calls run under one lock on the cache, so concurrent checks run one after another. The
 * verdict goes to index 0 of an optional caller array, and the boolean result is its isShowWarning
 * flag.
 */
package com.mirito.cyansmartprotection.internet

import android.content.Context
import androidx.collection.LruCache
import com.mirito.antivirus4android.api.Logger
import com.mirito.cyansmartprotection.CacheEntry
import com.mirito.cyansmartprotection.error.SmartProtectionException
import com.mirito.cyansmartprotection.verdict.UrlVerdict
import com.mirito.cyansmartprotection.shared.ControlUnit
import com.mirito.cyansmartprotection.shared.ExceptionCauseHandler

/**
 * Checks browsed URLs with the remote categorization and caches the verdicts.
 */
internal class SafeInternetPolicies(private val context: Context) {
    /**
     * Evicts the least recently used key once 200 entries are held.
     */
    private val cache: LruCache<String, CacheEntry>

    init {
        cache = LruCache(CACHE_SIZE)
        Logger.debug("Call of Constructor of SafeInternetPolicies")
    }

    fun checkUrl(url: String, cyanSafePolicyVerdict: Array<UrlVerdict?>?): Boolean {
        Logger.debug("Start of SafeInternetPolicies..")
        try {
            synchronized(cache) {

                // search engine URLs are cached by full URL, all others by host
                var cacheKey = url
                if (SearchEngines.identifySearchEngine(UrlUtils.extractHost(url)) == SearchEngines.notSearchEngine) {
                    cacheKey = UrlUtils.extractHost(url)
                }
                val cachedEntry = cache[cacheKey]
                val cachedVerdict = cachedEntry?.verdict
                if (cachedVerdict != null) {
                    Logger.debug("[CACHE]URL is in cache. Cache key: " + cacheKey + " | cache.size " + cache.size())
                    val verdict = cachedVerdict as UrlVerdict
                    if (cyanSafePolicyVerdict != null && cyanSafePolicyVerdict.size > 0) {
                        cyanSafePolicyVerdict[0] = verdict
                    }
                    return verdict.isShowWarning
                }

                // control unit singleton
                val cyanHttpClient =
                    ControlUnit.getInstance(context, ControlUnit.config).cyanHttpClient
                // Runs while the lock is held, so other callers wait for this network call.
                val cyanSafeResult = cyanHttpClient!!.categorizeUrl(url)
                Logger.debug("[CACHE]Put browsedURL:" + cacheKey
                    + " into the cache with " + cyanSafeResult.isShowWarning
                    + " for " + cyanSafeResult.score
                    + " millis")
                // The second value is the current time plus the verdict's score, which the log
                // treats as milliseconds.
                cache.put(cacheKey, CacheEntry(cyanSafeResult,
                    System.currentTimeMillis() + cyanSafeResult.score
                ))
                // Calls deactivateApp2Phase on the ControlUnit singleton when the verdict asks for
                // it.
                if (cyanSafeResult.shouldDeactivateApp2Phase()) {
                    ControlUnit.getInstance(context, ControlUnit.config).deactivateApp2Phase()
                }
                // flags that are read but not acted upon
                cyanSafeResult.needsFollowUp()
                cyanSafeResult.needsNotification()
                cyanSafeResult.needsReview()

                if (cyanSafePolicyVerdict != null && cyanSafePolicyVerdict.size > 0) {
                    cyanSafePolicyVerdict[0] = cyanSafeResult
                }
                Logger.debug(
                    "BrowsingPolicyResult " + url + " allowed : "
                        + cyanSafeResult.isShowWarning
                )
                return cyanSafeResult.isShowWarning
            }
        } catch (ex: SmartProtectionException) {
            // Only SmartProtectionException is handled here. The result then comes from the
            // exception's causes, and the caller array is left unchanged.
            ExceptionCauseHandler.handle(ex, context)
            return ExceptionCauseHandler.isAttemptAllowed(ex.causes)
        }
    }

    companion object {
        private const val CACHE_SIZE = 200
    }
}
