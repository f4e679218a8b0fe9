package com.galvivo

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.startup.InitializationProvider
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.google.android.gms.common.GoogleApiAvailability
import com.prilerex.hivecore.HiveCoreInitializer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What Android does at app start: creates the manifest's startup provider, which runs the SDK's
 * initializers. The SDK's objects outlive a test, so their state from earlier tests is dropped
 * first.
 */
object TestSdk {
    fun start() {
        HiveCoreInitializer.initContext = RuntimeEnvironment.getApplication()
        Property.INSTANCE.deletePropertyFile()
        HiveLifecycle.unregisterHiveLifecycleListeners(HiveSdkLifecycle)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galvivo.androidx-startup")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper (or what idle does) until done, for at most the given seconds. */
    fun await(seconds: Long = 10, idle: () -> Unit = ::idle, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(5)
        }
    }

    /** Google Play services, installed on the device at the version the SDK asks for. */
    fun installPlayServices(context: Context) = shadowOf(context.packageManager).installPackage(PackageInfo().apply {
        packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE
        longVersionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE.toLong()
    })
}
