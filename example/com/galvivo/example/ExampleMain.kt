package com.galvivo.example

import android.content.pm.PackageInfo
import android.os.Looper
import androidx.startup.InitializationProvider
import com.prilerex.hiveprotocol.UrlManager
import gameserver.GameServer
import java.net.URI
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the game under Robolectric, on a phone with the Play Store and Play services, with the game
 * server's stand-in where the manifest's setting points (127.0.0.1). The app starts as Android
 * starts it, through the manifest's startup provider, then the game's Activity opens.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {
    @Test fun run() {
        val phone = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        phone.installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        phone.installPackage(PackageInfo().apply { packageName = "com.google.android.gms"; longVersionCode = 99_000_000 })

        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galvivo.androidx-startup")
        val server = GameServer.start(URI(UrlManager.server).port)
        try {
            val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
            val end = System.currentTimeMillis() + 20_000
            while (!game.connected && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        } finally {
            server.stop()
        }
    }
}
