/*
 * Every value is looked up on each read; the version members turn a failed lookup into null or 0
 * instead of throwing.
 */
package com.prilerex.hivecore

/**
 * Facts about the game's own package.
 */
object Product {
    private val context get() = HiveCoreInitializer.initContext
    /**
     * Flag 0 asks for no extra package details.
     */
    private val packageInfo get() = context.packageManager.getPackageInfo(context.packageName, 0)

    val appIdentifier: String? get() = context.packageName
    val applicationName: String? get() = context.applicationInfo.loadLabel(context.packageManager).toString()
    val buildVersion: String? get() = runCatching { packageInfo.versionName }.getOrNull()
    val appVersionCode: Long get() = runCatching { packageInfo.longVersionCode }.getOrDefault(0L)
}
