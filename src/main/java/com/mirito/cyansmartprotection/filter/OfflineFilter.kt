package com.mirito.cyansmartprotection.filter

import com.mirito.cyansmartprotection.verdict.LockableSettings
import com.mirito.cyansmartprotection.verdict.UrlVerdict

class OfflineFilter {
    companion object Defaults {

        private val URL_BLOCKING_PAGE: String = "http://www.blockpage.example/seite-geblockt/"

        fun offlineUrlResult(url: String): UrlVerdict {
            val result = UrlVerdict()
            val allow = !(url.toLowerCase().contains("sex") || url.toLowerCase().contains("porn"))
            result.setShowWarning(allow)
            if (!allow) {
                result.setRedirectUrl(URL_BLOCKING_PAGE)
            }
            result.setScore(120000)
            result.setCategory(0)
            return result
        }

        fun offlineWlanResult(bssid: String, ssid: String): LockableSettings {
            val result = LockableSettings()
            result.setLocked(true)
            return result
        }
    }
}
