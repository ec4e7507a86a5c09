/*
 * Sends one POST per call to a URL built from a fixed base and an endpoint, and returns the
 * response body as text. post runs a fixed sequence: open the connection, let the optional
 * interceptor adjust or replace it, write the payload, log its settings, then turn the status code
 * into a result or an exception, disconnecting in every case. Each step reads the shared
 * connection field, so the steps rely on that order. Every outcome updates notAuthorized, and only
 * 200 and 403 also update the NotificationManager error flag.
 */
package com.mirito.cyansmartprotection.filter

import com.mirito.antivirus4android.api.Logger
import com.mirito.cyansmartprotection.NotificationManager
import com.mirito.cyansmartprotection.error.SmartProtectionException
import com.mirito.cyansmartprotection.shared.ExceptionCauses
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.ProtocolException

/**
 * HTTP client with additional services
 *
 * @property filterServerBaseUrl content filter server base URL
 * @property connectionPreparer used to prepare connection eg. set additional headers
 * @property notAuthorized set if decryption error occurs
 */
internal class HttpClient constructor(filterServerBaseUrl: String, connectionPreparer: ConnectionInterceptor) {

    companion object{
        private const val TAG = "HttpClient"
        /**
         * Used both as the BufferedReader buffer size and as the size of each read chunk in
         * readResponse.
         */
        private const val RETURN_BUFFER_MAX_SIZE = 400
        private const val REQUEST_METHOD_POST = "POST"
    }

    private var filterServerBaseUrl: String? = filterServerBaseUrl

    private var connectionPreparer: ConnectionInterceptor? = connectionPreparer

    /**
     * Set afresh by openConnection on each post, so overlapping post calls on one instance would
     * share it.
     */
    private var connection: java.net.HttpURLConnection? = null

    /**
     * Holds the result of the last post only; it is true only after a 403 and false after any
     * other outcome.
     */
    var notAuthorized: Boolean = false
        private set

    private fun initPostConnection(keyEncoded: String) {
        Logger.debug( "initConnectionHttpPost")
        // Output must be enabled before outputStream is requested further down.
        connection!!.doOutput = true
        // The interceptor may return a different object, and every later step uses whatever it
        // returned.
        connectionPreparer?.let {
            connection = it.intercept(connection!!)
        }
        try {
            // Set after the interceptor runs, so the method applies to the returned connection.
            connection!!.requestMethod = REQUEST_METHOD_POST
        } catch (e: ProtocolException) {
            throw HttpException("Error while initializing connection", e)
        }
        // Getting the output stream sends the request, and the payload goes out in the platform
        // default charset.
        val osw = OutputStreamWriter(connection!!.outputStream)
        osw.append(keyEncoded)
        osw.close()
    }

    private fun openConnection(endpoint: String, keyEncoded: String) {
        Logger.debug( "openConnection")
        // A null or empty base fails before any network work, and the exception passes out of post
        // after the finally block runs.
        if (filterServerBaseUrl.isNullOrEmpty()) {
            throw HttpException("Filter server base url not set")
        } else {
            // Joined with no separator added, so the base or the endpoint must supply the slash.
            val uri: String = filterServerBaseUrl!! + endpoint
            try {
                // Any failure from URL parsing or opening is wrapped, including unchecked ones.
                connection = (java.net.URL(uri).openConnection() as java.net.HttpURLConnection)
            } catch (error: Throwable) {
                throw HttpException("Error while opening connection", error)
            }
        }
    }

    private fun closeConnection() {
        Logger.debug( "closeConnection")
        connection?.disconnect()
    }

    private fun doHttpPost(): String {
        Logger.debug( "doHttpPost")
        return try {
            // Reading responseCode can throw IOException, which the catch below wraps.
            when {
                connection!!.responseCode == HttpURLConnection.HTTP_OK -> {
                    notAuthorized = false
                    // Only a 200 clears the notification flag; 400, 404 and other codes leave it
                    // as it was.
                    NotificationManager.setNotAuthorizedError(false)
                    readResponse()
                }
                connection!!.responseCode == HttpURLConnection.HTTP_BAD_REQUEST -> {
                    notAuthorized = false
                    throw SmartProtectionException("Bad Request", ExceptionCauses.BAD_REQUST)
                }
                connection!!.responseCode == HttpURLConnection.HTTP_FORBIDDEN -> {
                    // The flag stays set until a later post returns 200.
                    notAuthorized = true
                    NotificationManager.setNotAuthorizedError(true)
                    throw SmartProtectionException("Unauthorized, decryption failed", ExceptionCauses.UNAUTHORIZED)
                }
                connection!!.responseCode == HttpURLConnection.HTTP_NOT_FOUND -> {
                    notAuthorized = false
                    throw SmartProtectionException("Not found, not known endpoint", ExceptionCauses.NOT_FOUND)
                }
                else -> {
                    notAuthorized = false
                    // HttpException extends Exception, not IOException, so it passes the catch
                    // below unchanged.
                    throw HttpException(String.format("Response code %s is not expected", connection!!.responseCode))
                }
            }
        } catch (e: IOException) {
            notAuthorized = false
            throw HttpException("Error while issuing HTTP POST ", e)
        }
    }

    private fun printConnection() {
        Logger.debug("printConnection")
        Logger.debug("ContentEncoding ${connection!!.contentEncoding}")
        Logger.debug("ContentType ${connection!!.contentType}")
        Logger.debug("RequestMethod ${connection!!.requestMethod}")
        Logger.debug("ConnectTimeout ${connection!!.connectTimeout.toString()}" )
        Logger.debug("ReadTimeout ${connection!!.readTimeout.toString()}")
        Logger.debug("DefaultUseCaches ${connection!!.defaultUseCaches.toString()}")
    }

    private fun readResponse(): String {
        Logger.debug("readResponse" )
        var reader: BufferedReader? = null
        var countChar = -1
        val sb = StringBuilder()

        /** The buffer for the returned characters */
        val chars = CharArray(RETURN_BUFFER_MAX_SIZE)
        try {
            reader = BufferedReader(InputStreamReader(connection!!.inputStream), RETURN_BUFFER_MAX_SIZE)

            // Appends until read returns -1; a 1000-character body needs at least three reads, for
            // example 400, 400 and 200.
            while ({ countChar = reader.read(chars, 0, RETURN_BUFFER_MAX_SIZE); countChar }() > -1) {
                Logger.debug(String.format("Read %d characters ", countChar))
                sb.append(chars, 0, countChar)
            }
        } catch (e: IOException) {
            throw HttpException("Error while reading response", e)
        } finally {
            try {
                // A close failure here replaces any exception already thrown from the try block.
                reader?.close()
            } catch (e: IOException) {
                throw HttpException("Error while closing reader", e)
            }
        }
        return sb.toString()
    }

    /**
     * Public entry point, and the payload is written as given with no encoding applied.
     */
    fun post(endpoint: String, payload: String): String {
        try {
            openConnection(endpoint, payload)
            initPostConnection(payload)
            printConnection()
            return doHttpPost()
        } finally {
            // Runs on success and on every exception, so each call ends with its connection
            // disconnected.
            closeConnection()
        }
    }
}
