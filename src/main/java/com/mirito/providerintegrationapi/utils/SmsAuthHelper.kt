package com.mirito.providerintegrationapi.utils

import android.content.Context
import com.mirito.providerintegrationapi.api.AuthenticationData
import com.mirito.providerintegrationapi.api.AuthenticationResult
import com.mirito.providerintegrationapi.api.GetAuthenticationTokenInput
import com.mirito.providerintegrationapi.api.GetAuthenticationTokenResult
import com.mirito.providerintegrationapi.api.ProductCode
import com.mirito.providerintegrationapi.api.RequestCyanOneTimePasswordInput
import com.mirito.providerintegrationapi.api.RequestCyanOneTimePasswordResult
import com.mirito.providerintegrationapi.api.ResultCode
import com.google.gson.Gson
import java.util.HashMap

/**
 * Calls the authentication REST services and maps their JSON replies to result objects.
 */
class SmsAuthHelper(private var setupServerBaseUrl: String) {
    companion object {
        protected val X_AUTHENTICATION_METHOD_HEADER = "X-CYAN-AUTHENTICATION-METHOD"

        private val REL_URL_REQUEST_ONE_TIME_PASSWORD = "/rest/json/securityappservice/v1/login/requestCyanOneTimePassword"
        private val REL_URL_GET_AUTHENTICATION_TOKEN = "/rest/json/securityappservice/v1/login/getAuthenticationToken"
    }

    /**
     * Servicio que permite obtener los datos para autenticacion. El servicio devuelve un objeto que puede indicar
     * [ResultCode.OK] (en este caso tambien los headers de autenticacion); o [ResultCode.ERROR].
     *
     * @param context Context de la aplicacion Android.
     * @param authenticationData Datos para obtener autorizacion
     * @return AuthenticationResult con el resultdo de la autenticacion.
     *
     * @see AuthenticationData
     * @see AuthenticationResult
     */
    @JvmOverloads
    fun getAuthenticationToken(context: Context, authenticationData: AuthenticationData): AuthenticationResult {
        var result = AuthenticationResult()
        // Starts as ERROR, so any failure below returns ERROR with no headers.
        result.setResultCode(ResultCode.ERROR)

        // A null authServerUrl throws here, outside the try, so it reaches the caller instead of
        // giving an ERROR result.
        val url = authenticationData.authServerUrl!! + REL_URL_GET_AUTHENTICATION_TOKEN
        var headers : MutableMap<String, String> = HashMap()

        try {
            // A null postAuthenticationMethod throws inside the try and gives an ERROR result. A
            // null productCode is sent as -1.
            val input = GetAuthenticationTokenInput(authenticationData.userId, authenticationData.password,
                    authenticationData.userToken,
                    authenticationData.preAuthenticationMethod.id,
                    authenticationData.postAuthenticationMethod!!.id,
                    authenticationData.productCode?.id ?: -1,
                    authenticationData.isAdminAccount)

            val gson = Gson()
            val json = gson.toJson(input)
            val jsonResponse = JsonSender.sendPostRequest(url, headers, json, false)
            // Gson returns null for an empty body. The call on the null value then throws and is
            // caught, giving an ERROR result.
            val tokenResult = gson.fromJson(jsonResponse, GetAuthenticationTokenResult::class.java)
            if (tokenResult.isOk()) {
                //return codigo de error: OK
                result.setAuthenticationHeaders(tokenResult.authenticationHeaders)
                result.setResultCode(ResultCode.OK)
            }
            //Return descriptionCode to obtain the cause of error
            result.setDescriptionCode(tokenResult.descriptionCode)
        } catch (e: Exception) {
            // The exception is not rethrown; the caller sees only the preset ERROR result.
            e.printStackTrace()
        }

        return result
    }

    /**
     * Solicita un one time password para el nro. de telefono indicado.
     *
     * @param msisdn el nro. de telefono movil del usuario.
     * @param productCode la plataforma a la cual se encontrara asociado el nro de telefono
     * @return un objeto RequestCyanOneTimePasswordResult
     */
    fun requestCyanOneTimePassword(msisdn: String, productCode: ProductCode?): RequestCyanOneTimePasswordResult {
        var result = RequestCyanOneTimePasswordResult()
        result.setResultCode(ResultCode.ERROR)
        val url = setupServerBaseUrl + REL_URL_REQUEST_ONE_TIME_PASSWORD
        val headers = HashMap<String, String>()
        try {
            // A null productCode is sent as -1.
            val input = RequestCyanOneTimePasswordInput(msisdn, productCode?.id ?: -1)
            val gson = Gson()
            val json = gson.toJson(input)
            val jsonResponse = JsonSender.sendPostRequest(url, headers, json)
            // The server's reply, including its result code, replaces the preset ERROR result. Any
            // exception leaves that preset result in place.
            result = gson.fromJson(jsonResponse, RequestCyanOneTimePasswordResult::class.java)
        } catch (e: Exception) {
        }

        return result
    }
}
