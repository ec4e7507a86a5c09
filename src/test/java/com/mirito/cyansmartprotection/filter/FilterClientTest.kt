/*
 * Exercises the filter client against the test server from the base class. It covers URL and Wi-Fi
 * categorization, the not-authorized notification, the verdict cache of SafeInternetPolicies and
 * deactivation through a verdict. It also covers nonce checking of encrypted replies, the mapping
 * of HTTP error statuses to causes, and the offline fallback. Most tests call activate() first and
 * then reach the server through the unit's cyanHttpClient, or through UrlChecker and
 * SafeInternetPolicies built on the Robolectric context. wrongNonceIsRefused points
 * ControlUnit.config at its own local HttpServer before it activates.
 */
package com.mirito.cyansmartprotection.filter

import com.mirito.cyansmartprotection.CyanStandInTest
import com.mirito.cyansmartprotection.error.SmartProtectionException
import com.mirito.cyansmartprotection.internet.SafeInternetPolicies
import com.mirito.cyansmartprotection.internet.UrlChecker
import com.mirito.cyansmartprotection.security.Crypto
import com.mirito.cyansmartprotection.security.CryptoUtils
import com.mirito.cyansmartprotection.shared.ControlUnit
import com.mirito.cyansmartprotection.shared.ExceptionCauses
import com.mirito.cyansmartprotection.verdict.UrlVerdict
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FilterClientTest : CyanStandInTest() {

    @Test
    fun filterClientCategorizesUrlsAndWlans() {
        val client = activate().cyanHttpClient!!
        // The gambling URL is expected to be blocked outright: no warning, and a redirect to the
        // server's block page with the category name as the query.
        val blocked = client.categorizeUrl("http://casino.example/poker")
        assertFalse(blocked.isShowWarning)
        assertTrue(blocked.isBlocked && blocked.isAllowRedirect)
        assertEquals(2, blocked.category)
        assertEquals(server.baseUrl + "/blocked?category=gambling", blocked.redirectUrl)
        // An allowed URL still comes back with isShowWarning set. Category 6 is the one the news
        // host gets again in the cache test.
        val allowed = client.categorizeUrl("https://news.example/today")
        assertTrue(allowed.isShowWarning && !allowed.isBlocked && !allowed.shouldDeactivateApp2Phase())
        assertEquals(6, allowed.category)
        assertEquals(300000, allowed.score)
        // The server answers per network: the hotspot is expected unlocked and Home locked.
        assertFalse(client.checkWifi("00:11", "Public Hotspot").isLocked)
        assertTrue(client.checkWifi("00:12", "Home").isLocked)

        // UrlChecker turns the verdict into an attempt result. A blocked URL is refused and keeps
        // the server's redirect.
        val result = UrlChecker(context).checkUrl("http://adult.example/")
        assertFalse(result.isAttemptAllowed)
        assertEquals(server.baseUrl + "/blocked?category=adult", result.redirectUrl)
    }

    @Test
    fun refusedDeviceRaisesTheNotAuthorizedStatusAndAnAcceptedOneClearsIt() {
        val unit = activate()
        val notifications = shadowOf(context.getSystemService(android.app.NotificationManager::class.java))
        // This client uses the registered token but a wrong key. Its refusal should carry
        // UNAUTHORIZED and post one notification. The next accepted call from the real client is
        // expected to remove that notification.
        val intruder = FilterClient(server.registeredApps.single().appUserToken, "wrong key").also { it.initialize(context) }
        val refused = assertThrows(SmartProtectionException::class.java) { intruder.categorizeUrl("http://news.example/") }
        assertEquals(ExceptionCauses.UNAUTHORIZED, refused.causes)
        assertEquals(1, notifications.allNotifications.size)
        unit.cyanHttpClient!!.categorizeUrl("http://news.example/")
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun policiesCacheVerdictsUntilTheyExpire() {
        // Verdicts are cached for cacheMillis, 2000 ms here. Category changes on the server only
        // show once a cached entry is older than that.
        server.cacheMillis = 2000
        val unit = activate()
        val lena = server.parents[0].children[0]
        val policies = SafeInternetPolicies(context)
        val verdict = arrayOfNulls<UrlVerdict>(1)
        assertTrue(policies.checkUrl("http://news.example/a", verdict))
        assertEquals(6, verdict[0]!!.category)
        assertTrue(policies.checkUrl("https://www.google.com/search?q=a", null))
        // Both categories are blocked after the first lookups. news.example/b and the same Google
        // query q=a still hit cached allows, while the new query q=b has no cache entry and is
        // refused.
        lena.blockedCategories.addAll(listOf("news", "search"))
        // by host, but search engines by full URL
        assertTrue(policies.checkUrl("http://news.example/b", null))
        assertTrue(policies.checkUrl("https://www.google.com/search?q=a", null))
        assertFalse(policies.checkUrl("https://www.google.com/search?q=b", null))
        // 2100 ms exceeds the 2000 ms cache age, so news.example/c asks the server again and sees
        // its category blocked.
        Thread.sleep(2100)
        assertFalse(policies.checkUrl("http://news.example/c", null))
        // the server's deactivation reaches the device with the next verdict
        server.deactivateApp(server.registeredApps.single().appUserToken)
        policies.checkUrl("http://games.example/", null)
        assertFalse(unit.isAppActivated)
    }

    @Test
    fun wrongNonceIsRefused() {
        // This local server answers every path with a reply encrypted under the registered key,
        // carrying nonce -1. The refusal can then come only from the nonce.
        val forger = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        forger.createContext("/") { exchange ->
            val crypto = Crypto()
            crypto.init(server.registeredApps.single().appEncryptionKey, ByteArray(16))
            val reply = CryptoUtils.base64Encode(crypto.encrypt("nonce=-1&allow=true".toByteArray())).toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        forger.start()
        try {
            ControlUnit.config.cyanFilterServerBaseUrl = "http://127.0.0.1:" + forger.address.port
            val unit = activate()
            val refused = assertThrows(SmartProtectionException::class.java) { unit.cyanHttpClient!!.categorizeUrl("http://news.example/") }
            // A nonce failure carries no cause, unlike the HTTP status errors in
            // errorStatusesMapToTheirCauses.
            assertNull(refused.causes)
            // no verdict: the policies' answer, without a redirect
            val result = UrlChecker(context).checkUrl("http://news.example/")
            assertFalse(result.isAttemptAllowed)
            assertEquals("", result.redirectUrl)
        } finally {
            forger.stop(0)
        }
    }

    @Test
    fun errorStatusesMapToTheirCauses() {
        val http = HttpClient(server.baseUrl, TimeoutConnectionConfigurator(5000, 5000))
        fun cause(path: String, body: String) = assertThrows(SmartProtectionException::class.java) { http.post(path, body) }.causes
        // An empty userid and payload give BAD_REQUST. An unknown user gives UNAUTHORIZED and sets
        // notAuthorized. The NOT_FOUND that follows clears the flag again.
        assertEquals(ExceptionCauses.BAD_REQUST, cause("/cat", "userid=&payload="))
        assertEquals(ExceptionCauses.UNAUTHORIZED, cause("/cat", "userid=nobody&payload=AAAA"))
        assertTrue(http.notAuthorized)
        assertEquals(ExceptionCauses.NOT_FOUND, cause("/nothing", "x=1"))
        assertFalse(http.notAuthorized)
    }

    @Test
    fun offlineFilterBlocksAndRedirects() {
        // OfflineFilter needs no server. A host with PORN in upper case is still expected to be
        // blocked and sent to the fixed block page.
        val blocked = OfflineFilter.offlineUrlResult("http://free-PORN.example/")
        assertFalse(blocked.isShowWarning)
        assertEquals("http://www.blockpage.example/seite-geblockt/", blocked.redirectUrl)
        val allowed = OfflineFilter.offlineUrlResult("http://news.example/")
        assertTrue(allowed.isShowWarning)
        assertEquals("", allowed.redirectUrl)
        // With no server, the Home network is expected to be locked.
        assertTrue(OfflineFilter.offlineWlanResult("00:11", "Home").isLocked)
    }
}
