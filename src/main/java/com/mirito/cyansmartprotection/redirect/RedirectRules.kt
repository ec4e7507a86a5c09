/*
 * match finds the search engine from the URL's host and looks up that engine's safe-search
 * parameter, and buildUrl then puts the parameter at the front of the query. A URL whose host
 * matches no engine gets a Match with a null param and is returned unchanged.
 */
package com.mirito.cyansmartprotection.redirect

import com.mirito.cyansmartprotection.internet.SearchEngines
import com.mirito.cyansmartprotection.internet.UrlUtils

/**
 * Local rewrites of a redirect URL: a search on a known engine is sent to the same search with
 * the engine's safe-search parameter. Any other URL is kept as it is.
 */
object RedirectRules {

    private val rules = Rules(
        mapOf(
            SearchEngines.googleSearch to ("safe" to "active"),
            SearchEngines.bingSearch to ("adlt" to "strict"),
            SearchEngines.yahooSearch to ("vm" to "r")
        )
    )

    /**
     * Always returns the same rules object, although the type is nullable.
     */
    fun getRules(): Rules? = rules

    class Match(val url: String, val param: Pair<String, String>?)

    class Rules(private val params: Map<Int, Pair<String, String>>) {

        fun match(url: String): Match =
            Match(url, params[SearchEngines.identifySearchEngine(UrlUtils.extractHost(url))])

        fun buildUrl(match: Match): String {
            // With no parameter the URL is returned as it was passed to match.
            val (name, value) = match.param ?: return match.url
            val query = match.url.indexOf('?')
            return if (query < 0) {
                "${match.url}?$name=$value"
            } else {
                // Keeps everything up to and including the '?' and lets UrlUtils put name=value
                // ahead of the existing query. A URL without '?' gets ?name=value appended
                // instead, so a Bing search with no query gains ?adlt=strict.
                match.url.substring(0, query + 1) +
                    UrlUtils.prependQueryParam(match.url.substring(query + 1), name, value)
            }
        }
    }
}
