/*
 * Posts JSON to a local echo server through JsonSender and checks the wire format. That covers the
 * Content-type header, extra headers, the gzip option, and that an error status raises
 * IOException.
 */
package com.mirito.providerintegrationapi.utils

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import java.io.IOException
import java.net.InetSocketAddress
import java.util.zip.GZIPInputStream

class JsonSenderTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val received = mutableListOf<String>()

    @After
    fun stop() = server.stop(0)

    @Test
    fun postsJsonPlainAndGzippedAndFailsOnErrorStatus() {
        server.createContext("/echo") { ex ->
            val gzip = ex.requestHeaders.getFirst("Content-encoding") == "gzip"
            val body = (if (gzip) GZIPInputStream(ex.requestBody) else ex.requestBody).readBytes().toString(Charsets.UTF_8)
            received.add(ex.requestHeaders.getFirst("Content-type") + " " + ex.requestHeaders.getFirst("X-Token") + " " + body)
            val reply = """{"ok":true}""".toByteArray()
            ex.sendResponseHeaders(if (body.contains("fail")) 500 else 200, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/echo"

        assertEquals("""{"ok":true}""", JsonSender.sendPostRequest(url, mapOf("X-Token" to "t1"), """{"a":1}"""))
        assertEquals("""{"ok":true}""", JsonSender.sendPostRequest(url, null, """{"b":2}""", true))
        // A gzipped post goes out as application/octet-stream and a plain one as application/json.
        // A null header map sends no X-Token.
        assertEquals(listOf("""application/json t1 {"a":1}""", """application/octet-stream null {"b":2}"""), received)
        try {
            // The two-argument overload with the body fail gets status 500, which is expected to
            // surface as IOException.
            JsonSender.sendPostRequest(url, "fail")
            fail()
        } catch (expected: IOException) {
        }
    }
}
