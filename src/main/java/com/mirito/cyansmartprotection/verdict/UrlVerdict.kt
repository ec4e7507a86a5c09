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

    /**
     * The server's "deactivate" (or "deinstall") option: it has deactivated the app on its side.
     */
    fun shouldDeactivateApp2Phase(): Boolean = isEnabled

    /**
     * "deactivate_recheck" gave a priority: the server wants the app checked again.
     */
    fun needsFollowUp(): Boolean = priority != Int.MAX_VALUE

    /**
     * "deinstall": the user is to be told to remove the app.
     */
    fun needsNotification(): Boolean = isHidden

    /**
     * The server gave no category: the URL awaits its review.
     */
    fun needsReview(): Boolean = category < 0

}
