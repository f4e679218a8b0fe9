/*
 * Runs HiveResourceLoader against a local HTTP server that counts its requests. One URL is loaded
 * over the network, and its bytes are then found in the disk cache under the SHA-256 of the URL.
 * Later loads of that URL are served without another request, and a blank URL must fail through
 * the listener. Results arrive on the main looper, so each step waits for the event count to grow.
 */
package com.galvivo.ui.cache

import com.galvivo.TestSdk
import com.prilerex.hivecore.HiveCoreInitializer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HiveResourceLoaderTest {
    private val events = ArrayList<String>()
    private val listener = object : HiveResourceLoadingListener {
        override fun onLoadingComplete(url: String, data: ByteArray) { events += "$url ${String(data)}" }
        override fun onLoadingFailed(url: String, message: String) { events += "failed '$url' $message" }
    }

    /** Idles the main looper until the loader's threads have posted count results. */
    private fun awaitEvents(count: Int) = TestSdk.await { events.size >= count }

    @Test fun downloadsIntoTheDiskCacheReturnsCachedBytesAndFailsABlankUrl() {
        TestSdk.start()
        // Port 0 lets the system pick a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var hits = 0
        server.createContext("/banner.png") { exchange ->
            hits++
            val body = "PNGDATA".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/banner.png"
            HiveResourceLoader.loadResource(url, listener)
            awaitEvents(1)
            assertEquals(listOf("$url PNGDATA"), events)
            val hash = HiveResourceLoader.makeToSHA256(url)!!
            val file = File(HiveCoreInitializer.initContext.cacheDir, "hiveresourceloader/$hash")
            val end = System.currentTimeMillis() + 10_000
            // The file may still be partly written when the listener fires, so this polls for up
            // to ten seconds until all seven bytes of PNGDATA are there.
            while (file.length() < 7 && System.currentTimeMillis() < end) Thread.sleep(20)
            assertArrayEquals("PNGDATA".toByteArray(), file.readBytes())

            assertArrayEquals("PNGDATA".toByteArray(), HiveResourceLoader.loadResourceImmediately(url))
            HiveResourceLoader.loadResource(url, listener)
            awaitEvents(2)
            // hits stays at 1 because the immediate read and the second load were both served from
            // the cache.
            assertEquals(1, hits)

            HiveResourceLoader.loadResource(" ", listener)
            awaitEvents(3)
            assertEquals("failed ' ' loadImage url is empty", events[2])
        } finally {
            server.stop(0)
        }
    }
}
