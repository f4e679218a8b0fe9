package com.galvivo

import android.os.Looper
import androidx.startup.InitializationProvider
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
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
        HiveLifecycle.unregisterActivityLifecycleListeners(HiveSdkLifecycle)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galvivo.androidx-startup")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
