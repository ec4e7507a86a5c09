package com.mirito.cyansmartprotection.filter

import com.mirito.providerintegrationapi.utils.JsonSender
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPOutputStream

/**
 * A network helper class
 *
 */
internal class JsonPoster {
    companion object {
        /**
         * A synchronous JSON POST method.
         * This method will run until complete, so ensure it is run from an asynchronous task or thread.
         *
         * @param strUrl - The String URL to post the JSON to.
         * @param jsonPost - A line of JSON as a String.
         * @param compress - A boolean specifying whether or not the data should be compressed with gzip
         * @param headers - A map of custom headers. An empty map can be entered if there are none.
         * @throws java.io.IOException - Any Exceptions that occur
         * @return a String, which is the server's response.
         */
        @Throws(IOException::class)
        fun postJson(strUrl: String, jsonPost: String, compress: Boolean, headers: Map<String, String>): String {
            // Response String
            var response: String? = null
            var writer: OutputStreamWriter? = null
            var connection: HttpURLConnection? = null
            var gzip: GZIPOutputStream? = null

            try {
                // Connect to the specified URL
                connection = URL(strUrl).openConnection() as HttpURLConnection
                // addRequestProperty appends, so an Accept entry in headers adds a second value
                // instead of replacing this one.
                connection.addRequestProperty("Accept", "application/json") // We accept JSON back
                for ((key, value) in headers) {
                    connection.addRequestProperty(key, value) // Any additional headers specified.
                }
                connection.doOutput = true // Sending data to server

                if (compress) { // Compress it with gzip
                    // setRequestProperty replaces any same-named header taken from the map.
                    connection.setRequestProperty("Content-encoding", "gzip")
                    connection.setRequestProperty("Content-type", "application/octet-stream")
                    val json = jsonPost.toByteArray(Charsets.UTF_8)
                    gzip = GZIPOutputStream(connection.outputStream)
                    gzip.write(json)
                    gzip.flush()
                    // close() writes the gzip trailer, and flush() alone leaves the compressed
                    // stream incomplete.
                    gzip.close()
                } else { // Normal procedure
                    connection.setRequestProperty("Content-type", "application/json")
                    writer = OutputStreamWriter(connection.outputStream, Charsets.UTF_8) //  Send the data
                    writer.write(jsonPost) // Write string to outputstream
                    writer.flush()
                    writer.close()
                }

                // Get the response from the server
                val inputStream = connection.inputStream
                response = JsonSender.readString(inputStream)

            } finally { // One of these will be null
                try {
                    if (writer != null) writer.close()
                    if (gzip != null) gzip.close()
                } catch (e: IOException) { // Exception closing a stream, do nothing
                }

                // Close connection
                if (connection != null) connection.disconnect()
            }

            // Reaching this line means readString returned, since every earlier failure throws.
            return response
        }
    }
}
