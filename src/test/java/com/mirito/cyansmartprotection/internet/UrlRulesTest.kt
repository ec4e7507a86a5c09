/*
 * Pins the URL helpers: host extraction, prepending a query parameter, and search-engine detection
 * by host. It also pins the AntiSafebrowsingSpam window, whose constructor takes milliseconds.
 */
package com.mirito.cyansmartprotection.internet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlRulesTest {
    @Test
    fun hostsAreClassified() {
        assertEquals("www.google.de", UrlUtils.extractHost("https://www.google.de/search?q=x"))
        assertEquals("example.org", UrlUtils.extractHost("example.org"))
        assertEquals("", UrlUtils.extractHost(null))
        assertEquals("nonce=7&url=x", UrlUtils.prependQueryParam("url=x", "nonce", "7"))

        assertEquals(SearchEngines.googleSearch, SearchEngines.identifySearchEngine("images.google.com"))
        assertEquals(SearchEngines.bingSearch, SearchEngines.identifySearchEngine("www.bing.com"))
        // Bare google.com is not expected to count as a search engine, while images.google.com is.
        assertEquals(SearchEngines.notSearchEngine, SearchEngines.identifySearchEngine("google.com"))
    }

    @Test
    fun spamWindowAndSafeUrls() {
        val spam = AntiSafebrowsingSpam(60_000)
        assertFalse(spam.isSpam("http://a.com/x"))
        assertTrue(spam.isSpam("http://a.com/x"))
        assertFalse(spam.isSpam("http://b.com/"))
        // A repeat of a.com/x counts as spam only straight after itself. b.com in between resets
        // it.
        assertFalse(spam.isSpam("http://a.com/x"))

        spam.addSafeUrl("http://safe.com/page?ref=1")
        // A URL added as safe is expected to count as spam even with a different query string.
        assertTrue(spam.isSpam("http://safe.com/page?other=2"))

        val shortWindow = AntiSafebrowsingSpam(20)
        assertFalse(shortWindow.isSpam("http://a.com/"))
        // 40 ms is twice the 20 ms window, so the repeat is no longer spam.
        Thread.sleep(40)
        assertFalse(shortWindow.isSpam("http://a.com/"))
    }
}
