package com.prilerex.hiveprotocol

import com.galvivo.ResultAPI
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Result
import java.util.concurrent.Executors
import org.json.JSONArray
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

/** A reply that carries "result" (0 success) and "msg", as the IAP and Lebi APIs answer. */
open class ResultMsgResponse : ProtocolResponse() {
    /** The server's result code; -1 while no answer was read (transport failure). */
    var resultCode = -1
        private set
    var resultMsg = ""
        private set

    override fun parse(json: JSONObject): Boolean {
        resultCode = json.getInt("result")
        resultMsg = json.optString("msg")
        return resultCode == 0
    }
}

inline fun <reified T : ProtocolApi<*>> Protocol(): Protocol<T> =
    Protocol { T::class.java.getDeclaredConstructor().newInstance() }

/** A failed call's result: refused when the server answered, unreached (with the transport's message) when it was not reached. */
internal fun ProtocolResponse.failure(apiName: String, refused: ResultAPI.Code, refusal: String, unreached: ResultAPI.Code) =
    if (result.code == Result.Code.Success) ResultAPI(refused, "$apiName: $refusal") else ResultAPI(unreached, "$apiName: ${result.message}")

/** The objects of an array; none when it is absent. */
internal fun JSONArray?.objects(): List<JSONObject> = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }

/** The strings of an array; none when it is absent. */
internal fun JSONArray?.strings(): ArrayList<String> = (0 until (this?.length() ?: 0)).mapTo(ArrayList()) { this!!.optString(it) }
