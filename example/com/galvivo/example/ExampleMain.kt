package com.galvivo.example

import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Runs the game under Robolectric: the app starts as Android starts it, through the manifest's
 * startup provider, then the game's Activity opens.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {
    @Test fun run() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galvivo.androidx-startup")
        Robolectric.buildActivity(GameActivity::class.java).setup()
    }
}
