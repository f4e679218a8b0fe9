/*
 * Runs Network.sync against an in-process JDK HttpServer on a free loopback port, with one route
 * per case: an echo, gzip and deflate bodies, a 500 with a body and a 404 without one. The echo
 * handler records the last exchange and its body so tests can check the method and headers the
 * client sent. Each test starts a fresh server in @Before and stops it in @After.
 */
package com.prilerex.hivecore

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private lateinit var server: HttpServer
    /**
     * Written by the server thread when /echo is hit, and read after sync returns.
     */
    private var seen: HttpExchange? = null
    private var seenBody = ""
    private val base get() = "http://127.0.0.1:${server.address.port}"

    /**
     * For sendResponseHeaders, -1 means no response body, while a positive value is the exact byte
     * count. The empty 404 therefore sends no body at all.
     */
    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray, encoding: String? = null) {
        encoding?.let { exchange.responseHeaders.add("Content-Encoding", it) }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /**
     * Compresses the text through the given stream. Closing the stream with use writes the trailer
     * before the bytes are taken.
     */
    private fun packed(text: String, zip: (ByteArrayOutputStream) -> java.io.OutputStream) =
        ByteArrayOutputStream().also { out -> zip(out).use { it.write(text.toByteArray()) } }.toByteArray()

    @Before fun serve() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/echo") { seen = it; seenBody = String(it.requestBody.readBytes()); reply(it, 200, "{\"got\":\"$seenBody\"}".toByteArray()) }
        server.createContext("/gzip") { reply(it, 200, packed("zipped") { o -> GZIPOutputStream(o) }, "gzip") }
        server.createContext("/deflate") { reply(it, 200, packed("deflated") { o -> DeflaterOutputStream(o) }, "deflate") }
        server.createContext("/fail") { reply(it, 500, "{\"error\":1}".toByteArray()) }
        server.createContext("/missing") { reply(it, 404, ByteArray(0)) }
        server.start()
    }

    @After fun stop() = server.stop(0)

    /**
     * A body with no method given goes out as POST, with the custom header and the core agent
     * header added. The observer receives the very Response object that sync returns.
     */
    @Test fun postAndGetRoundTrip() {
        var observed: Response? = null
        Network.observer = { observed = it }
        val post = Network.sync(Request("$base/echo", body = "hi".toByteArray(), header = mapOf("X-Test" to "1")))
        Network.observer = null
        assertEquals(Result.Code.Success, post.result.code)
        assertEquals(200, post.httpStatusCode)
        assertEquals("{\"got\":\"hi\"}", String(post.content!!))
        assertEquals("POST", seen!!.requestMethod)
        assertEquals("1", seen!!.requestHeaders.getFirst("X-Test"))
        assertEquals("Hive_Core_v16.4.0", seen!!.requestHeaders.getFirst("HiveCore-Agent"))
        // Response header keys are matched without regard to case.
        assertEquals("application/json", post.header.filterKeys { it.equals("Content-Type", true) }.values.single())
        assertSame(post, observed)

        // A GET sends no body, so the echo comes back with an empty string.
        val get = Network.sync(Request("$base/echo", method = Request.MethodType.GET))
        assertEquals("GET", seen!!.requestMethod)
        assertEquals("{\"got\":\"\"}", String(get.content!!))
    }

    @Test fun compressedBodiesAreUnpacked() {
        assertEquals("zipped", String(Network.sync(Request("$base/gzip", method = Request.MethodType.GET)).content!!))
        assertEquals("deflated", String(Network.sync(Request("$base/deflate", method = Request.MethodType.GET)).content!!))
    }

    /**
     * A 500 is a Failed result that still exposes its status and body, and an empty 404 is Failed
     * too. After the server stops, the port refuses connections within the 2-second connect
     * timeout, and text that is not a URL gives InvalidParameters.
     */
    @Test fun errorsComeBackAsFailedResults() {
        val withBody = Network.sync(Request("$base/fail"))
        assertEquals(Result.Code.Failed, withBody.result.code)
        assertEquals(500, withBody.httpStatusCode)
        assertEquals("{\"error\":1}", String(withBody.content!!))

        val noBody = Network.sync(Request("$base/missing", method = Request.MethodType.GET))
        assertEquals(Result.Code.Failed, noBody.result.code)
        assertEquals(404, noBody.httpStatusCode)

        val port = server.address.port
        server.stop(0)
        val unreachable = Network.sync(Request("http://127.0.0.1:$port/echo", connectTimeoutSeconds = 2))
        assertNotEquals(Result.Code.Success, unreachable.result.code)
        assertEquals(Result.Code.InvalidParameters, Network.sync(Request("not a url")).result.code)
    }
}
