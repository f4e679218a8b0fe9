/*
 * Performs one blocking HTTP or HTTPS exchange described by a Request and returns the outcome as a
 * Response. The same Response is also handed to an optional observer. sync opens the connection
 * and writes the body for non-GET methods. It then reads the status, headers and decoded body, and
 * maps each kind of failure to a Result code instead of throwing. Time is sampled at the start,
 * when the status arrives and in the finally block, and elapsedMilliTime turns these into three
 * millisecond latencies. Every log line carries the request's hash code, so the lines of one call
 * can be matched.
 */
package com.prilerex.hivecore

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import kotlin.math.abs

@Suppress("unused","MemberVisibilityCanBePrivate")
object Network {

    /**
     * Called once at the end of every sync call, on the caller's thread, after the latencies are
     * set; null means nothing is notified.
     */
    internal var observer: ((Response) -> Unit)? = null

    /**
     * Blocks the calling thread until the exchange ends or fails; exceptions from opening, writing
     * or reading are caught and reported through result.code and result.message rather than
     * rethrown.
     */
    fun sync(request: Request) : Response {
        // Starts as Failed, so a non-200 status that raises no exception stays Failed; only HTTP
        // 200 changes it to Success.
        val response = Response(
            request = request,
            result = Result(Result.Code.Failed)
        )

        val hashCode = request.hashCode()
        val startTime =  System.nanoTime()

        Logger.coreLog("Network [${hashCode}] Start network sync. $request")

        var connection: HttpURLConnection? = null
        // Minus one marks that no status was received; the finally block then counts the whole run
        // as connect time.
        var endTime: Long = -1
        try {
            connection = (URL(request.url).openConnection() as HttpURLConnection).apply {
                if (this is HttpsURLConnection) {
                    // Rejects the host when the TLS session is no longer valid, and otherwise
                    // defers to the platform's default hostname check.
                    hostnameVerifier = HostnameVerifier { hostname, session ->
                        Logger.coreLog( "Network [${hashCode}] ($hostname) host verifier: ${session.isValid}")
                        session.isValid && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                    }
                }
                requestMethod = request.method.value
                useCaches = false
                instanceFollowRedirects = true
                // Seconds are converted to milliseconds, so 30 becomes 30000; a value of 0 means
                // HttpURLConnection waits without limit.
                readTimeout = request.readTimeoutSeconds * 1000
                connectTimeout = request.connectTimeoutSeconds * 1000
                request.header.forEach {
                    setRequestProperty(it.key, it.value)
                }
                // addRequestProperty appends rather than replaces, so a Content-Type already set
                // through request.header is kept alongside this one.
                addRequestProperty("Content-Type", request.contentType.value)
                addRequestProperty("Connection", "close")
                addRequestProperty("HiveCore-Agent", "Hive_Core_v16.4.0")

                when(request.method) {
                    Request.MethodType.GET -> doOutput = false
                    else -> {
                        // The fixed length must be set before the output stream is opened; it
                        // makes the connection send exactly body.size bytes instead of chunking.
                        setFixedLengthStreamingMode(request.body.size)
                        doOutput = true
                        outputStream.use {
                            it.write(request.body)
                            it.flush()
                        }
                    }
                }
                connect()
            }

            // Reading responseCode sends the request and waits for the status line if connect has
            // not already done so.
            response.httpStatusCode = connection.responseCode
            response.result.message = connection.responseMessage

            endTime = System.nanoTime()
            Logger.coreLog("Network [${hashCode}] response [HttpStatusCode] : ${response.httpStatusCode} [Message] : ${response.result.message}")

            if (response.httpStatusCode == HttpURLConnection.HTTP_OK) {
                response.run { result.code = Result.Code.Success }
            }

            StringBuffer().apply {
                connection.headerFields.forEach {
                    val key = it.key
                    val value  = it.value
                    // The status line is reported under a null key
                    if (key != null) response.header[key] = value[0]
                    // Only the first value of each header is kept, so repeated headers such as
                    // several Set-Cookie lines lose the rest.
                    append("\n [$key] = [${value[0]}]")
                }
            }.also { message ->
                Logger.coreLog("Network [${hashCode}] response [Header Fields] : $message")
            }

            Logger.coreLog("Network [${hashCode}] response [Content Encoding Type] : ${connection.contentEncoding}")

            (runCatching {
                    // The body is decoded by Content-Encoding, and Inflater(false) expects
                    // zlib-wrapped deflate data.
                    when {
                        "gzip".equals(connection.contentEncoding, true) -> GZIPInputStream(connection.inputStream)
                        "deflate".equals(connection.contentEncoding, true) -> InflaterInputStream(connection.inputStream, Inflater(false))
                        else -> connection.inputStream
                    }
                }.getOrElse {
                    Logger.coreLog("Network [${hashCode}] response [ErrorStream] : $it")
                    // getInputStream throws for status 400 and above, so the error body is read
                    // instead, or an empty array when there is none.
                    connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
                })
                .run {
                    // Wraps the stream in an 8192-byte buffer (1024 shl 3) unless it is already
                    // buffered.
                    when(this) {
                        is BufferedInputStream -> this
                        else -> BufferedInputStream(this, 1024 shl 3)
                    }
                }
                .use { it.readBytes() }
                .let {
                    // The raw bytes are stored whatever the content type; the text built below is
                    // used only for the log.
                    response.content = it

                    // Yields the body as text for plain, html or any json type and a placeholder
                    // for other types. It yields null when the server sent no Content-Type, which
                    // becomes "No Content Type".
                    answer@ {
                        connection.contentType?.run {
                            when {
                                this.contains("text/plain", true) || this.contains("text/html", true) || contains("json", true) -> String(it)
                                else -> "Can't human-readable content type: ${connection.contentType}"
                            }
                        }
                    }()?: "No Content Type"
                }.also { content ->
                    Logger.coreLog("Network [${hashCode}] response [Content] : \n$content")
                }
        }
        catch(ex: IllegalArgumentException) {
            "Network [${hashCode}] IllegalArgumentException(${request.url}) : $ex".apply {
                response.run {
                    result.code = Result.Code.InvalidParameters
                    // this@apply is the formatted error string built above, so the caller sees the
                    // same text as the log.
                    result.message = this@apply
                }
                Logger.coreLog(this, Logger.LogType.Error)
            }
        }
        catch(ex: MalformedURLException) {
            "Network [${hashCode}] Invalid Url(${request.url}) : $ex".apply {
                response.run {
                    result.code = Result.Code.InvalidParameters
                    result.message = this@apply
                }
                Logger.coreLog(this, Logger.LogType.Error)
            }
        }
        catch(ex: SocketTimeoutException) {
            "Network [${hashCode}] SocketTimeoutException(${request.url}) : $ex".apply {
                response.run {
                    result.code = Result.Code.Timeout
                    result.message = this@apply
                }
                Logger.coreLog(this, Logger.LogType.Error)
            }
        }
        catch(ex: Exception) {
            "Network [${hashCode}] Exception(${request.url}) : $ex".apply {
                response.run {
                    result.code = Result.Code.Unknown
                    // Appends to a server message that may already be set, so a failure after the
                    // status line keeps both.
                    result.message += "\n ${this@apply}"
                }
                Logger.coreLog(this, Logger.LogType.Error)
            }
        }
        catch(ex:Throwable) {
            "Network [${hashCode}] Throwable(${request.url}) : $ex".apply {
                response.run {
                    result.code = Result.Code.Unknown
                    result.message += "\n ${this@apply}"
                }
                Logger.coreLog(this, Logger.LogType.Error)
            }
        }
        finally {
            val finishTime = System.nanoTime()

            // Example: status at 120 ms and finish at 150 ms give connect 120, transport 30 and
            // response 150. With no status, connect equals response and transport is 0.
            val connectEndTime = if (endTime == -1L) finishTime else endTime
            response.connectLatency = elapsedMilliTime(startTime, connectEndTime)
            response.transportLatency = elapsedMilliTime(connectEndTime, finishTime)
            response.responseLatency = elapsedMilliTime(startTime, finishTime)
            // Failures from disconnect are swallowed, so they cannot replace the result or an
            // exception already being handled.
            connection?.run { runCatching { disconnect() } }
        }
        Logger.coreLog("Network [${hashCode}] network connectLatency: ${response.connectLatency} ms.")
        Logger.coreLog("Network [${hashCode}] network transportLatency: ${response.transportLatency} ms.")
        Logger.coreLog("Network [${hashCode}] network sync ended. It took ${response.responseLatency} ms.")

        observer?.run { this(response) }

        return response
    }

    /**
     * abs makes the argument order irrelevant, and integer division truncates, so 1,999,999 ns
     * reports 1 ms.
     */
    private fun elapsedMilliTime(t0: Long, t1: Long = System.nanoTime()) : Long = abs(t1 - t0) / 1000000
}
