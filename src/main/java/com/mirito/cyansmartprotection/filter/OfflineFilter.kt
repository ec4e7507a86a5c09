/*
 * Supplies fixed verdicts that FilterClient returns when it runs offline, without contacting any
 * server.
 */
package com.mirito.cyansmartprotection.filter

import com.mirito.cyansmartprotection.verdict.LockableSettings
import com.mirito.cyansmartprotection.verdict.UrlVerdict

class OfflineFilter {
    companion object Defaults {

        private val URL_BLOCKING_PAGE: String = "http://www.blockpage.example/seite-geblockt/"

        /**
         * Blocks when the lowercased URL contains either keyword, so "Example.com/PORN" gets
         * isShowWarning false and the blocking page as its redirect. Every result gets the same
         * score and category 0.
         */
        fun offlineUrlResult(url: String): UrlVerdict {
            val result = UrlVerdict()
            val allow = !(url.lowercase().contains("sex") || url.lowercase().contains("porn"))
            result.isShowWarning = allow
            if (!allow) {
                result.redirectUrl = URL_BLOCKING_PAGE
            }
            result.score = 120000
            result.category = 0
            return result
        }

        /**
         * Ignores both arguments and always returns locked settings.
         */
        fun offlineWlanResult(bssid: String, ssid: String): LockableSettings {
            val result = LockableSettings()
            result.setLocked(true)
            return result
        }
    }
}
