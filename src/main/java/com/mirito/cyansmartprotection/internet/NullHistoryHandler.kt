package com.mirito.cyansmartprotection.internet

import android.content.Context
import com.mirito.antivirus4android.api.Logger

/**
 * History handler that finds no URL and only logs deletions.
 */
class NullHistoryHandler {
    /**
     * With this handler no history is ever read or deleted.
     */
    companion object {
        private const val OLD_HISTORY_ENTRY: Long = 10 * 1000
        /**
         * Always returns null.
         */
        fun getLatestUrl(context: Context): String? {
            return null
        }

        /**
         * Only logs; nothing is removed.
         */
        fun deleteUrlFromHistory(context: Context, url: String) {
            Logger.debug("This url will be deleted from browser history: $url")
        }
    }
}
