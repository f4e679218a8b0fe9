/*
 * Request describes a call and defaults to an empty JSON POST whose timeouts take the configured
 * connect timeout when it is built. Response is filled after the call with status, headers, body
 * and timings.
 */
package com.prilerex.hivecore

/**
 * One HTTP call for [Network.sync]. Timeouts are in seconds.
 */
data class Request(
    val url: String,
    val method: MethodType = MethodType.POST,
    val header: Map<String, String> = emptyMap(),
    val contentType: ContentType = ContentType.JSON,
    val body: ByteArray = ByteArray(0),
    val readTimeoutSeconds: Int = Configuration.connectTimeoutSeconds,
    val connectTimeoutSeconds: Int = Configuration.connectTimeoutSeconds
) {
    enum class MethodType(val value: String) { GET("GET"), POST("POST") }

    enum class ContentType(val value: String) { JSON("application/json") }
}

class Response(val request: Request, val result: Result) {
    /**
     * Stays -1 until a status is received.
     */
    var httpStatusCode: Int = -1
    val header: MutableMap<String, String> = HashMap()
    var content: ByteArray? = null
    var connectLatency: Long = 0
    var transportLatency: Long = 0
    var responseLatency: Long = 0
}

/**
 * Mutable, so ProtocolResponse can replace the message when a body fails to parse.
 */
class Result(var code: Code, var message: String? = null) {
    enum class Code { Success, Failed, InvalidParameters, Timeout, Unknown }
}
