/*
 * On each accessibility event it walks the source node tree depth first for the first text that
 * matches Patterns.WEB_URL, normalizes it with URLUtil.guessUrl, and starts SafeBrowsingService
 * with that URL and the event's package name. A shared skip counter lets other code drop a given
 * number of upcoming events.
 */
package com.mirito.cyansmartprotection.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.util.Patterns
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.URLUtil
import com.mirito.cyansmartprotection.internet.SafeBrowsingService
import java.util.concurrent.atomic.AtomicInteger

/**
 * Reads the address shown by the browsers that have no history provider (the packages named in
 * its configuration) and hands it to safe browsing, as the history observers do for Chrome.
 */
class MyAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // events caused by safe browsing opening a URL itself are not reported back
        if (skipCount.getAndUpdate { if (it > 0) it - 1 else 0 } > 0) {
            return
        }
        // Events without a source node, or whose tree holds no URL-like text, start nothing.
        val url = findUrl(event.source ?: return) ?: return
        val intent = Intent(this, SafeBrowsingService::class.java)
        intent.putExtra("URL", url)
        // packageName may be null, and then the extra is null.
        intent.putExtra(SafeBrowsingService.BROWSER_APP_KEY, event.packageName?.toString())
        startService(intent)
    }

    override fun onInterrupt() {
    }

    private fun findUrl(node: AccessibilityNodeInfo): String? {
        val text = node.text?.toString()?.trim()
        if (text != null && Patterns.WEB_URL.matcher(text).matches()) {
            return URLUtil.guessUrl(text)
        }
        for (i in 0 until node.childCount) {
            // getChild may return null, and such a child is skipped.
            val url = node.getChild(i)?.let { findUrl(it) }
            if (url != null) {
                return url
            }
        }
        return null
    }

    companion object {
        private val skipCount = AtomicInteger()

        /**
         * The next count events are ignored.
         */
        fun skipEvents(count: Int) {
            // Replaces any count still left rather than adding to it.
            skipCount.set(count)
        }
    }
}
