package com.galvivo.ui.cache

import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Result
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes requests off the loader's queue one after another on the dispatcher: a cached resource is
 * read from the cache, any other is downloaded and cached. The result goes to the request's
 * listener on its handler.
 */
internal class HiveResourceWorker(private val loader: HiveResourceLoader, private val dispatcher: CoroutineDispatcher) {
    private val working = AtomicBoolean(false)

    /** Does nothing while the loader is delayed or this worker is already taking requests. */
    fun work() {
        if (loader.isDelayed() || !working.compareAndSet(false, true)) return
        CoroutineScope(dispatcher).launch {
            while (!loader.isDelayed()) load(loader.pollTaskQueue() ?: break)
            working.set(false)
            // A request queued while this worker was stopping is taken now rather than at the next call.
            if (loader.peekTaskQueue() != null) work()
        }
    }

    private fun load(request: HiveResourceRequestData) {
        val cached = loader.readCache(request.url)
        val response = if (cached == null) Network.sync(Request(request.url, Request.MethodType.GET)) else null
        val data = cached ?: response?.content?.takeIf { response.result.code == Result.Code.Success }
        if (cached == null && data != null) loader.writeCache(request.url, data)
        request.handler.post {
            if (data != null) request.listener?.onLoadingComplete(request.url, data)
            else request.listener?.onLoadingFailed(request.url, "load failed (${response?.httpStatusCode}): ${response?.result?.message}")
        }
    }
}
