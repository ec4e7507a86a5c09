package com.mirito.cyansmartprotection.verdict

/**
 * Defaults: not blocked, warning shown, category -1, redirects allowed.
 */
class UrlVerdict : ProtectionSettings() {
    var score: Int = 0
    var isBlocked: Boolean = false
    var isShowWarning: Boolean = true
    var category: Int = -1
    var redirectUrl: String = ""
    var isAllowRedirect: Boolean = true

    fun clearCounter(@Suppress("UNUSED_PARAMETER") category: Int) {
        // intentionally does nothing
    }

}
