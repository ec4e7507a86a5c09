/*
 * Logs failed URL checks and decides from their cause whether browsing goes on.
 */
package com.mirito.cyansmartprotection.shared

import android.content.Context
import com.mirito.antivirus4android.api.Logger
import com.mirito.cyansmartprotection.error.SmartProtectionException

/**
 * Decides what a failed URL check means for the browsing attempt
 */
object ExceptionCauseHandler {
    fun handle(ex: SmartProtectionException, context: Context) {
        // Logs the causes and the given context's package name together with the exception.
        Logger.error("URL check failed (${ex.causes}) in ${context.packageName}", ex)
    }

    /**
     * A failure with a known cause is on the server's or the network's side and lets the attempt
     * through; one without a cause (a reply that is not the server's own) blocks it.
     */
    fun isAttemptAllowed(causes: ExceptionCauses?): Boolean {
        // Any value, even UNAUTHORIZED, lets the attempt through; only null blocks it.
        return causes != null
    }
}
