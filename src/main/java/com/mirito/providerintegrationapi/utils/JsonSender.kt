package com.mirito.providerintegrationapi.utils

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPOutputStream

/**
 * Static helper that posts a JSON string over HttpURLConnection and returns the response body as a
 * string.
 */
internal class JsonSender {
    companion object {
        init {
            // Runs once, when the companion is first used, and replaces the process-wide default
            // cookie handler. Cookies the server sets are then kept and sent on later requests
            // made by any HttpURLConnection in the process.
            CookieHandler.setDefault(CookieManager())
        }

        /**
         * Tamanio del buffer en el cual se leen los datos de retorno de la operacion.
         */
        internal var RETURN_BUFFER_MAX_SIZE = 32000

        /**
         * Lee un string de un InputStream.
         *
         * @param httpInputStream
         *            InputStream a leer
         * @return String con todo el input leido
         * @throws IOException
         *             se produjo un error al leer el stream
         */
        @Throws(IOException::class)
        fun readString(httpInputStream: InputStream): String {
            var br: BufferedReader? = null
            val returnBuffer: CharArray
            var readCount: Int
            var sb = StringBuilder()
            try {
                // No charset is given, so the response is decoded with the platform default
                // charset.
                br = BufferedReader(InputStreamReader(httpInputStream),
                        RETURN_BUFFER_MAX_SIZE)
                returnBuffer = CharArray(RETURN_BUFFER_MAX_SIZE)
                readCount = br.read(returnBuffer, 0, RETURN_BUFFER_MAX_SIZE)
                // read returns -1 only at end of stream. Each pass takes at most
                // RETURN_BUFFER_MAX_SIZE chars, and the whole body is held in memory with no cap
                // on its total size.
                while (readCount > -1) {
                    sb.append(returnBuffer, 0, readCount)
                    readCount = br.read(returnBuffer, 0, RETURN_BUFFER_MAX_SIZE)
                }
            } finally {
                if (br != null) {
                    // Closing the reader also closes the connection's input stream.
                    br.close()
                }
            }
            return sb.toString()
        }

        /**
         * Envia el objeto en formato json via POST a la URL indicada y recibe el contenido devuelto por el server. Realiza
         * el envio mediante {@link HttpURLConnection}
         *
         * @param strUrl
         *            URL del servlet a la que se envia el objeto
         * @param jsonPost
         *            objeto que se envia al servlet
         * @return contenido devuelto por el servlet
         * @throws IOException
         *             se produjo un error al realizar el post
         */
        @Throws(IOException::class)
        fun sendPostRequest(strUrl: String, jsonPost: String): String {
            // Sends no extra headers and an uncompressed body.
            return sendPostRequest(strUrl, null, jsonPost, false)
        }

        /**
         * Envia el objeto en formato json via POST a la URL indicada y recibe el contenido devuelto por el server. Realiza
         * el envio mediante {@link HttpURLConnection}
         *
         * @param strUrl
         *            URL del servlet a la que se envia el objeto
         * @param headers
         *            headers a agregar en la peticion
         * @param jsonPost
         *            objeto que se envia al servlet
         * @return contenido devuelto por el servlet
         * @throws IOException
         *             se produjo un error al realizar el post
         */
        @Throws(IOException::class)
        fun sendPostRequest(strUrl: String, headers: Map<String, String>,
                            jsonPost: String): String {
            return sendPostRequest(strUrl, headers, jsonPost, false)
        }

        /**
         * Envia el objeto en formato json via POST a la URL indicada y recibe el contenido devuelto por el server. Realiza
         * el envio mediante {@link HttpURLConnection}
         *
         * @param strUrl
         *            URL del servlet a la que se envia el objeto
         * @param headers
         *            headers a agregar en la peticion
         * @param jsonPost
         *            objeto que se envia al servlet
         * @param gzipPostRequest
         *            indica si la peticion debe gzipearse
         * @return contenido devuelto por el servlet
         * @throws IOException
         *             se produjo un error al realizar el post
         */
        @Throws(IOException::class)
        fun sendPostRequest(strUrl: String, headers: Map<String, String>?,
                            jsonPost: String, gzipPostRequest: Boolean): String {
            var res: String? = null
            val url: URL
            var wr: OutputStreamWriter? = null
            var con: HttpURLConnection? = null
            var gz: GZIPOutputStream? = null
            try {
                url = URL(strUrl)
                // Only http and https URLs give an HttpURLConnection. Other schemes fail this cast
                // with ClassCastException, not IOException.
                con = url.openConnection() as HttpURLConnection
                //Se pide JSON como respuesta
                con.addRequestProperty("Accept", "application/json")
                // Caller headers are added, not set, so a caller Accept value sits beside
                // application/json. The Content-type set below replaces any Content-type given
                // here.
                if (headers != null) {
                    for (each in headers.entries) {
                        con.addRequestProperty(each.key, each.value)
                    }
                }
                // Enabling output makes the request a POST.
                con.doOutput = true
                if (gzipPostRequest) {
                    con.setRequestProperty("Content-encoding", "gzip")
                    con.setRequestProperty("Content-type", "application/octet-stream")
                    gz = GZIPOutputStream(con.outputStream)
                    gz.write(jsonPost.toByteArray(Charsets.UTF_8))
                    gz.flush()
                    // Closing writes the gzip trailer and closes the request stream; it must
                    // happen before the response is read.
                    gz.close()
                } else {
                    con.setRequestProperty("Content-type", "application/json")
                    wr = OutputStreamWriter(con.outputStream, "UTF-8")
                    wr.write(jsonPost)
                    wr.flush()
                    wr.close()
                }
                // For an error status, getInputStream throws IOException, so the caller gets the
                // exception instead of the error body.
                res = readString(con.inputStream)
            } finally {
                // After a normal send these streams are already closed. Close errors are ignored
                // so that disconnect still runs and the first exception is the one that
                // propagates.
                try {
                    if (wr != null) wr.close()
                    if (gz != null) gz.close()
                } catch (ioe: IOException) {
                }

                if (con != null) con.disconnect()
            }
            // Non-null here, because every failure above throws before this line.
            return res
        }
    }
}
