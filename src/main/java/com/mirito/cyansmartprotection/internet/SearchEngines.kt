/*
 * Classifies a host name as one of five search engines, or none, by substring tests. It returns an
 * integer code that SafeInternetPolicies uses to choose its cache key.
 */
package com.mirito.cyansmartprotection.internet

internal class SearchEngines {
    companion object {
        private const val NOT_A_SEARCH_ENGINE = 0
        private const val GOOGLE_SEARCH = 1
        private const val YAHOO_SEARCH = 2
        private const val BING_SEARCH = 3
        private const val YOUTUBE_SEARCH = 4
        private const val ASK_SEARCH = 5
        val notSearchEngine: Int
            get() = NOT_A_SEARCH_ENGINE
        val googleSearch: Int
            get() = GOOGLE_SEARCH
        val yahooSearch: Int
            get() = YAHOO_SEARCH
        val bingSearch: Int
            get() = BING_SEARCH
        val youtubeSearch: Int
            get() = YOUTUBE_SEARCH
        val askSearch: Int
            get() = ASK_SEARCH

        /**
         * Check if the host name is that of a search engine.
         *
         * @param host  the host name
         * @return an integer indicating the type of search engine
         */
        fun identifySearchEngine(host: String): Int {
            if (host.contains("www.google.") || host.contains("images.google.")) {
                return googleSearch
            }
            if (host.contains(".yahoo.")) {
                return yahooSearch
            }
            if (host.contains(".bing.com")) {
                return bingSearch
            }
            if (host.contains(".youtube.com")) {
                return youtubeSearch
            }
            if (host.contains(".ask.com")) {
                return askSearch
            }
            return notSearchEngine
        }
    }
}
