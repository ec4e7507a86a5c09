/*
 * Wraps a JSON server reply and keeps only its resultCode; parse builds the instance and isOk
 * compares that code with "OK".
 */
package com.mirito.cyansmartprotection.filter

import org.json.JSONException
import org.json.JSONObject

class ServerResponse {

    private var resultCode: String? = null

    /**
     * The comparison is null-safe: it is false when resultCode was absent, null, or any text other
     * than exactly "OK".
     */
    val isOk: Boolean
        get() {
            return RC_OK == resultCode
        }

    companion object Parser {
        private const val RC_OK: String = "OK"

        @Throws(JSONException::class)
        fun parse(json: JSONObject): ServerResponse {
            val response = ServerResponse()

            // isNull is true for a missing key as well as for a JSON null, so both cases leave
            // resultCode null.
            if (!json.isNull("resultCode")) {
                response.resultCode = json.getString("resultCode")
            }

            return response
        }
    }
}
