package com.prilerex.hivecore

import android.content.Context
import java.io.File
import java.util.Properties

/**
 * Key-value stores kept as properties files in the app's private "hivecore" directory, apart from
 * filesDir where older SDK files live. One instance per file.
 */
object PropertyManager {
    private val instances = HashMap<String, Property>()

    fun getInstance(fileName: String): Property = getInstance(HiveCoreInitializer.initContext, fileName)

    @Synchronized
    fun getInstance(context: Context, fileName: String): Property {
        val file = File(context.getDir("hivecore", Context.MODE_PRIVATE), fileName)
        return instances.getOrPut(file.absolutePath) { Property(file) }
    }
}

/**
 * Values live in memory until [write].
 */
class Property(private val file: File) {
    private val properties = Properties().apply {
        if (file.exists()) runCatching { file.inputStream().use { load(it) } }
            .onFailure { Logger.w("Property load ${file.name}: $it") }
    }

    @Synchronized
    fun get(name: String): String? = properties.getProperty(name)

    @Synchronized
    fun set(name: String, value: String) {
        properties.setProperty(name, value)
    }

    @Synchronized
    fun remove(name: String) {
        properties.remove(name)
    }

    @Synchronized
    fun write(): Boolean = runCatching { file.outputStream().use { properties.store(it, null) } }
        .onFailure { Logger.w("Property write ${file.name}: $it") }
        .isSuccess

    /** Empties the store and removes its file; true once no file is left. */
    @Synchronized
    fun delete(): Boolean {
        properties.clear()
        return !file.exists() || file.delete()
    }
}
