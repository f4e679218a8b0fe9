package com.galvivo.base

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Tells a known emulator from its build properties or from the packages it installs.
 */
class EmulatorDetector(private val activity: Activity) {

    class Result(val emulatorName: String)

    private val emulatorPackages = mapOf(
        "com.bluestacks.appmart" to "BlueStacks",
        "com.bignox.app" to "NoxPlayer",
        "com.microvirt.launcher" to "MEmu",
        "com.ldmnq.launcher3" to "LDPlayer"
    )

    /** null when nothing points to an emulator. */
    fun checkEmulator(): Result? {
        val name = when {
            Build.MANUFACTURER.contains("Genymotion", true) -> "Genymotion"
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" || Build.FINGERPRINT.startsWith("generic") ||
                Build.MODEL.contains("Android SDK built for") -> "Android Emulator"
            else -> emulatorPackages.entries.firstOrNull { activity.isInstalled(it.key) }?.value
        }
        return name?.let { Result(it) }
    }
}

/** Whether the package is on the device. */
internal fun Context.isInstalled(packageName: String) = try {
    packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}
