/*
 * Stand-in for the Cyan config/setup/filter server, which commands child devices: a plain HTTP
 * server on 127.0.0.1 that serves the setup and config REST paths and the filter server's /cat and
 * /wlan from one port, with its state in memory. It never hands out an antivirus licence.
 */
package com.mirito.stubs.cyanserver

import com.mirito.cyansmartprotection.security.AeSimpleSHA1
import com.mirito.cyansmartprotection.security.Crypto
import com.mirito.cyansmartprotection.security.CryptoException
import com.mirito.cyansmartprotection.security.CryptoUtils
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.UUID

/**
 * The Cyan server stand-in. One port serves all paths, so [baseUrl] is the setup, config and filter
 * server base URL alike. Parents and children come from [accountsFile]; everything else lives in
 * memory and is readable through the members below.
 *
 * Wire format. Every REST call is a POST of a JSON object to `/rest/json/securityappservice/v1/<name>`
 * and is answered 200 with a JSON object holding `resultCode` ("OK" or "ERROR") and, on ERROR,
 * `descriptionCode` and `description`. A body that is not a JSON object gives descriptionCode
 * INVALID_REQUEST; an unknown path gives 404.
 *
 * Setup server (parent session):
 * - `login/requestCyanOneTimePassword` {msisdn, productCode}: keeps a 6-digit one-time password for
 *   the parent (read it with [oneTimePassword]); UNKNOWN_USER for an msisdn without account.
 * - `login/getAuthenticationToken` {userId (the parent's msisdn), password, userToken,
 *   preAuthenticationMethod, postAuthenticationMethod, productCode, adminAccount}: accepts the
 *   account password, an unused one-time password sent as password, or a token issued before sent as
 *   userToken; answers {authenticationHeaders: {"X-CYAN-AUTHENTICATION-TOKEN": <new token>}}, else
 *   AUTHENTICATION_FAILED.
 * - `getProtectionCandidates` {} and `registerSecurityApp` {parentId, childMsisdn} need the headers
 *   authenticationHeaders gave (AUTHENTICATION_FAILED without a known token) and "X-CYAN-PRODUCT-CODE"
 *   naming a product code id the parent subscribed (AUTHENTICATED_USER_NOT_SUBSCRIBED_FOR_PRODUCT).
 *   getProtectionCandidates answers {subscribers: [{id, msisdn, pushChannelId}]} (the children);
 *   registerSecurityApp takes parentId as the subscriber id that list gave (the caller hands on the
 *   subscriber's id), registers a new device for that child of the authenticated parent
 *   (UNKNOWN_CHILD otherwise) and answers {appUserToken, appEncryptionKey}.
 *
 * Config server (registered device): header "X-CYAN-USER-TOKEN-AUTHENTICATION" holds
 * {"user_id": appUserToken, "password": SHA-1 hex of appUserToken + appEncryptionKey}, else
 * AUTHENTICATION_FAILED.
 * - `requestUnlockForChild` {appId} → [unlockRequests].
 * - `sendFailedLoginWarning` {} and `sendCriticalConfigurationWarning` {timeMillis...} → [warnings].
 * - `handleClockModification` {systemTimeChanged, timezoneChanged, deviceSystemTime} → [clockReports].
 * - `reportLocationSettings`, `updateLocation` (OPTION_NOT_SUBSCRIBED without location tracking),
 *   `serverNotification`, `reportMalwareDetection`, `reportServiceStartup`: the body → [reports].
 * - `getSubscriptionOptions` {} → {subscriptionOptions: {antivirus, locationTracking, webFiltering, appBlocking,
 *   appBlockingOverrideMode, appBlockingOverrideSeconds, appBlockingBrowserOverrideSeconds}}; a child without
 *   override options in accounts.json gets NONE and 0.
 * - `getAntivirusLicense` always answers ERROR with NO_LICENSE_AVAILABLE: the licence check stays in force.
 * - `synchronizeAppInfos` {lastAppInfosModificationTime, sendingCompleteList, deviceAppInfos: [app info
 *   objects with appId], systemTime, debugInfo}: the sent app infos are stored as sent; a complete list
 *   also drops the stored ones the device knew of (taken at or before lastAppInfosModificationTime) and
 *   no longer sends. Answers {addedOrChangedAppInfos (stored after lastAppInfosModificationTime and not
 *   sent now), removedAppInfos (removed after it), appInfosModificationTime, appInfosHash (SHA-1 hex of
 *   the stored app ids sorted and joined), serverTimeProcessingStart, filterActive (the child's
 *   webFiltering), timetable, nightrest (left out when the child has none)}.
 *
 * Filter server: POST `/cat` and `/wlan` with the form `userid=<appUserToken>&payload=<URL-encoded
 * base64 of AES(text)>`, AES by [Crypto] keyed with the appEncryptionKey and a zero IV, text
 * `nonce=<n>&url=<base64 url>` or `nonce=<n>&bssid=<base64>&ssid=<base64>`. The reply is base64 of
 * AES(`nonce=<n>&<options>`). /cat options: allow (false when the URL's category is blocked for the
 * child and it has webFiltering), category (id, 0 when none matches), cache ([cacheMillis]),
 * restartbrowser (blocked), localredirect ([allowLocalRedirect]), redirecturl (URL-encoded block page
 * `<baseUrl>/blocked?category=<name>`, only when blocked), deactivate=true after [deactivateApp].
 * Categories (matched by domain or URL keyword, see CATEGORIES): 1 adult, 2 gambling, 3 violence,
 * 4 social, 5 search, 6 news, 7 games. /wlan options: allow (false for an SSID the child's blockedWlans name). Missing userid, payload or
 * parameters give 400, an unknown userid or a payload that doesn't decrypt to `nonce=...` 403, other paths 404.
 * Paths under /blocked answer the HTML block page (so a base URL of baseUrl + "/blocked" gives replies
 * that are not JSON).
 */
class CyanServerStandIn @JvmOverloads constructor(accountsFile: File = File("stubs/com/mirito/stubs/cyanserver/accounts.json")) {
    private var server: HttpServer? = null
    private val random = SecureRandom()
    private val oneTimePasswords = HashMap<String, String>()
    private val tokens = HashMap<String, Parent>()
    private val apps = LinkedHashMap<String, RegisteredApp>()
    private val unlocks = ArrayList<UnlockRequest>()
    private val warningList = ArrayList<Received>()
    private val clocks = ArrayList<ClockReport>()
    private val reportList = ArrayList<Received>()

    val parents: List<Parent> = readAccounts(accountsFile)

    /** How long the filter lets a device cache a verdict, in milliseconds. */
    @Volatile
    var cacheMillis = 300_000

    /** Whether the filter lets a device rewrite the block page with its local redirect rules. */
    @Volatile
    var allowLocalRedirect = true

    val baseUrl: String
        get() = "http://127.0.0.1:" + server!!.address.port

    val registeredApps: List<RegisteredApp>
        @Synchronized get() = apps.values.toList()
    val unlockRequests: List<UnlockRequest>
        @Synchronized get() = unlocks.toList()
    val warnings: List<Received>
        @Synchronized get() = warningList.toList()
    val clockReports: List<ClockReport>
        @Synchronized get() = clocks.toList()
    val reports: List<Received>
        @Synchronized get() = reportList.toList()

    fun start(port: Int) {
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        httpServer.createContext("/") { exchange -> handle(exchange) }
        httpServer.start()
        server = httpServer
    }

    fun stop() {
        server?.stop(0)
    }

    /** The one-time password last sent to the parent's msisdn and not used yet. */
    @Synchronized
    fun oneTimePassword(msisdn: String): String? = oneTimePasswords[msisdn]

    /** The device's stored app infos, copies. */
    @Synchronized
    fun appInfos(appUserToken: String): List<JSONObject> = apps.getValue(appUserToken).appInfos.values.map { JSONObject(it.json.toString()) }

    @Synchronized
    fun appInfosHash(appUserToken: String): String = hash(apps.getValue(appUserToken))

    /** The parent adds or changes an app info of the device; its next sync receives it. */
    @Synchronized
    fun putAppInfo(appUserToken: String, appInfo: JSONObject) {
        val app = apps.getValue(appUserToken)
        val appId = appInfo.getString("appId")
        app.appInfos[appId] = AppInfoEntry(JSONObject(appInfo.toString()), tick(app))
        app.removedAppInfos.remove(appId)
    }

    /** The parent removes an app info of the device; its next sync is told. */
    @Synchronized
    fun removeAppInfo(appUserToken: String, appId: String) {
        remove(apps.getValue(appUserToken), appId)
    }

    /** The parent removes the device: the filter tells it to deactivate. */
    @Synchronized
    fun deactivateApp(appUserToken: String) {
        apps.getValue(appUserToken).deactivated = true
    }

    private class Reply(val status: Int, val type: String, val body: String)

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val body = it.requestBody.readBytes().toString(Charsets.UTF_8)
            val reply = synchronized(this) { route(it.requestURI.path, it.requestHeaders, body) }
            val bytes = reply.body.toByteArray(Charsets.UTF_8)
            it.responseHeaders.set("Content-Type", reply.type)
            it.sendResponseHeaders(reply.status, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    private fun route(path: String, headers: Headers, body: String): Reply {
        if (path == "/cat" || path == "/wlan") {
            return filter(path, body)
        }
        if (path.startsWith("/blocked")) {
            return Reply(200, "text/html", BLOCK_PAGE)
        }
        val reply = if (path.startsWith(REST)) rest(path.substring(REST.length), headers, body) else null
        return if (reply == null) Reply(404, TEXT, "not found") else Reply(200, "application/json", reply.toString())
    }

    private fun rest(name: String, headers: Headers, body: String): JSONObject? {
        val request = try {
            JSONObject(body)
        } catch (e: JSONException) {
            return error("INVALID_REQUEST", "the request is not a JSON object")
        }
        return when (name) {
            "login/requestCyanOneTimePassword" -> requestOneTimePassword(request)
            "login/getAuthenticationToken" -> getAuthenticationToken(request)
            "getProtectionCandidates", "registerSecurityApp" -> {
                val parent = tokens[headers.getFirst(AUTH_TOKEN_HEADER)]
                when {
                    parent == null -> error(AUTHENTICATION_FAILED, "not authenticated")
                    (headers.getFirst(PRODUCT_CODE_HEADER)?.toIntOrNull() ?: -1) !in parent.productCodes ->
                        error("AUTHENTICATED_USER_NOT_SUBSCRIBED_FOR_PRODUCT", "no subscription for this product")
                    name == "getProtectionCandidates" -> ok().put("subscribers", JSONArray(parent.children.map {
                        JSONObject().put("id", it.id).put("msisdn", it.msisdn).put("pushChannelId", it.pushChannelId)
                    }))
                    else -> registerSecurityApp(parent, request)
                }
            }
            in DEVICE_CALLS -> {
                val app = authenticatedApp(headers)
                if (app == null) error(AUTHENTICATION_FAILED, "wrong device credentials") else deviceCall(name, app, request)
            }
            else -> null
        }
    }

    private fun requestOneTimePassword(request: JSONObject): JSONObject {
        val parent = parents.find { it.msisdn == request.optString("msisdn") } ?: return error("UNKNOWN_USER", "no account for this number")
        oneTimePasswords[parent.msisdn] = String.format("%06d", random.nextInt(1_000_000))
        return ok()
    }

    private fun getAuthenticationToken(request: JSONObject): JSONObject {
        val parent = parents.find { it.msisdn == request.optString("userId") }
        val password = request.optString("password")
        val userToken = request.optString("userToken")
        if (parent == null || !(password == parent.password || oneTimePasswords.remove(parent.msisdn, password) || tokens[userToken] == parent)) {
            return error(AUTHENTICATION_FAILED, "wrong user name or password")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = parent
        return ok().put("authenticationHeaders", JSONObject().put(AUTH_TOKEN_HEADER, token))
    }

    private fun registerSecurityApp(parent: Parent, request: JSONObject): JSONObject {
        val child = parent.children.find { it.id == request.optLong("parentId") && it.msisdn == request.optString("childMsisdn") }
            ?: return error("UNKNOWN_CHILD", "no such child of the authenticated parent")
        val app = RegisteredApp(UUID.randomUUID().toString(), UUID.randomUUID().toString(), parent, child)
        apps[app.appUserToken] = app
        return ok().put("appUserToken", app.appUserToken).put("appEncryptionKey", app.appEncryptionKey)
    }

    private fun authenticatedApp(headers: Headers): RegisteredApp? {
        val auth = try {
            JSONObject(headers.getFirst(DEVICE_AUTH_HEADER) ?: return null)
        } catch (e: JSONException) {
            return null
        }
        val app = apps[auth.optString("user_id")] ?: return null
        return if (AeSimpleSHA1.SHA1(app.appUserToken + app.appEncryptionKey) == auth.optString("password")) app else null
    }

    private fun deviceCall(name: String, app: RegisteredApp, request: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        when (name) {
            "requestUnlockForChild" -> unlocks.add(UnlockRequest(app, request.getString("appId"), now))
            "sendFailedLoginWarning", "sendCriticalConfigurationWarning" -> warningList.add(Received(app, name, request, now))
            "handleClockModification" -> clocks.add(ClockReport(app, request.getLong("deviceSystemTime"),
                request.getBoolean("systemTimeChanged"), request.getBoolean("timezoneChanged")))
            "getSubscriptionOptions" -> return ok().put("subscriptionOptions", app.child.options.toJson())
            "getAntivirusLicense" -> return error("NO_LICENSE_AVAILABLE", "no antivirus licence is handed out")
            "synchronizeAppInfos" -> return synchronizeAppInfos(app, request, now)
            "updateLocation" -> {
                if (!app.child.options.locationTracking) {
                    return error("OPTION_NOT_SUBSCRIBED", "location tracking is not subscribed")
                }
                reportList.add(Received(app, name, request, now))
            }
            else -> reportList.add(Received(app, name, request, now))
        }
        return ok()
    }

    private fun synchronizeAppInfos(app: RegisteredApp, request: JSONObject, start: Long): JSONObject {
        val since = request.getLong("lastAppInfosModificationTime")
        val sent = request.getJSONArray("deviceAppInfos")
        val sentIds = HashSet<String>()
        for (i in 0 until sent.length()) {
            val appInfo = sent.getJSONObject(i)
            val appId = appInfo.getString("appId")
            sentIds.add(appId)
            app.appInfos[appId] = AppInfoEntry(appInfo, tick(app))
            app.removedAppInfos.remove(appId)
        }
        if (request.getBoolean("sendingCompleteList")) {
            for ((appId, entry) in app.appInfos.entries.toList()) {
                if (appId !in sentIds && entry.modified <= since) {
                    remove(app, appId)
                }
            }
        }
        return ok().put("addedOrChangedAppInfos", JSONArray(app.appInfos.filter { it.key !in sentIds && it.value.modified > since }.map { it.value.json }))
            .put("removedAppInfos", JSONArray(app.removedAppInfos.values.filter { it.modified > since }.map { it.json }))
            .put("appInfosModificationTime", app.appInfosModificationTime)
            .put("appInfosHash", hash(app))
            .put("serverTimeProcessingStart", start)
            .put("filterActive", app.child.options.webFiltering)
            .putOpt("timetable", app.child.timetable)
            .putOpt("nightrest", app.child.nightrest)
    }

    private fun filter(path: String, body: String): Reply {
        val form = params(body).mapValues { URLDecoder.decode(it.value, "UTF-8") }
        val userId = form["userid"]
        val payload = form["payload"]
        if (userId.isNullOrEmpty() || payload == null) {
            return Reply(400, TEXT, "userid and payload required")
        }
        val app = apps[userId] ?: return Reply(403, TEXT, "unknown user")
        val crypto = Crypto()
        crypto.init(app.appEncryptionKey, ByteArray(16))
        val text = try {
            String(crypto.decrypt(CryptoUtils.base64Decode(payload)), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            return Reply(400, TEXT, "payload is not base64")
        } catch (e: CryptoException) {
            return Reply(403, TEXT, "decryption failed")
        }
        if (!text.startsWith("nonce=")) {
            return Reply(403, TEXT, "decryption failed")
        }
        val request = params(text)
        val options = try {
            if (path == "/cat") categorize(app, decode(request.getValue("url"))) else "allow=" + (decode(request.getValue("ssid")) !in app.child.blockedWlans)
        } catch (e: Exception) {
            return Reply(400, TEXT, "parameters missing")
        }
        val nonce = request["nonce"]
        return Reply(200, TEXT, CryptoUtils.base64Encode(crypto.encrypt("nonce=$nonce&$options".toByteArray(Charsets.UTF_8))))
    }

    private fun categorize(app: RegisteredApp, url: String): String {
        val host = url.substringAfter("//").substringBefore('/').substringBefore(':').lowercase()
        val category = CATEGORIES.find { c -> c.domains.any { host == it || host.endsWith(".$it") } || c.keywords.any { url.lowercase().contains(it) } }
        val blocked = app.child.options.webFiltering && category != null && category.name in app.child.blockedCategories
        var options = "allow=${!blocked}&category=${category?.id ?: 0}&cache=$cacheMillis&restartbrowser=$blocked&localredirect=$allowLocalRedirect"
        if (blocked) {
            options += "&redirecturl=" + URLEncoder.encode("$baseUrl/blocked?category=${category.name}", "UTF-8")
        }
        if (app.deactivated) {
            options += "&deactivate=true"
        }
        return options
    }

    private fun tick(app: RegisteredApp): Long {
        app.appInfosModificationTime = maxOf(System.currentTimeMillis(), app.appInfosModificationTime + 1)
        return app.appInfosModificationTime
    }

    private fun remove(app: RegisteredApp, appId: String) {
        val entry = app.appInfos.remove(appId) ?: return
        app.removedAppInfos[appId] = AppInfoEntry(entry.json, tick(app))
    }

    private fun hash(app: RegisteredApp): String = AeSimpleSHA1.SHA1(app.appInfos.keys.sorted().joinToString(""))

    private fun decode(base64: String) = String(CryptoUtils.base64Decode(base64), Charsets.UTF_8)

    private fun params(text: String): Map<String, String> =
        text.split('&').filter { it.contains('=') }.associate { it.substringBefore('=') to it.substringAfter('=') }

    private fun ok(): JSONObject = JSONObject().put("resultCode", "OK")

    private fun error(descriptionCode: String, description: String): JSONObject =
        JSONObject().put("resultCode", "ERROR").put("descriptionCode", descriptionCode).put("description", description)

    private class Category(val id: Int, val name: String, val domains: List<String>, val keywords: List<String>)

    private companion object {
        const val REST = "/rest/json/securityappservice/v1/"
        const val AUTH_TOKEN_HEADER = "X-CYAN-AUTHENTICATION-TOKEN"
        const val PRODUCT_CODE_HEADER = "X-CYAN-PRODUCT-CODE"
        const val DEVICE_AUTH_HEADER = "X-CYAN-USER-TOKEN-AUTHENTICATION"
        const val AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED"
        const val TEXT = "text/plain"
        const val BLOCK_PAGE = "<html><body><h1>Blocked</h1><p>This page is blocked by parental control.</p></body></html>"
        val DEVICE_CALLS = setOf("requestUnlockForChild", "sendFailedLoginWarning", "sendCriticalConfigurationWarning",
            "handleClockModification", "getSubscriptionOptions", "getAntivirusLicense", "synchronizeAppInfos",
            "reportLocationSettings", "updateLocation", "serverNotification", "reportMalwareDetection", "reportServiceStartup")
        val CATEGORIES = listOf(
            Category(1, "adult", listOf("adult.example"), listOf("sex", "porn", "xxx")),
            Category(2, "gambling", listOf("casino.example", "bet.example"), listOf("casino", "poker")),
            Category(3, "violence", listOf("weapons.example"), listOf("gore")),
            Category(4, "social", listOf("facebook.com", "instagram.com", "tiktok.com"), emptyList()),
            Category(5, "search", listOf("google.com", "bing.com", "duckduckgo.com"), emptyList()),
            Category(6, "news", listOf("news.example", "tagesschau.de"), emptyList()),
            Category(7, "games", listOf("games.example", "roblox.com"), emptyList()))
    }
}
