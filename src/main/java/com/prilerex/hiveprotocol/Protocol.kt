package com.prilerex.hiveprotocol

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * One API of the game server: its URL (from UrlManager) and its reply once sent.
 */
abstract class ProtocolApi<R : ProtocolResponse>(val response: R) {
    abstract val url: String

    lateinit var coreRequest: Request
        private set

    internal fun send(body: JSONObject) {
        coreRequest = Request(url, body = body.toString().toByteArray())
        response.read(Network.sync(coreRequest))
    }
}

/**
 * A request to one API: its JSON body is built with setParam, then request() posts it.
 */
class Protocol<T : ProtocolApi<*>>(private val invoke: () -> T) {
    private val body = JSONObject()

    /** A null value leaves the key out. */
    fun setParam(key: HiveKeys, value: Any?) = setParam(key.value, value)
    fun setParam(key: String, value: Any?) {
        body.put(key, value)
    }

    /** true when the key is absent or JSON null. */
    fun isNull(key: HiveKeys) = body.isNull(key.value)

    /** Sends on the calling thread and returns the API with its reply. */
    fun request(): T = invoke().apply { send(body) }

    /** Sends on a worker thread; the callback runs there too. */
    fun request(callback: (T) -> Unit) {
        worker.execute { callback(request()) }
    }

    companion object {
        private val worker = Executors.newCachedThreadPool()
    }
}

inline fun <reified T : ProtocolApi<*>> Protocol(): Protocol<T> =
    Protocol { T::class.java.getDeclaredConstructor().newInstance() }
