/*
 * Reads the newest browser history entry from a content provider and deletes URLs from that
 * provider. loadLatestUrl queries one provider URI for entries dated within the last ten seconds
 * and returns the URL of the newest one. It also records that URI in the shared currentHistoryUri.
 * deleteUrlFromHistory later deletes rows from whichever URI was recorded last, so it does nothing
 * until a query has run. HistoryColumns supplies the column names used for the projection, the
 * date filter and the sort order.
 */
package com.mirito.cyansmartprotection.internet

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.BaseColumns
import com.mirito.antivirus4android.api.Logger
import java.util.Date

internal class BrowserHistory {
    companion object {
        // URIs for various browser apps
        val bookmarksUri =
            Uri.parse("content://com.android.chrome.browser/bookmarks")
        val chromeHistoryUri =
            Uri.parse("content://com.android.chrome.browser/history")
        val sbrowserHistoryUri =
            Uri.parse("content://com.sec.android.app.sbrowser.browser/history")

        // don't return history entries older than this many milliseconds
        private val OLD_HISTORY_ENTRY: Long = 10 * 1000
        /**
         * Shared by every caller in the process. Each loadLatestUrl call whose query does not
         * throw overwrites it, so after several calls it names the provider of the last one.
         */
        var currentHistoryUri: Uri? = null

        /**
         * Column order here matches the HISTORY_PROJECTION_*_INDEX constants below, e.g. the URL
         * is column 1 and the date is column 3.
         */
        val historyProjection = arrayOf(
            HistoryColumns.idColumn,
            HistoryColumns.urlColumn,
            HistoryColumns.visitsColumn,
            HistoryColumns.dateColumn,
            HistoryColumns.bookmarkColumn,
            HistoryColumns.titleColumn,
            HistoryColumns.faviconColumn,
            HistoryColumns.thumbnailColumn,
            HistoryColumns.touchIconColumn,
            HistoryColumns.userEnteredColumn,
        )

        /**
         * Positions within historyProjection, counted from 0.
         */
        private const val HISTORY_PROJECTION_ID_INDEX = 0
        private const val HISTORY_PROJECTION_URL_INDEX = 1
        private const val HISTORY_PROJECTION_VISITS_INDEX = 2
        private const val HISTORY_PROJECTION_DATE_INDEX = 3
        private const val HISTORY_PROJECTION_BOOKMARK_INDEX = 4
        private const val HISTORY_PROJECTION_TITLE_INDEX = 5
        private const val HISTORY_PROJECTION_FAVICON_INDEX = 6

        /**
         * Query the browser history to load the latest URL, return null if none was found
         * or an exception has occurred.
         */
        fun loadLatestUrl(context: Context, uri: Uri): String? {
            var cursor: Cursor? = null
            val toDate = System.currentTimeMillis()
            // Lower bound of the time window. With toDate = 1,000,000 the selection keeps rows
            // whose date is above 990,000 and at most 1,000,000, so only entries from the last ten
            // seconds qualify.
            val fromDate = System.currentTimeMillis() - OLD_HISTORY_ENTRY
            Logger.debug("Time of today: $toDate")
            Logger.debug("Old history limit: $fromDate")
            val selectionArgs = arrayOf(fromDate.toString(), toDate.toString())
            // Any exception while querying or reading returns null, and the finally block still
            // closes the cursor.
            try {
                // The sort order names no direction, so rows come back by date ascending and the
                // last row is the newest entry in the window.
                cursor = context.contentResolver.query(
                    uri, historyProjection, "DATE>? and DATE <=?", selectionArgs,
                    HistoryColumns.dateColumn
                )
                // Set once the query has run, so deleteUrlFromHistory targets this provider
                // afterwards and never one whose query failed.
                currentHistoryUri = uri
                if (cursor != null && cursor.count > 0) {
                    // Moves to the newest row. Only the URL is returned; the date, bookmark flag
                    // and title are read just for the debug log.
                    cursor.moveToLast()
                    val date = cursor.getLong(cursor.getColumnIndex(HistoryColumns.dateColumn))
                    Logger.debug("Date of entry " + Date(date))
                    val url = cursor.getString(cursor.getColumnIndex(HistoryColumns.urlColumn))
                    Logger.debug("URL: $url")
                    val bookmark = cursor.getString(cursor.getColumnIndex(HistoryColumns.bookmarkColumn))
                    Logger.debug("Bookmark? $bookmark")
                    val title = cursor.getString(cursor.getColumnIndex(HistoryColumns.titleColumn))
                    Logger.debug("TITLE: $title")
                    return cursor.getString(cursor.getColumnIndex(HistoryColumns.urlColumn))
                }
            } catch (e: Exception) {
                return null
            } finally {
                cursor?.close()
            }
            // Reached when the provider returns null or no row falls inside the window.
            return null
        }

        /**
         * Deletes every row whose url column equals the given string exactly, on the URI set by
         * the last loadLatestUrl call. If no query has run yet, nothing is deleted.
         */
        fun deleteUrlFromHistory(context: Context, url: String) {
            // delete the URL from the browser history
            if (currentHistoryUri != null) {
                Logger.debug("This url will be deleted from browser history: $url")
                context.contentResolver.delete(currentHistoryUri!!, "url = ?", arrayOf(url))
            }
        }

        /**
         * Holds the history column names used by the query. The constants are private and reached
         * only through the getters.
         */
        internal class HistoryColumns : BaseColumns {
            companion object {
                private const val URL = "url"
                private const val VISITS = "visits"
                private const val DATE = "date"
                private const val BOOKMARK = "bookmark"
                private const val TITLE = "title"
                private const val FAVICON = "favicon"
                private const val THUMBNAIL = "thumbnail"
                private const val CREATED = "created"
                private const val TOUCH_ICON = "touch_icon"
                private const val USER_ENTERED = "user_entered"
                private const val _ID = "_id"
                val idColumn: String
                    get() = _ID
                val urlColumn: String
                    get() = URL
                val visitsColumn: String
                    get() = VISITS
                val dateColumn: String
                    get() = DATE
                val bookmarkColumn: String
                    get() = BOOKMARK
                val titleColumn: String
                    get() = TITLE
                val faviconColumn: String
                    get() = FAVICON
                val thumbnailColumn: String
                    get() = THUMBNAIL
                val touchIconColumn: String
                    get() = TOUCH_ICON
                val userEnteredColumn: String
                    get() = USER_ENTERED
            }
        }
    }
}
