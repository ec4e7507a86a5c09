/*
 * Talks to the filter server for URL categorization and Wi-Fi checks, or answers from
 * OfflineFilter when the offline flag is set. initialize must run first; it builds the HttpClient
 * from the CyanConfig timeouts and base URL. The userId and token from the second constructor are
 * then used by postEncrypted, which encrypts each request with a random nonce, posts it, and
 * decrypts and nonce-checks the reply. categorizeUrl and checkWifi send Base64 values, parse the
 * key=value reply into a verdict or settings object, and let applyOption handle the keys both
 * share. Transport, crypto and parse failures all surface as SmartProtectionException with
 * CONNECTION_ERROR.
 */
package com.mirito.cyansmartprotection.filter

import android.content.Context
import com.mirito.antivirus4android.api.Logger
import com.mirito.cyansmartprotection.config.CyanConfig
import com.mirito.cyansmartprotection.error.SmartProtectionException
import com.mirito.cyansmartprotection.internet.UrlUtils
import com.mirito.cyansmartprotection.security.Crypto
import com.mirito.cyansmartprotection.security.CryptoException
import com.mirito.cyansmartprotection.security.CryptoUtils
import com.mirito.cyansmartprotection.shared.ExceptionCauses
import com.mirito.cyansmartprotection.verdict.LockableSettings
import com.mirito.cyansmartprotection.verdict.ProtectionSettings
import com.mirito.cyansmartprotection.verdict.UrlVerdict
import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.StringTokenizer

internal class FilterClient {

    /**
     * Sent as the plain userid form parameter next to the encrypted payload; stays empty when the
     * no-argument constructor is used.
     */
    private var userId: String = ""
    /**
     * Key for Crypto.init; it is null after the no-argument constructor, so online calls from such
     * an instance fail at token!! and end as CONNECTION_ERROR.
     */
    private var token: String? = null
    /**
     * One generator per client, drawn from for every request nonce.
     */
    private val secureRandom: SecureRandom = SecureRandom()
    /**
     * Set only by initialize; postEncrypted dereferences it with !!, so online calls need
     * initialize first.
     */
    private var server: HttpClient? = null
    private var offline: Boolean = false

    constructor() {
        this.offline = false
    }

    constructor(userId: String, token: String) : this() {
        this.userId = userId
        this.token = token
    }

    /**
     * Handles the keys common to URL and Wi-Fi replies and returns true when it consumed the key,
     * so callers skip their own matching. Boolean.parseBoolean treats anything but a
     * case-insensitive "true", null included, as false; Integer.parseInt throws on a non-number,
     * which callers turn into CONNECTION_ERROR.
     */
    private fun applyOption(settings: ProtectionSettings, key: String, value: String?): Boolean {
        if (key == "deactivate") {
            settings.setEnabled(java.lang.Boolean.parseBoolean(value))
            return true
        }

        if (key == "deactivate_recheck") {
            settings.setPriority(Integer.parseInt(value))
            return true
        }

        // Hidden and enabled both take the same value here, so deinstall=true sets both to true.
        if (key == "deinstall") {
            val deinstall = java.lang.Boolean.parseBoolean(value)
            settings.setHidden(deinstall)
            settings.setEnabled(deinstall)
            return true
        }

        // unknown option
        return false
    }

    /**
     * Round trip shared by both requests: the nonce is prepended to data, the whole text is
     * encrypted and Base64-encoded, and the result is posted URL-encoded. A null reply throws
     * CONNECTION_ERROR, and a decrypt failure is logged with the raw reply and rethrown.
     */
    @Throws(SmartProtectionException::class, HttpException::class, CryptoException::class, IOException::class)
    private fun postEncrypted(path: String, data: String): String {
        val iv = ByteArray(16)

        val crypto = Crypto()
        crypto.init(token!!, iv)

        // The nonce lies in 0..9999999, for example 42, and the reply must echo it.
        val nonce = secureRandom.nextInt(10000000)
        val text = UrlUtils.prependQueryParam(data, "nonce", nonce.toString())
        val encryptedData = crypto.encrypt(text.toByteArray())

        val b64 = CryptoUtils.base64Encode(encryptedData)
        val params = "userid=$userId&payload=" + URLEncoder.encode(b64, "UTF-8")
        val responseEnc: String = server!!.post(path, params) ?: run {
            Logger.error("No data received from server")
            throw SmartProtectionException(
                "No data received from server",
                ExceptionCauses.CONNECTION_ERROR
            )
        }
        var decrypted: ByteArray? = null
        try {
            decrypted = crypto.decrypt(CryptoUtils.base64Decode(responseEnc))
        } catch (ex: Exception){
            Logger.error("Decode exception of String $responseEnc", ex)
            throw ex;
        }
        val response = String(decrypted!!)

        // the server echoes the request nonce ahead of the payload
        if (!response.contains("nonce=$nonce")) {
            Logger.error("Wrong nonce set.")
            throw SmartProtectionException("Unexpected nonce")
        }

        // Cuts the length of "nonce=N&" off the front, so "nonce=42&category=3" becomes
        // "category=3". This depends on the echo being the leading parameter, as the comment above
        // says.
        return response.substring("nonce=$nonce&".length)
    }

    /**
     * In offline mode this answers from OfflineFilter without a network call. Online, the URL goes
     * Base64-encoded as url to /cat, and each key=value pair of the reply sets one UrlVerdict
     * field. Unknown keys are ignored, and a repeated key keeps its last value.
     */
    @Throws(SmartProtectionException::class)
    fun categorizeUrl(url: String): UrlVerdict {
        if (offline) {
            return OfflineFilter.offlineUrlResult(url)
        }

        try {
            val url64: String = CryptoUtils.base64Encode(url.toByteArray())
            val response = postEncrypted("/cat", "url=$url64")

            val result: UrlVerdict = UrlVerdict()

            val tokenizer: StringTokenizer = StringTokenizer(response, "&")
            while (tokenizer.hasMoreTokens()) {
                val keyval = tokenizer.nextToken()
                // Limit 2 keeps any further '=' inside the value, such as Base64 padding; a token
                // without '=' is skipped.
                val split: Array<String> = keyval.split("=".toRegex(), 2).toTypedArray()
                if (split.size != 2) {
                    continue
                }
                val key = split[0]
                val value = split[1]

                if (applyOption(result, key, value)) {
                    continue
                }

                if (key == "allow") {
                    result.isShowWarning = value.toBoolean()
                } else if (key == "category") {
                    result.category = value.toInt()
                } else if (key == "youtubecategory") {
                    result.clearCounter(value.toInt())
                } else if (key == "cache") {
                    result.score = value.toInt()
                } else if (key == "redirecturl") {
                    val decodedUrl = URLDecoder.decode(value, "UTF-8")
                    result.redirectUrl = decodedUrl
                } else if (key == "restartbrowser") {
                    result.isBlocked = value.toBoolean()
                } else if (key == "localredirect") {
                    result.isAllowRedirect = value.toBoolean()
                }
            }
            return result
        } catch (exception: SmartProtectionException) {
            throw exception
        } catch (exception: HttpException) {
            Logger.error("HttpClientException caught: ${exception.toString()}")
            throw SmartProtectionException(ExceptionCauses.CONNECTION_ERROR)
        } catch (exception: CryptoException) {
            Logger.error("CryptoException caught: $exception")
            throw SmartProtectionException(ExceptionCauses.CONNECTION_ERROR)
        } catch (exception: IOException) {
            Logger.error("IOException caught: $exception")
            throw SmartProtectionException(ExceptionCauses.CONNECTION_ERROR)
        } catch (exception: Exception) {
            Logger.error("Exception caught: $exception")
            throw SmartProtectionException(ExceptionCauses.CONNECTION_ERROR)
        }
    }

    /**
     * Sends the Base64 bssid and ssid to /wlan and maps the reply onto LockableSettings, where
     * allow sets the locked flag; offline, it returns OfflineFilter's always-locked result.
     */
    @Throws(SmartProtectionException::class)
    fun checkWifi(bssid: String, ssid: String): LockableSettings {
        if (offline) {
            return OfflineFilter.offlineWlanResult(bssid, ssid)
        }

        try {
            val bssid64: String = CryptoUtils.base64Encode(bssid.toByteArray())
            val ssid64: String = CryptoUtils.base64Encode(ssid.toByteArray())
            val requestData: String = "bssid=" + bssid64 + "&" + "ssid=" + ssid64
            val response = postEncrypted("/wlan", requestData)

            val settings: LockableSettings = LockableSettings()
            // Splitting on both '=' and '&' reads keys and values in turn, so a value cannot
            // contain '='. An odd token count makes nextToken throw, which ends as
            // CONNECTION_ERROR.
            val tokenizer: StringTokenizer = StringTokenizer(response, "=&")
            while (tokenizer.hasMoreTokens()) {
                val key: String = tokenizer.nextToken()
                val value: String = tokenizer.nextToken()

                if (applyOption(settings, key, value)) {
                    continue
                }
                if (key == "allow") {
                    settings.setLocked(value.toBoolean())
                }

            }
            return settings
        } catch (exception: SmartProtectionException) {
            throw exception
        } catch (exception: HttpException) {
            Logger.error("HttpClientException caught: ${exception.toString()}")
            throw SmartProtectionException(ExceptionCauses.CONNECTION_ERROR)
        } catch (exception: CryptoException) {
            Logger.error("CryptoException caught: $exception")
            throw SmartProtectionException(ExceptionCauses.CONNECTION_ERROR)
        } catch (exception: IOException) {
            Logger.error("IOException caught: $exception")
            throw SmartProtectionException(ExceptionCauses.CONNECTION_ERROR)
        } catch (exception: Exception){
                Logger.error("Exception caught: $exception")
                throw SmartProtectionException(ExceptionCauses.CONNECTION_ERROR)
        }
    }

    /**
     * Builds a new HttpClient on every call from the shared CyanConfig; when offline it returns at
     * once and leaves server null.
     */
    fun initialize(context: Context) {
        if (offline) {
            return
        }

        val config: CyanConfig = CyanConfig.instance
        val connTimeout: Int = config.connectionTimeout
        val readTimeout: Int = config.readTimeout
        val url: String = config.cyanFilterServerBaseUrl
        val connectionConfigurator = TimeoutConnectionConfigurator(connTimeout, readTimeout)
        server = HttpClient(url, connectionConfigurator)
    }

    /**
     * False until initialize has created a server; after that it reports the client's
     * notAuthorized flag.
     */
    fun isAvailable(): Boolean {
        return server != null && server!!.notAuthorized
    }

}
