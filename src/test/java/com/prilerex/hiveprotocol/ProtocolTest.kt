/*
 * Tests Protocol request round trips through Echo, a ProtocolApi that posts its parameters to the
 * test GameServer's /echo route and parses the reply. The route echoes vid and reports result 0
 * only when the body has a did. The tests cover a blocking request, an asynchronous one with a
 * callback, a route that throws, and a stopped server.
 */
package com.prilerex.hiveprotocol

import com.galvivo.TestSdk
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Result
import gameserver.GameServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The URL is built from UrlManager.server at each read. parse always takes the vid, but counts as
 * success only when result is 0. A missing "result" reads as 0.
 */
class Echo : ProtocolApi<Echo.EchoResponse>(EchoResponse()) {
    override val url get() = "${UrlManager.server}/echo"

    class EchoResponse : ProtocolResponse() {
        var vid = ""
        override fun parse(json: JSONObject): Boolean {
            vid = json.getString("vid")
            return json.optInt("result") == 0
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    private lateinit var server: GameServer

    @Before fun start() {
        TestSdk.start()
        server = GameServer.start(0)
        server.route("/echo") { JSONObject().put("vid", it.optString("vid")).put("result", if (it.has("did")) 0 else 1) }
    }

    @After fun stop() = server.stop()

    @Test fun roundTripToTheServer() {
        val echo = Protocol<Echo>().apply {
            setParam(HiveKeys.KEY_vid, "v1")
            setParam(HiveKeys.KEY_did, "d1")
            // A null parameter is recorded as null and left out of the posted body, which holds
            // only vid and did.
            setParam(HiveKeys.KEY_uid, null)
            assertTrue(isNull(HiveKeys.KEY_uid))
        }.request()
        assertTrue(echo.response.isSuccess && echo.response.isSuccess())
        assertEquals("v1", echo.response.vid)
        assertEquals(JSONObject("{\"vid\":\"v1\",\"did\":\"d1\"}").toString(), server.bodies("/echo")[0].toString())
        assertEquals("${server.base()}/echo", echo.coreRequest.url)

        // The server's own error code makes a failure of a good transport.
        assertTrue(Protocol<Echo>().request().response.isFailure)

        val done = CountDownLatch(1)
        var onWorker = false
        // The callback runs off the calling thread, on a thread whose name starts with "pool", the
        // default naming of Executors thread pools.
        Protocol<Echo>().apply { setParam("did", 1) }.request { onWorker = Thread.currentThread().name.startsWith("pool"); done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertTrue(onWorker)
    }

    @Test fun missingApiAndUnreachableServerFail() {
        // The route throws, and the request comes back with a Failed result code. With the server
        // stopped, the result is any code other than Success.
        server.route("/echo") { throw org.json.JSONException("broken") }
        val broken = Protocol<Echo>().request()
        assertFalse(broken.response.isSuccess)
        assertEquals(Result.Code.Failed, broken.response.result.code)

        server.stop()
        val unreachable = Protocol<Echo>().request()
        assertTrue(unreachable.response.isFailure)
        assertTrue(unreachable.response.result.code != Result.Code.Success)
    }
}
