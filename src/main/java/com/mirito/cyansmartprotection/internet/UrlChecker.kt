/*
 * Wraps SafeInternetPolicies.checkUrl into a UrlCheckResult, using a one-element array to receive
 * the verdict alongside the boolean result.
 */
package com.mirito.cyansmartprotection.internet

import android.content.Context
import com.mirito.cyansmartprotection.api.result.UrlCheckResult
import com.mirito.cyansmartprotection.verdict.UrlVerdict

class UrlChecker(context: Context) {
    private val policies = SafeInternetPolicies(context)

    fun checkUrl(browsedURL: String): UrlCheckResult {
        val cyanSafePolicyVerdict = arrayOfNulls<UrlVerdict>(1)
        val isAttemptAllowed = policies.checkUrl(browsedURL, cyanSafePolicyVerdict)
        val verdict = cyanSafePolicyVerdict[0]
        // The slot stays null when checkUrl ends in a handled exception, and that case or a
        // verdict with no redirect gives an empty redirect URL.
        val redirectUrl = verdict?.redirectUrl ?: ""
        return UrlCheckResult(browsedURL, isAttemptAllowed, redirectUrl)
    }
}
