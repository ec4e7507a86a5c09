package com.mirito.cyansmartprotection.filter

import android.os.Build
import com.mirito.antivirus4android.api.Logger
import com.mirito.cyansmartprotection.api.input.RegisterSecurityAppInput
import com.mirito.cyansmartprotection.api.internal.ReportLocationSettingsInput
import com.mirito.cyansmartprotection.api.internal.ReportLocationSettingsResult
import com.mirito.cyansmartprotection.api.internal.ReportServiceStartupInput
import com.mirito.cyansmartprotection.api.internal.RequestUnlockForChildResult
import com.mirito.cyansmartprotection.api.internal.SendCriticalConfigurationWarningResult
import com.mirito.cyansmartprotection.api.internal.SendFailedLoginWarningResult
import com.mirito.cyansmartprotection.api.internal.SynchronizeAppInfosResult
import com.mirito.cyansmartprotection.api.internal.UpdateLocationInput
import com.mirito.cyansmartprotection.api.internal.UpdateLocationResult
import com.mirito.cyansmartprotection.api.result.GetAntiVirusLicenseResult
import com.mirito.cyansmartprotection.api.result.GetProtectionCandidatesResult
import com.mirito.cyansmartprotection.api.result.GetSubscriptionOptionsResult
import com.mirito.cyansmartprotection.api.result.RegisterSecurityAppResult
import com.mirito.cyansmartprotection.api.result.Result
import com.mirito.cyansmartprotection.api.result.ResultCode
import com.mirito.cyansmartprotection.api.shared.AppInfo
import com.mirito.cyansmartprotection.config.CyanConfig
import com.mirito.cyansmartprotection.security.AeSimpleSHA1
import com.mirito.cyansmartprotection.shared.ControlUnit
import com.mirito.providerintegrationapi.api.ProductCode
import com.mirito.providerintegrationapi.api.ProviderErrorResult
import com.mirito.providerintegrationapi.api.ProviderIntegration
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Process-wide client created by init; getInstance returns null until init runs, and each init
 * replaces the instance along with its headers and credentials. Request methods catch every
 * exception, log it and return null, so callers must treat null as failure.
 */
class CyanServerClient private constructor(private var providerIntegration: ProviderIntegration?) {
    /**
     * Custom headers go only into setup-server requests built by buildBaseHeaders; requests to the
     * config server never carry them.
     */
    private val headers = HashMap<String, String>()
    private var userId: String? = null
    /**
     * Holds the SHA-1 of userId followed by the token. It stays null until setCredentials
     * succeeds.
     */
    private var passwordHash: String? = null


    /**
     * Removes custom headers, the product code included; userId and passwordHash are kept.
     */
    fun clearHeaders() {
        headers.clear()
    }

    /**
     * Use this method to send a blocked application access request by a child user
     *
     * @param appId  The id of the requested app
     */
    fun requestUnlockForChild(appId: String): RequestUnlockForChildResult? {
        val url = CyanConfig.instance.cyanConfigServerBaseUrl + REL_URL_REQUEST_UNLOCK_FOR_CHILD
        val headers = buildAuthHeaders()
        var result: RequestUnlockForChildResult?
        try {
            val jsonData = JSONObject()
            jsonData.put("appId", appId)
            val jsonRequest = jsonData.toString()
            // A response Gson cannot map, or any network failure, ends in the catch and yields
            // null.
            val jsonResponse = JsonPoster.postJson(url, jsonRequest, false, headers)
            val gson = Gson()
            result = gson.fromJson(jsonResponse, RequestUnlockForChildResult::class.java)
        } catch (e: Exception) {
            Logger.error("Exception caught: ", e)
            result = null
        }
        return result
    }

    /**
     * Sends the times of the latest configuration problems; a null time is left out of the request.
     *
     * @param accessibilityProblemTime Time of the last accessibility permission problem
     * @param usageStatsProblemTime    Time of the last usage stats permission problem
     * @param sdCardProblemTime        Time of the last SD card permission problem
     * @param locationProblemTime      Time of the last location permission problem
     */
    fun sendCriticalConfigurationWarning(accessibilityProblemTime: Long?, usageStatsProblemTime: Long?, sdCardProblemTime: Long?, locationProblemTime: Long?): SendCriticalConfigurationWarningResult? {
        val url =
            CyanConfig.instance.cyanConfigServerBaseUrl + REL_URL_SEND_CRITICAL_CONFIGURATION_WARNING
        val headers = buildAuthHeaders()
        var result: SendCriticalConfigurationWarningResult?
        try {
            // A null time omits its key, so the server receives only the problems that actually
            // occurred; with all four null the body is "{}".
            val jsonData = JSONObject()
            if (accessibilityProblemTime != null) {
                jsonData.put("timeMillisLastAccessibilityPermissionProblem", accessibilityProblemTime)
            }
            if (usageStatsProblemTime != null) {
                jsonData.put("timeMillisLastUsageStatsPermissionProblem", usageStatsProblemTime)
            }
            if (locationProblemTime != null) {
                jsonData.put("timeMillisLocationPermissionProblem", locationProblemTime)
            }
            if (sdCardProblemTime != null) {
                jsonData.put("timeMillisSdCardPermissionProblem", sdCardProblemTime)
            }
            val jsonRequest = jsonData.toString()
            val jsonResponse = JsonPoster.postJson(url, jsonRequest, false, headers)
            val gson = Gson()
            result = gson.fromJson(jsonResponse, SendCriticalConfigurationWarningResult::class.java)
        } catch (e: Exception) {
            Logger.error("Exception caught: ", e)
            result = null
        }
        return result
    }

    /**
     * Synchronizes the device's app infos with the server.
     *
     * @param systemTime               Device system time
     * @param appInfos                 App infos to send
     * @param sendingCompleteList      Whether the complete list is sent
     * @param lastAppInfosModificationTime Time of the last app info modification
     * @param debugInfo                Optional debug info, left out when null
     */
    fun synchronizeAppInfos(systemTime: Long, appInfos: List<AppInfo>, sendingCompleteList: Boolean, lastAppInfosModificationTime: Long, debugInfo: String?): SynchronizeAppInfosResult? {
        // Serialization runs outside the try, so an exception from toJson reaches the caller
        // instead of producing a null result.
        val appInfosJson = JSONArray()
        for (appInfo in appInfos) {
            appInfosJson.put(appInfo.toJson(true))
        }
        val url = CyanConfig.instance.cyanConfigServerBaseUrl + REL_URL_SYNC_APP_INFO
        val headers = buildAuthHeaders()
        var result: SynchronizeAppInfosResult?
        try {
            val jsonData = JSONObject()
            jsonData.put("lastAppInfosModificationTime", lastAppInfosModificationTime)
            jsonData.put("sendingCompleteList", sendingCompleteList)
            jsonData.put("deviceAppInfos", appInfosJson)
            jsonData.put("systemTime", systemTime)
            if (debugInfo != null) jsonData.put("debugInfo", debugInfo)
            val jsonRequest = jsonData.toString()
            val jsonResponse = JsonPoster.postJson(url, jsonRequest, false, headers)
            // JSONObject throws when the response is not a JSON object; that is caught and yields
            // null.
            result = SynchronizeAppInfosResult.parseFromJson(JSONObject(jsonResponse))
        } catch (e: Exception) {
            Logger.error("Exception caught: ", e)
            result = null
        }
        return result
    }

    fun reportLocationSettings(gpsEnabled: Boolean, networkEnabled: Boolean): ReportLocationSettingsResult? {
        val url = CyanConfig.instance.cyanConfigServerBaseUrl + REL_URL_REPORT_LOCATION_SETTINGS
        val headers = buildAuthHeaders()
        var result: ReportLocationSettingsResult?
        try {
            val gson = Gson()
            val jsonRequest = gson.toJson(ReportLocationSettingsInput(gpsEnabled, networkEnabled))
            val jsonResponse = JsonPoster.postJson(url, jsonRequest, false, headers)
            result = gson.fromJson(jsonResponse, ReportLocationSettingsResult::class.java)
        } catch (e: Exception) {
            Logger.error("Exception caught: ", e)
            result = null
        }
        return result
    }

    fun updateLocation(latitude: Double, longitude: Double, accuracy: Double, time: Long): UpdateLocationResult? {
        val url = CyanConfig.instance.cyanConfigServerBaseUrl + REL_URL_UPDATE_LOCATION
        val headers = buildAuthHeaders()
        var result: UpdateLocationResult?
        try {
            val gson = Gson()
            // The input takes time before accuracy, unlike this method's parameter order.
            val jsonRequest = gson.toJson(UpdateLocationInput(latitude, longitude, time, accuracy))
            val jsonResponse = JsonPoster.postJson(url, jsonRequest, false, headers)
            result = gson.fromJson(jsonResponse, UpdateLocationResult::class.java)
        } catch (e: Exception) {
            Logger.error("Exception caught: ", e)
            result = null
        }
        return result
    }

    fun registerSecurityApp(parentId: Long, childMsisdn: String): RegisterSecurityAppResult? {
        // Goes to the setup server with base headers only, so no user credentials are sent;
        // parentId and childMsisdn identify the registration.
        val url = CyanConfig.instance.setupServerBaseUrl + "/rest/json/securityappservice/v1/registerSecurityApp"
        val headers = buildBaseHeaders()
        var result: RegisterSecurityAppResult?
        try {
            val input = RegisterSecurityAppInput(parentId, childMsisdn)
            val gson = Gson()
            val jsonRequest = gson.toJson(input)
            val jsonResponse = JsonPoster.postJson(url, jsonRequest, false, headers)
            result = gson.fromJson(jsonResponse, RegisterSecurityAppResult::class.java)
        } catch (e: Exception) {
            Logger.error("Exception caught: ", e)
            result = null
        }
        return result
    }

    /**
     * Posts any Gson-serializable object to a config-server path. The response is mapped to the
     * base Result, so fields specific to the endpoint are dropped.
     */
    fun sendRequest(relativeUrl: String, jsonSerializable: Any): Result? {
        val url = CyanConfig.instance.cyanConfigServerBaseUrl + relativeUrl
        val headers = buildAuthHeaders()
        var result: Result?
        try {
            val gson = Gson()
            val jsonRequest = gson.toJson(jsonSerializable)
            val jsonResponse = JsonPoster.postJson(url, jsonRequest, false, headers)
            result = gson.fromJson(jsonResponse, Result::class.java)
        } catch (e: Exception) {
            Logger.error("Exception caught: ", e)
            result = null
        }
        return result
    }

    fun handleClockModification(deviceSystemTime: Long, systemTimeChanged: Boolean, timezoneChanged: Boolean): ServerResponse? {
        val url =
            CyanConfig.instance.cyanConfigServerBaseUrl + REL_URL_HANDLE_CLOCK_MODIFICATION
        val headers = buildAuthHeaders()
        var result: ServerResponse?
        try {
            val jsonData = JSONObject()
            jsonData.put("systemTimeChanged", systemTimeChanged)
            jsonData.put("timezoneChanged", timezoneChanged)
            jsonData.put("deviceSystemTime", deviceSystemTime)
            val jsonRequest = jsonData.toString()
            val jsonResponse = JsonPoster.postJson(url, jsonRequest, false, headers)
            // Parsed with ServerResponse.parse rather than Gson.
            result = ServerResponse.parse(JSONObject(jsonResponse))
        } catch (e: Exception) {
            Logger.error("Exception caught: ", e)
            result = null
        }
        return result
    }

    fun reportServiceStartup(startupTime: Long) {
        val url = CyanConfig.instance.cyanConfigServerBaseUrl + REL_URL_REPORT_SERVICE_STARTUP
        val headers = buildAuthHeaders()
        try {
            val input = ReportServiceStartupInput(startupTime,
                    Build.DEVICE,
                    Build.MANUFACTURER,
                    Build.MODEL, Build.VERSION.SDK_INT,
                    ControlUnit.getInstance(null, ControlUnit.config).appVersionCode, 1615311521225L, 1615311520985L)
            val gson = Gson()
            val jsonRequest = gson.toJson(input)
            JsonPoster.postJson(url, jsonRequest, false, headers)
        } catch (e: Exception) {
            Logger.error("Exception caught: ", e)
        }
    }

    fun setProductCode(productCode: ProductCode?) {
        // A null code leaves any product code set earlier in place.
        if (productCode != null) {
            headers[X_CYAN_PRODUCT_CODE_HEADER] = productCode.id.toString()
        }
    }

    fun setHeader(headerName: String, headerValue: String) {
        // Replaces an existing value under the same name.
        headers[headerName] = headerValue
    }

    fun setCredentials(userId: String, token: String) {
        // userId is assigned before hashing, so if SHA1 throws, passwordHash keeps its previous
        // value while userId already holds the new one. Example: userId "u1" with token "t9"
        // hashes the string "u1t9". The token itself is not stored.
        this.userId = userId
        try {
            passwordHash = AeSimpleSHA1.SHA1(userId + token)
        } catch (e: Exception) {
            Logger.error("Exception caught: ", e)
        }
    }

    /**
     * Lets the provider integration inspect a failed exchange. Only an AUTHENTICATION_FAILED
     * verdict changes the result, marking it as needing re-authentication.
     */
    private fun reportUnknownServerResponse(result: Result, url: String, headers: Map<String, String>, jsonRequest: String?, jsonResponse: String?) {
        val integration = providerIntegration
        if (integration != null) {
            // A request or response that never came is handed on as empty text.
            if (integration.handleUnknownServerResponse(url, headers, jsonRequest ?: "", jsonResponse ?: "")
                            == ProviderErrorResult.AUTHENTICATION_FAILED) {
                result.descriptionCode = Result.DESCRIPTION_CODE_RE_AUTHENTICATION_REQUIRED
            }
        }
    }

    fun getAntiVirusLicense(): GetAntiVirusLicenseResult? {
        val url = CyanConfig.instance.cyanConfigServerBaseUrl + REL_URL_GET_ANTI_VIRUS_LICENSE
        val headers = buildAuthHeaders()
        var result: GetAntiVirusLicenseResult?
        try {
            val jsonData = JSONObject()
            val jsonRequest = jsonData.toString()
            val jsonResponse = JsonPoster.postJson(url, jsonRequest, false, headers)
            val gson = Gson()
            result = gson.fromJson(jsonResponse, GetAntiVirusLicenseResult::class.java)
        } catch (e: Exception) {
            Logger.error("Exception caught: ", e)
            result = null
        }
        return result
    }

    /**
     * Never returns null: a failed call or unmappable response becomes an ERROR result. Any result
     * that is not ok is passed to the provider integration. Uses the setup server with base
     * headers and no credentials.
     */
    val protectionCandidates: GetProtectionCandidatesResult
        get() {
            var result: GetProtectionCandidatesResult? = null
            val url = CyanConfig.instance.setupServerBaseUrl + REL_URL_GET_PROTECTION_CANDIDATES
            val headers = buildBaseHeaders()
            var jsonRequest: String? = null
            var jsonResponse: String? = null
            try {
                val jsonData = JSONObject()
                jsonRequest = jsonData.toString()
                // The inner try keeps jsonRequest set when posting or parsing fails, so it can
                // still be reported below.
                try {
                    jsonResponse = JsonPoster.postJson(url, jsonRequest, false, headers)
                    val gson = Gson()
                    result = gson.fromJson(jsonResponse, GetProtectionCandidatesResult::class.java)
                } catch (e: Exception) {
                    Logger.error("Exception caught: ", e)
                    result = null
                }
            } catch (e: Exception) {
                Logger.error("Exception caught: ", e)
                // Only reached if building the request failed, so no request text exists to
                // report.
                jsonRequest = null
                result = null
            }
            if (result == null) {
                result = GetProtectionCandidatesResult(ResultCode.ERROR)
            }
            if (!result.isOk()) {
                reportUnknownServerResponse(result, url, headers, jsonRequest, jsonResponse)
            }
            return result
        }

    fun getSubscriptionOptions(): GetSubscriptionOptionsResult? {
        val url = CyanConfig.instance.cyanConfigServerBaseUrl + REL_URL_GET_SUBSCRIPTION_OPTIONS
        val headers = buildAuthHeaders()
        var result: GetSubscriptionOptionsResult?
        try {
            val jsonData = JSONObject()
            val jsonRequest = jsonData.toString()
            val jsonResponse = JsonPoster.postJson(url, jsonRequest, false, headers)
            val gson = Gson()
            result = gson.fromJson(jsonResponse, GetSubscriptionOptionsResult::class.java)
        } catch (e: Exception) {
            Logger.error("Exception caught: ", e)
            result = null
        }
        return result
    }

    fun sendFailedLoginWarning(): SendFailedLoginWarningResult? {
        val url = CyanConfig.instance.cyanConfigServerBaseUrl + REL_URL_SEND_FAILED_LOGIN_WARNING
        val headers = buildAuthHeaders()
        var result: SendFailedLoginWarningResult?
        try {
            val jsonData = JSONObject()
            val jsonRequest = jsonData.toString()
            val jsonResponse = JsonPoster.postJson(url, jsonRequest, false, headers)
            val gson = Gson()
            result = gson.fromJson(jsonResponse, SendFailedLoginWarningResult::class.java)
        } catch (e: Exception) {
            Logger.error("Exception caught: ", e)
            result = null
        }
        return result
    }

    fun getHeaders(): Map<String, String> {
        // Returns a copy, so callers cannot change the client's headers through it.
        return HashMap(headers)
    }

    private fun addCustomHeaders(headers: MutableMap<String, String>) {
        headers.putAll(this.headers)
    }

    /**
     * Builds one header whose value is a JSON object, e.g. userId "u1" and hash "ab12" give
     * {"user_id":"u1","password":"ab12"}. org.json drops a key whose value is null, so before
     * setCredentials the value is "{}". Custom headers are not added here.
     */
    private fun buildAuthHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()

        val jsonObject = JSONObject()
        try {
            jsonObject.put("user_id", userId)
            jsonObject.put("password", passwordHash)
        } catch (e: JSONException) {
        }
        headers[CYAN_CONFIG_SERVER_AUTH_HEADER] = jsonObject.toString()
        return headers
    }

    /**
     * Contains only the custom headers, so it is empty when none were set.
     */
    private fun buildBaseHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        addCustomHeaders(headers)
        return headers
    }

    companion object {
        private const val X_CYAN_PRODUCT_CODE_HEADER = "X-CYAN-PRODUCT-CODE"
        private const val CYAN_CONFIG_SERVER_AUTH_HEADER = "X-CYAN-USER-TOKEN-AUTHENTICATION"
        private const val REL_URL_SYNC_APP_INFO = "/rest/json/securityappservice/v1/synchronizeAppInfos"
        private const val REL_URL_SEND_CRITICAL_CONFIGURATION_WARNING = "/rest/json/securityappservice/v1/sendCriticalConfigurationWarning"
        private const val REL_URL_SERVER_NOTIFICATION = "/rest/json/securityappservice/v1/serverNotification"
        private const val REL_URL_REQUEST_UNLOCK_FOR_CHILD = "/rest/json/securityappservice/v1/requestUnlockForChild"
        private const val REL_URL_GET_PROTECTION_CANDIDATES = "/rest/json/securityappservice/v1/getProtectionCandidates"
        private const val REL_URL_GET_ANTI_VIRUS_LICENSE = "/rest/json/securityappservice/v1/getAntivirusLicense"
        private const val REL_URL_GET_SUBSCRIPTION_OPTIONS = "/rest/json/securityappservice/v1/getSubscriptionOptions"
        private const val REL_URL_REPORT_MALWARE_DETECTION = "/rest/json/securityappservice/v1/reportMalwareDetection"
        private const val REL_URL_SEND_FAILED_LOGIN_WARNING = "/rest/json/securityappservice/v1/sendFailedLoginWarning"
        private const val REL_URL_HANDLE_CLOCK_MODIFICATION = "/rest/json/securityappservice/v1/handleClockModification"
        private const val REL_URL_REPORT_LOCATION_SETTINGS = "/rest/json/securityappservice/v1/reportLocationSettings"
        private const val REL_URL_UPDATE_LOCATION = "/rest/json/securityappservice/v1/updateLocation"
        private const val REL_URL_REPORT_SERVICE_STARTUP = "/rest/json/securityappservice/v1/reportServiceStartup"
        private var instance: CyanServerClient? = null

        /**
         * Relative path; callers must prepend a base URL.
         */
        fun getServerNotificationPath(): String {
            return REL_URL_SERVER_NOTIFICATION
        }

        fun getInstance(): CyanServerClient? {
            return instance
        }

        fun init(providerIntegrationClient: ProviderIntegration?) {
            instance = CyanServerClient(providerIntegrationClient)
        }
    }
}
