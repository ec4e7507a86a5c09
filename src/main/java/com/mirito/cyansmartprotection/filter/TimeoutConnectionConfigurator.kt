package com.mirito.cyansmartprotection.filter

import com.mirito.antivirus4android.api.Logger
import java.net.HttpURLConnection

/**
 * Timeouts are in milliseconds, as HttpURLConnection expects; zero waits indefinitely.
 */
class TimeoutConnectionConfigurator(private var connectTimeout: Int, private var readTimeout: Int) : ConnectionInterceptor {

    override fun intercept(connection: HttpURLConnection): HttpURLConnection {
        connection.readTimeout = readTimeout
        connection.connectTimeout = connectTimeout
        // These headers replace any earlier values, on every intercepted connection.
        connection.setRequestProperty("Accept-Charset", acceptCharset)
        connection.setRequestProperty("Content-Type", contentType)

        return connection
    }

    init {
        Logger.info("HTTP connection configured with a connection-timeout of: $connectTimeout and a read-timout of: $readTimeout")
    }

    companion object {
        private const val acceptCharset = "UTF-8"
        private const val contentType = "text/html"
    }
}
