/*
 * Caches resources as byte arrays at two levels, keyed by the SHA-256 hex of the URL: an in-memory
 * LRU bounded by total bytes, and files in a cache directory named by that hash. Callers put
 * requests into one shared deque, and doWork calls work on every HiveResourceWorker, all of which
 * share one fixed pool dispatcher. Reads check memory first and then disk, copying disk hits into
 * memory, while writes go to both levels. A running byte counter tracks disk use, and once it
 * passes 512 MB the files with the fewest recorded reads are deleted until usage drops below 0.3
 * GB.
 */
package com.galvivo.ui.cache

import android.os.Handler
import android.os.Looper
import android.util.LruCache
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.Logger
import java.io.File
import java.security.MessageDigest
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object HiveResourceLoader {

    /**
     * The pool and the workers array both use this count, so there is one worker per pool thread.
     */
    private val AVAILABLE_THREAD_COUNT = Runtime.getRuntime().availableProcessors()
    private val dispatcher = Executors.newFixedThreadPool(AVAILABLE_THREAD_COUNT).asCoroutineDispatcher()

    /**
     * Stays true while any delayed() timer is pending, and overlapping calls stack: two calls
     * raise the count to 2, and this returns false only after both waits end.
     */
    internal fun isDelayed(): Boolean {
        return delayCount.get() > 0
    }

    /**
     * delayed() raises this counter before launching its timer and lowers it after the wait.
     */
    internal val delayCount = AtomicInteger()
    private var isDelayed = false


    // Disk Cache
    private val DISK_CACHE_MAX_SIZE = 536870912L // 512 MB
    /**
     * If the init context is not ready yet, the prefix is dropped and the directory is resolved
     * from the filesystem root.
     */
    private val DISK_CACHE_PATH = (if (HiveCoreInitializer.isInitContextInitialized()) HiveCoreInitializer.getInitContext().cacheDir.path else "") + "/hiveresourceloader"
    private val diskCacheDir = File(DISK_CACHE_PATH)

    // Memory Cache
    private val MEMORY_CACHE_MAX_SIZE = Runtime.getRuntime().maxMemory() / 8
    /**
     * The capacity is in bytes because sizeOf returns the array length, so a 256 MB heap limit
     * gives 32 MB of cache.
     */
    private val memoryCache = HiveLruCache(MEMORY_CACHE_MAX_SIZE.toInt())
    private class HiveLruCache(maxSize: Int) : LruCache<String, ByteArray>(maxSize) {
        // Eviction is driven by the total byte count, not by the number of entries.
        override fun sizeOf(key: String, value: ByteArray): Int {
            return value.size
        }
    }

    /* Working Thread Pool */
    private val workers = Array<HiveResourceWorker>(AVAILABLE_THREAD_COUNT) { HiveResourceWorker(this, dispatcher) }
    /**
     * The field is declared as a Queue, but the deque behind it lets Offer.First insert at the
     * head.
     */
    internal val taskQueue: Queue<HiveResourceRequestData> by lazy { ConcurrentLinkedDeque<HiveResourceRequestData>() }

    /* Cache Recycling */
    private var diskCacheSize = 0L
    /**
     * Maps hash file names to read counts, and diskCacheRecycle deletes files in ascending order
     * of these counts.
     */
    internal val diskCacheAccessCount = ConcurrentHashMap<String, Int>()

    /**
     * Runs on first access to the object, after the fields above, including the workers, are
     * built. It seeds diskCacheSize from the files already on disk, or creates the directory.
     */
    init {
        val message = """
            
            [HiveResourceLoader] Created.
            Available Thread Count: ${AVAILABLE_THREAD_COUNT}
            / Memory Cache Available: ${(MEMORY_CACHE_MAX_SIZE / (1024 * 1024))} MB
            
        """.trimIndent()
        Logger.d(message)

        try {
            if (diskCacheDir.exists()) {
                diskCacheSize = diskCacheSize(diskCacheDir)
            } else {
                diskCacheDir.mkdirs()
            }
            Logger.d("[HiveResourceLoader] Make disk cache dir success: ${DISK_CACHE_PATH}")
        } catch (e: Exception) {
            Logger.e("[HiveResourceLoader] Make disk cache dir failed: $e")
        }
    }

    /**
     * First inserts at the head and starts workers, OfferWork appends and starts workers, and
     * OfferOnly appends without starting them.
     */
    enum class Offer {
        First,
        OfferWork,
        OfferOnly
    }

////// Public Interface Begin ////////////////////////////////////////////////////////////////////////////////////////////

    /* 즉시 즉시 지금 바로 지금 당장 빠른로딩 Immediate load Now */
    /* 논스탑 NonStop */
    fun loadResourceImmediately(url : String) : ByteArray? {
        // Returns cached bytes at once. On a miss it queues a request with no listener and returns
        // null, so the fetch waits for a later doWork.
        var bytes : ByteArray? = readCache(url)
        if(bytes == null) offerTaskQueue(offer = Offer.OfferOnly, url = url, listener = null) // queue only, no work started.
        return bytes
    }

    /* Offer First */
    fun loadResourceFirst(url : String, listener : HiveResourceLoadingListener?, handler : Handler = Handler(Looper.getMainLooper())) {
        offerTaskQueue(offer = Offer.First, url = url, listener = listener, handler = handler)
    }

    /* Offer Normally */
    fun loadResource(url : String, listener : HiveResourceLoadingListener?, handler : Handler = Handler(Looper.getMainLooper())) {
        offerTaskQueue(offer = Offer.OfferWork, url = url, listener = listener, handler = handler)
    }

    /* Stop the loader for a moment. */
    fun delayed(delayMillis : Long = 1000L * Configuration.connectTimeoutSeconds) {
        // The count is raised inside the log string, before the coroutine is launched, so
        // isDelayed() turns true right away. With a 10 s connect timeout the default is 10000 ms.
        Logger.d("[HiveResourceLoader] delayed. (${delayMillis} millis) / Count: ${delayCount.incrementAndGet()}")
        CoroutineScope(dispatcher).launch {
            delay(delayMillis)
            delayCount.decrementAndGet()
            // Restarts the workers after the pause so requests queued during it get processed.
            doWork()
        }
    }

////// Public Interface Ended ////////////////////////////////////////////////////////////////////////////////////////////

    /* offerTaskQueue. try in dispatcher coroutine scope. */
    private fun offerTaskQueue(offer: Offer = Offer.OfferWork, url : String, listener : HiveResourceLoadingListener?, handler : Handler = Handler(Looper.getMainLooper())) {
        // The enqueue runs on a pool thread, so the caller returns at once, and two calls made in
        // a row may land in the queue in either order.
        CoroutineScope(dispatcher).launch {
            when {
                // A blank URL is reported as a failure through the handler and is never queued.
                url.isBlank() -> handler.post {
                    listener?.onLoadingFailed(url, "loadImage url is empty")
                    Logger.w("[HiveResourceLoader] loadImage url is empty")
                }
                offer == Offer.First -> {
                    // With the lazy initializer above this always matches the deque branch, and
                    // the else branch only appends.
                    when(taskQueue) {
                        is ConcurrentLinkedDeque -> {
                            Logger.d("[HiveResourceLoader] loadImage first: $url")
                            (taskQueue as ConcurrentLinkedDeque).offerFirst(HiveResourceRequestData(url = url, listener = listener, handler = handler))
                        }
                        else -> {
                            Logger.d("[HiveResourceLoader] loadImage: $url")
                            taskQueue.offer(HiveResourceRequestData(url = url, listener = listener, handler = handler))
                        }
                    }
                    doWork()
                }
                offer == Offer.OfferWork -> {
                    Logger.d("[HiveResourceLoader] loadImage: $url")
                    // Resolves to the internal overload, which appends to the tail.
                    offerTaskQueue(HiveResourceRequestData(url = url, listener = listener, handler = handler))
                    doWork()
                }
                else -> {
                    Logger.d("[HiveResourceLoader] loadImage OfferOnly: $url")
                    offerTaskQueue(HiveResourceRequestData(url = url, listener = listener, handler = handler))
                }
            }
        }
    }

    /* offerTaskQueue */
    internal fun offerTaskQueue(requestData : HiveResourceRequestData) {
        taskQueue.offer(requestData)
    }

    /* peekTaskQueue */
    internal fun peekTaskQueue() : HiveResourceRequestData? {
        return taskQueue.peek()
    }

    /* pollTaskQueue */
    internal fun pollTaskQueue() : HiveResourceRequestData? {
        return taskQueue.poll()
    }


    /* try reading resource(ByteArray) in dispatcher coroutine scope. */
    internal fun readCache(url: String): ByteArray? {
        // A blank URL returns null without hashing or counting an access.
        if(url.isBlank()) return null
        makeToSHA256(url).let { hashUrl ->
            if(hashUrl.isNullOrBlank()) {
                Logger.w("[HiveResourceLoader] readDiskCache invaild hash string: $hashUrl")
                return null
            }
            else {
                // count the access for disk cache recycling
                CoroutineScope(dispatcher).launch {
                    diskCacheAccessCount.merge(hashUrl, 1, Int::plus)
                }
            }
            // A memory hit returns early, so the disk is touched only on a miss.
            readMemoryCache(hashUrl)?.let { memBytes -> return memBytes }
            return readDiskCache(hashUrl, url)
        }
    }

    /* read memory cache */
    private fun readMemoryCache(hashUrl: String): ByteArray? {
        val memBytes = memoryCache.get(hashUrl)
        return when {
            memBytes != null -> memBytes // already exist. just load from Memory Cache
            else -> null
        }
    }

    /* read disk cache file and keep it in memory cache */
    private fun readDiskCache(hashUrl : String, url : String) : ByteArray? {
        // The file name is the 64-character hex hash, never the raw URL.
        File(DISK_CACHE_PATH + "/$hashUrl").let { cacheFile ->
            if(!cacheFile.exists()) {
                Logger.d("[HiveResourceLoader] not found disk cache file (not exception) : $url")
                return null
            }
            var fileBytes : ByteArray? = null
            try {
                fileBytes = cacheFile.readBytes()
                // Promotes a disk hit into memory so the next read of this URL skips the file.
                writeMemoryCache(hashUrl, fileBytes)
            } catch (e : Exception) {
                Logger.w("[HiveResourceLoader] read file failed: $e")
                // A read error is treated like a miss, and the caller gets null.
                fileBytes = null
            }
            return fileBytes
        }
    }

    /* try writing cache resource(ByteArray) in dispatcher coroutine scope. */
    internal fun writeCache(url: String, data: ByteArray?) {
        // Runs asynchronously. Null data or a failed hash ends the write silently, and memory is
        // written before disk.
        CoroutineScope(dispatcher).launch {
            val hashUrl = makeToSHA256(url)
            if (hashUrl.isNullOrBlank() || data == null) return@launch
            writeMemoryCache(hashUrl, data)
            writeDiskCache(url, hashUrl, data)
        }
    }

    /* write memory cache */
    internal fun writeMemoryCache(hashUrl: String, data: ByteArray) {
        memoryCache.put(hashUrl,data)
    }

    /* write disk cache file */
    @Synchronized
    internal fun writeDiskCache(url: String, hashUrl: String, data: ByteArray) {
        val cacheFile = File(DISK_CACHE_PATH + "/$hashUrl")
        try {
            if(cacheFile.parentFile?.exists() == false) cacheFile.parentFile?.mkdirs()
            // An empty file is created before the size check, so recycling may delete it if its
            // hash already had an entry in diskCacheAccessCount.
            if(!cacheFile.exists()) cacheFile.createNewFile()
        } catch (e : Exception) {
            Logger.w("[HiveResourceLoader] create file failed: $e")
            return
        }

        // The check uses the size before this write, so the total can exceed 512 MB by one entry
        // until the next write triggers cleanup.
        if(diskCacheSize > DISK_CACHE_MAX_SIZE) diskCacheRecycle() // recycling disk cache

        try {
            cacheFile.writeBytes(data)
            // The counter grows by each write and is recounted from the directory only at the end
            // of diskCacheRecycle.
            diskCacheSize += data.size
            Logger.d("[HiveResourceLoader] write file cached: $url")
        } catch (e : Exception) {
            Logger.w("[HiveResourceLoader] write file failed: $e")
        }
    }

////// Tasks Action Begin ////////////////////////////////////////////////////////////////////////////////////////////
    /* do work every workers in dispatcher working pool. */
    internal fun doWork() {
        // Calls work on each worker in array order, on the calling thread.
        workers.forEach { worker ->
            worker.work()
        }
    }
////// Tasks Action Ended ////////////////////////////////////////////////////////////////////////////////////////////

////// Utilities Method Begin //////////////////////////////////////////////////////////////////////////////////////////////

    /* make in String to SHA-256 String */
    internal fun makeToSHA256(str: String): String? {
        var hashStr: String? = null
        try {
            // SHA-256 always yields 32 bytes, so a successful result is 64 hex characters.
            val md = MessageDigest.getInstance("SHA-256")
            // Kotlin's toByteArray encodes as UTF-8 by default, so the same URL always hashes the
            // same.
            md.update(str.toByteArray())
            val byteData = md.digest()
            hashStr = ""

            for (byte in byteData) {
                // The %02x format gives each Byte exactly two digits, with negatives taken modulo
                // 256: 10 gives "0a" and -1 gives "ff".
                hashStr += String.format("%02x", byte)
            }
        } catch (e: Exception) {
            Logger.w("[HiveResourceLoader] makeToSHA256()\ne: ${e.message}")
            // On failure the result is null, which both readCache and writeCache treat as skip.
            hashStr = null
        }
        return hashStr
    }

    /* Calculate disk cache size */
    private fun diskCacheSize(fileDir: File): Long {
        // Sums file lengths recursively, and as a side effect registers each file name with a
        // count of 0 if it is not already present.
        var size = 0L
        try {
            if (fileDir.isDirectory) {
                fileDir.listFiles()?.forEach { file ->
                    run {
                        size += if (file.isDirectory) diskCacheSize(file)
                        else {
                            // Keys use the bare file name, so files left from earlier runs start
                            // with a count of 0 and are deleted first.
                            if(!diskCacheAccessCount.containsKey(file.name)) diskCacheAccessCount[file.name] = 0
                            file.length()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("[HiveResourceLoader] Disk cache size error: $e")
        }
        Logger.d("[HiveResourceLoader] Disk cache size: $size (${size / (1024 * 1024)} MB)")
        return size
    }

    /* Cache Recycle */
    private fun diskCacheRecycle() {
        Logger.d("[HiveResourceLoader] Disk cache size overflow. Now delete cache files.")

        // Iterates over a snapshot sorted by ascending read count. toMap keeps that order, so the
        // least-read files are deleted first.
        for (entry in diskCacheAccessCount.toList().sortedBy { it.second }.toMap()) {
            val key = entry.key
            try {
                val file = File(DISK_CACHE_PATH + "/$key")
                if(file.exists()) {
                    val size = file.length()
                    file.delete()
                    // The key is kept with a count of 0 rather than removed.
                    diskCacheAccessCount[key] = 0
                    diskCacheSize -= size
                    Logger.d("[HiveResourceLoader] Disk cache recycling. : $size")
                }
            } catch (e : Exception) {
                Logger.w("[HiveResourceLoader] DiskCacheRecycle failed: $e")
                continue
            }

            // The threshold is 0.3 × 1024³ ≈ 322,122,547 bytes. It is checked after every entry,
            // including those whose file no longer exists.
            if(diskCacheSize < 0.3 * 1024 * 1024 * 1024) { break } // recycle until 0.3 GB.
        }
        Logger.d("[HiveResourceLoader] Disk cache recycled. cache size: ${diskCacheSize} Byte")

        // Replaces the running counter with a fresh directory total.
        diskCacheSize = diskCacheSize(diskCacheDir) // recalculate disk cache size.
    }

////// Utilities Method Ended //////////////////////////////////////////////////////////////////////////////////////////////
}
