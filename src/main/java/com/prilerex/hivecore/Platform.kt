/*
 * Each member reads the platform when called, through the context HiveCoreInitializer holds, and
 * caches nothing.
 */
package com.prilerex.hivecore

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.net.NetworkInterface
import java.util.Locale

/**
 * Device facts, read from the platform each time.
 */
object Platform {
    /**
     * Read on each use, so the initializer must have set its context before any context-based
     * member is called.
     */
    private val context get() = HiveCoreInitializer.initContext

    /** The OS the SDK runs on, as the game's servers name it. */
    fun getPlatform() = "android"

    fun isGrantedPermission(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    val androidId: String?
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    val deviceModel: String? get() = Build.MODEL
    val osVersion: String? get() = Build.VERSION.RELEASE
    val osAPILevel: Int get() = Build.VERSION.SDK_INT
    val country: String? get() = Locale.getDefault().country
    val language: String? get() = Locale.getDefault().language
    /**
     * The first entry is the device's preferred ABI; null when the list is empty.
     */
    val cpuType: String? get() = Build.SUPPORTED_ABIS.firstOrNull()

    val macAddress: String?
        get() = runCatching {
            // Each byte becomes two upper-case hex digits joined by colons, so bytes 0x0A and 0xFF
            // give 0A:FF; a missing interface or thrown error gives null.
            NetworkInterface.getByName("wlan0")?.hardwareAddress?.joinToString(":") { "%02X".format(it) }
        }.getOrNull()

    /** The line's phone number, or null without the phone permissions. */
    val mdn: String?
        get() = runCatching {
            // Either permission is enough; when neither is granted, null is returned without
            // asking TelephonyManager.
            if (!isGrantedPermission(Manifest.permission.READ_PHONE_NUMBERS) && !isGrantedPermission(Manifest.permission.READ_PHONE_STATE)) null
            else (context.getSystemService(TelephonyManager::class.java))?.line1Number
        }.getOrNull()
}
