/*
 * Wraps a hivecore property store in a zone-aware key-value API. The backing file name is prefixed
 * with the current zone, and every public method reloads the store whenever the zone has changed
 * since the last load. All public methods are synchronized on the instance, so loading never
 * interleaves with reads or writes. Loading also copies values once from an older encrypted file
 * and deletes that file after a successful write.
 */
package com.galvivo.base

import android.content.Context

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.PropertyManager
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource

import java.io.ByteArrayInputStream
import java.io.File
import java.util.Properties

open class Property(val propertiesFileName: String) {

    enum class PropertySaveOption {
        NotSave, SaveEmptyString
    }

    /**
     * Zone of the store currently loaded. A null value forces a reload on the next call, which
     * deletePropertyFile() relies on.
     */
    private var lastZoneType: Configuration.ZoneType? = null
    private lateinit var properties: com.prilerex.hivecore.Property

    private val isPropertiesInitialized get() = this::properties.isInitialized

    /**
     * When false the name is used as is, so the file name ignores the zone, although a zone change
     * still triggers a reload.
     */
    var isPrefixFileName: Boolean = true

    companion object {
        private const val sdkFileName = "hivesdkv4config.dat"

        val INSTANCE by lazy { Property(sdkFileName) }
    }

    @Synchronized
    protected open fun loadProperties(context: Context? = null): com.prilerex.hivecore.Property {
        // For example, with the default SDK instance the store opens "<zone>_hivesdkv4config.dat",
        // where <zone> is the current zone's value.
        val fileName = when (isPrefixFileName) {
            true -> "${Configuration.zone.value}_${propertiesFileName}"
            false -> propertiesFileName
        }

        val props = when (context) {
            null -> {
                PropertyManager.getInstance(fileName)
            }
            else -> {
                // A given context also becomes the process-wide init context, which migration()
                // reads right after.
                HiveCoreInitializer.setInitContext(context.applicationContext)
                PropertyManager.getInstance(context, fileName)
            }
        }
        return migration(props, fileName)
    }

    private fun checkZoneAndLoad() {
        if (isPropertiesInitialized.not() || lastZoneType != Configuration.zone) {
            lastZoneType = Configuration.zone
            properties = loadProperties()
        }
    }

    @Synchronized
    fun getValue(name: String): String? {
        checkZoneAndLoad()

        // For the SDK's own file, once HiveLifecycle is set up, requests for auth.did are answered
        // from authv4.did instead. Other files and names pass through unchanged.
        if (HiveLifecycle.isSetup && propertiesFileName == sdkFileName && "auth.did" == name) {
            return properties.get("authv4.did")
        }

        return properties.get(name)
    }

    @Synchronized
    fun getValue(name: String, defValue: String): String {
        checkZoneAndLoad()

        if (HiveLifecycle.isSetup && propertiesFileName == sdkFileName && "auth.did" == name) {
            return properties.get("authv4.did") ?: defValue
        }

        return properties.get(name) ?: defValue
    }

    @Synchronized
    fun setValue(name: String, value: String?, saveOption: PropertySaveOption = PropertySaveOption.SaveEmptyString): Boolean {
        checkZoneAndLoad()

        // A null value either stores an empty string, which is the default, or leaves the store
        // untouched and returns false.
        if (value == null) {
            when (saveOption) {
                PropertySaveOption.NotSave -> return false
                PropertySaveOption.SaveEmptyString -> {
                    properties.set(name, "")
                    return true
                }
            }
        }

        properties.set(name, value)
        return true
    }

    @Synchronized
    fun removeValue(name: String): Boolean {
        checkZoneAndLoad()

        properties.remove(name)
        return true
    }

    @Synchronized
    fun writeProperties(): Boolean {
        checkZoneAndLoad()

        return properties.write()
    }

    @Synchronized
    fun deletePropertyFile(): Boolean {
        checkZoneAndLoad()

        return when (properties.delete()) {
            true -> {
                // Clearing the zone on success makes the next call load the store again instead of
                // reusing the deleted one.
                lastZoneType = null
                true
            }
            else -> false
        }
    }

    /**
     * Old values are copied only when the legacy file exists and has content. Blank values are
     * skipped and existing keys are overwritten. Any exception is logged, and the store is
     * returned with whatever keys were already copied.
     */
    private fun migration(property: com.prilerex.hivecore.Property, propertiesFileName: String): com.prilerex.hivecore.Property {
        val context = HiveCoreInitializer.initContext

        val orgFileName = when {
            // The SDK's own store reads from the zone's Hivev2Prop.dat. Other stores look for a
            // file under their own name.
            propertiesFileName.endsWith(sdkFileName) -> "${Configuration.zone.value}_Hivev2Prop.dat"
            else -> propertiesFileName
        }

        if (Resource.isExistFile(context, orgFileName).not()) {
            return property // 이전 파일이 없으면 할 필요 없음.
        }

        val prop = Properties()
        try {
            val file = File(context.filesDir, orgFileName)
            val encryptData = Resource.readFile(file)?.let { String(it, Charsets.UTF_8) }
            if (encryptData.isNullOrBlank()) return property // 이전 데이터가 없으면 할 필요 없음.

            Logger.d("[Property Migration] : $orgFileName")

            // The decryption key is the MD5 hash of the Android ID, or of the old file name when
            // no ID is available.
            val androidId = Android.internalGetAndroidId() ?: orgFileName
            val oldPassword = Crypto.createHash(com.prilerex.hivecore.Crypto.HashType.MD5, androidId.toByteArray())
            val decryptData = Crypto.decryptAES(com.prilerex.hivecore.Crypto.HashType.MD5, oldPassword, encryptData)

            prop.load(ByteArrayInputStream(decryptData.toByteArray()))

            for (key in prop.stringPropertyNames()) {
                val value = prop.getProperty(key)
                if (value.isNullOrBlank()) continue

                property.set(key, value)
                Logger.d("[Property Migration] [$orgFileName]: $key, $value")
            }

            // The legacy file is deleted only after the copied values are written, so a failed
            // write leaves it in place for another attempt on the next load.
            when (property.write()) {
                true -> {
                    prop.clear()
                    file.delete() // 마이그레이션 성공 시 삭제
                    Logger.d("[Property Migration] Complete.")
                }
                false -> {
                    Logger.e("[Property Migration] Failed.")
                }
            }
        } catch (e: Exception) {
            Logger.w("[Property] migration() \ne: ${e.message}")
        }

        return property
    }
}
