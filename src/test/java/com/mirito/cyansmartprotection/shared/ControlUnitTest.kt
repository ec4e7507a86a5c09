/*
 * Runs the ControlUnit and CyanServerClient flows against the base class's test server. The flows
 * are parent login, choosing and registering a subscriber, activation and its grants, a restarted
 * process, and deactivation. Further tests cover the server client's reporting calls, SMS
 * one-time-password login, and how unreadable or absent replies are reported. Later tests fetch
 * the client with CyanServerClient.getInstance after activate(). The last test reroutes
 * ControlUnit.config URLs and swaps in a ProviderIntegration through CyanServerClient.init to see
 * what that provider is given.
 */
package com.mirito.cyansmartprotection.shared

import android.content.Context
import android.content.ContextWrapper
import com.mirito.cyansmartprotection.CyanStandInTest
import com.mirito.cyansmartprotection.InitService
import com.mirito.cyansmartprotection.api.shared.AppInfo
import com.mirito.cyansmartprotection.api.shared.GrantedState
import com.mirito.cyansmartprotection.filter.CyanServerClient
import com.mirito.providerintegrationapi.api.AuthenticationData
import com.mirito.providerintegrationapi.api.AuthenticationMethod
import com.mirito.providerintegrationapi.api.ProviderErrorResult
import com.mirito.providerintegrationapi.api.ProviderIntegration
import com.mirito.providerintegrationapi.utils.SmsAuthHelper
import com.mirito.cyansmartprotection.security.AeSimpleSHA1
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlUnitTest : CyanStandInTest() {

    @Test
    fun controlUnitLogsInRegistersActivatesAndDeactivates() {
        val first = ControlUnit.getInstance(context, null)
        // A wrong password fails, and only the PRODUCT, PARENT, PASSWORD triple logs in.
        assertFalse(first.authenticate(PRODUCT, PARENT, "wrong").isOk())
        assertTrue(first.authenticate(PRODUCT, PARENT, PASSWORD).isOk())
        val candidates = first.getProtectionCandidates()
        assertEquals(listOf("+4915120000001", "+4915120000002"), candidates.subscribers.map { it.msisdn })
        val paul = candidates.subscribers[1]
        // Registering the second subscriber returns a token and key but does not activate.
        // activateApp with those two does, and sets the grants checked below.
        val registration = first.registerSecurityApp(paul.id, paul.msisdn)
        assertTrue(registration.isOk)
        assertFalse(first.isAppActivated)

        assertTrue(first.activateApp(registration.appUserToken, registration.appEncryptionKey))
        assertTrue(first.isAppActivated && first.isWebFilteringAllowed && first.cyanHttpClient != null)
        val grants = InitService.getGrants(context)
        assertTrue(grants.antiVirusGranted && grants.webFilterGranted && !grants.locationTrackingGranted && !grants.appBlockingGranted)
        assertFalse(first.loadModulePreferences()!!.isAppBlockingEnabled)
        assertEquals(context.packageName, first.ownPackagename)

        // a new process of the activated device talks to the server at once
        val restarted = object : ContextWrapper(context) {
            // Returning itself from getApplicationContext gives getInstance a context distinct
            // from the first one's, as a new process would.
            override fun getApplicationContext(): Context = this
        }
        val unit = ControlUnit.getInstance(restarted, null)
        assertTrue(unit.isAppActivated && unit.cyanHttpClient != null)
        assertTrue(unit.requestUnlockForChild("com.example.game")!!.isOk)
        // The server records the unlock request by app id, and the failed-login warning by kind.
        assertEquals("com.example.game", server.unlockRequests.single().appId)
        assertTrue(unit.sendFailedLoginWarning()!!.isOk)
        assertEquals("sendFailedLoginWarning", server.warnings.single().kind)

        // After deactivation, getProtectionCandidates is expected to fail as well.
        unit.deactivateApp()
        assertFalse(unit.isAppActivated || unit.isWebFilteringAllowed)
        assertNull(unit.cyanHttpClient)
        assertFalse(InitService.getGrants(context).webFilterGranted)
        assertFalse(unit.getProtectionCandidates().isOk)
    }

    @Test
    fun serverClientCallsReachTheServer() {
        activate()
        val client = CyanServerClient.getInstance()!!
        val app = server.registeredApps.single()
        // activation starts the app-info sync: its first list reaches the server before the calls below
        repeat(500) { if (server.appInfos(app.appUserToken).isEmpty()) Thread.sleep(20) }
        val deviceApps = server.appInfos(app.appUserToken).map { it.getString("appId") }
        // The test expects a null argument to be left out of the warning JSON rather than sent as
        // null. The SD-card time is one such argument.
        assertTrue(client.sendCriticalConfigurationWarning(10L, null, null, 40L)!!.isOk)
        val warning = server.warnings.single().body
        assertEquals(40L, warning.getLong("timeMillisLocationPermissionProblem"))
        assertFalse(warning.has("timeMillisSdCardPermissionProblem"))

        val apps = listOf(AppInfo("b.app", "B", false, null, GrantedState.GRANTED, true),
            AppInfo("a.app", "A", true, null, GrantedState.NOT_GRANTED, true))
        // The returned hash is SHA-1 of all app ids, sorted and joined with no separator,
        // including the device's list from activation. For the ids a.app and b.app alone it would
        // be SHA1("a.appb.app").
        val sync = client.synchronizeAppInfos(1000L, apps, true, 0L, null)!!
        assertTrue(sync.isOk && sync.isFilterActive)
        assertEquals(AeSimpleSHA1.SHA1((deviceApps + "a.app" + "b.app").sorted().joinToString("")), sync.appInfosHash)
        // GrantedState is expected to reach the server by its name.
        assertEquals("NOT_GRANTED", server.appInfos(app.appUserToken).first { it.getString("appId") == "a.app" }.getString("granted"))
        assertTrue(sync.nightrest!!.enabled && sync.timetable!!.enabled)

        assertTrue(client.reportLocationSettings(true, false)!!.isOk)
        assertTrue(client.updateLocation(52.5, 13.4, 20.0, 5000L)!!.isOk)
        // updateLocation's last argument is sent as time, and reportServiceStartup's as
        // startupTime.
        assertEquals(5000L, server.reports.first { it.kind == "updateLocation" }.body.getLong("time"))
        assertTrue(client.sendRequest("/rest/json/securityappservice/v1/serverNotification", mapOf("code" to "x"))!!.isOk)
        client.reportServiceStartup(9L)
        assertEquals(9L, server.reports.first { it.kind == "reportServiceStartup" }.body.getLong("startupTime"))
        assertTrue(client.handleClockModification(7L, true, false)!!.isOk)
        assertTrue(server.clockReports.single().systemTimeChanged)
        assertFalse(client.getAntiVirusLicense()!!.isOk)
        assertTrue(client.getSubscriptionOptions()!!.subscriptionOptions.locationTracking)
    }

    @Test
    fun smsAuthHelperLogsInWithOneTimePassword() {
        // SmsAuthHelper works from the base URL alone, with no activation. An unknown number gets
        // no one-time password.
        val helper = SmsAuthHelper(server.baseUrl)
        assertTrue(helper.requestCyanOneTimePassword(PARENT, PRODUCT).isOk())
        assertFalse(helper.requestCyanOneTimePassword("+49000", PRODUCT).isOk())
        val otp = server.oneTimePassword(PARENT)!!
        fun login(password: String) = helper.getAuthenticationToken(context, AuthenticationData(server.baseUrl, PARENT, password,
            null, AuthenticationMethod.ONE_TIME_PASSWORD, AuthenticationMethod.TOKEN, PRODUCT, true))
        val result = login(otp)
        assertTrue(result.isOk())
        assertEquals(1, result.authenticationHeaders.size)
        // The same one-time password is refused a second time.
        assertFalse(login(otp).isOk())
    }

    @Test
    fun failedRepliesAndCredentials() {
        activate()
        val client = CyanServerClient.getInstance()!!
        val app = server.registeredApps.single()
        // the auth header carries SHA-1(user id + token): a wrong token is refused
        client.setCredentials(app.appUserToken, "wrong")
        assertEquals("AUTHENTICATION_FAILED", client.sendFailedLoginWarning()!!.descriptionCode)
        client.setCredentials(app.appUserToken, app.appEncryptionKey)
        assertTrue(client.sendFailedLoginWarning()!!.isOk)

        // a reply that isn't JSON: null, and an ERROR that the provider may read as a failed login
        val unit = ControlUnit.getInstance(context, null)
        // Both base URLs now lead to a path whose reply isn't JSON. The client calls give null.
        // protectionCandidates is an error that, with the provider in place so far, asks for no
        // reauthentication.
        ControlUnit.config.cyanConfigServerBaseUrl = server.baseUrl + "/blocked"
        ControlUnit.config.setupServerBaseUrl = server.baseUrl + "/blocked"
        assertNull(client.requestUnlockForChild("a.b"))
        assertNull(client.synchronizeAppInfos(0L, emptyList(), false, 0L, "x"))
        assertFalse(client.protectionCandidates.isReauthenticationRequired)
        val seen = ArrayList<String>()
        // This provider records each unknown reply and calls it a failed login. The next
        // candidates result is expected to turn that into isReauthenticationRequired.
        CyanServerClient.init(object : ProviderIntegration {
            override fun handleUnknownServerResponse(url: String, headers: Map<String, String>, jsonRequest: String, jsonResponse: String): ProviderErrorResult {
                seen.add(jsonResponse)
                return ProviderErrorResult.AUTHENTICATION_FAILED
            }
        })
        val candidates = CyanServerClient.getInstance()!!.protectionCandidates
        assertFalse(candidates.isOk)
        assertTrue(candidates.isReauthenticationRequired)
        assertTrue(seen.single().contains("Blocked"))
        // no reply at all (the call failed): an ERROR result, the provider given empty text
        ControlUnit.config.setupServerBaseUrl = server.baseUrl + "/missing"
        assertFalse(unit.getProtectionCandidates().isOk)
        assertEquals("", seen.last())
        // Registration through the same missing setup path fails too.
        assertFalse(unit.registerSecurityApp(1L, "+49").isOk)
    }
}
