/*
 * Drives AuthV4 setup end to end against the in-process game server, each test starting from the
 * SDK and server that AuthV4Env.start brings up but leaving setup itself to the test. The first
 * test checks what a successful setup writes into Configuration, ConfigurationImpl, AuthV4Impl and
 * HiveLifecycle, and what it posts to the server. It also checks how a second run reuses the
 * device id and restores a signed-in player. The other tests cover setups that end early: a
 * refused country, an unreachable server, and maintenance notices whose popup decides whether
 * setup goes on. AuthV4Env.stop after each test stops the server and resets the shared singletons,
 * so no test sees another's state.
 */
package com.galvivo.authv4

import com.galvivo.TestSdk
import android.os.Looper
import android.view.View
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Env.server
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderGoogle
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import java.time.Duration
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AuthV4SetupTest {
    /**
     * setup = false matters because these tests need the first setup's own answer and count the
     * setup requests the server received.
     */
    @Before fun start() = AuthV4Env.start(setup = false)
    /**
     * JUnit runs this even after a failed assertion, so the server is always stopped and the
     * singleton state written by setup cleared before the next test.
     */
    @After fun stop() = AuthV4Env.stop()

    @Test fun setupReadsTheConfigAsksTheServerAndEndsInTheLifecycle() {
        // Nothing has signed in yet at this point, so the first setup is expected to report no
        // auto sign-in.
        val first = AuthV4Env.setup()
        assertTrue(first.result.toString(), first.result.isSuccess)
        assertFalse(first.isAutoSignIn)
        assertEquals("com.galvivo.example", Configuration.appId)
        assertEquals("s1", Configuration.serverId)
        assertEquals("US", Configuration.hiveCountry)
        assertEquals("108642975310", ConfigurationImpl.hiveInitParam!!.getIdpFromIdpMeta("google", "@playAppId", ""))
        // Here the channel id is read with its "line:" prefix, while the LINE provider tests
        // expect the bare 1654321098 as the provider's app id.
        assertEquals("line:1654321098", ConfigurationImpl.hiveInitParam!!.getIdpFromIdpMetadata("line", "@channelId", ""))
        // The server's IdPs that have an adapter here, each registered for login by type.
        assertEquals(listOf(ProviderType.HIVE, ProviderType.GOOGLE, ProviderType.LINE, ProviderType.QQ), first.providers)
        // assertSame requires that GOOGLE maps to the single AuthV4ProviderGoogle object itself,
        // not to some other adapter instance.
        assertSame(AuthV4ProviderGoogle, AuthV4ProviderAdapter.getInstance(ProviderType.GOOGLE))
        assertTrue(AuthV4Impl.hasGoogleProvider)
        // The server issued the device id; the lifecycle heard it with the config's providers.
        assertEquals(Property.INSTANCE.getValue(AuthV4Keys.DID), first.did)
        assertTrue(HiveLifecycle.isSetup)
        assertEquals(first.did, HiveLifecycle.account.did)
        assertTrue(HiveLifecycle.hiveConfigProviders!!.has("google"))
        // Several bodies may be posted to the maintenance path; single picks the only one carrying
        // server_id and fails if there are none or more than one.
        assertEquals("s1", server.bodies("/authv4/maintenance").single { it.has("server_id") }.getString("server_id"))
        // The install is reported with the device id the server issued.
        TestSdk.await { server.bodies("/promotion/cpi").isNotEmpty() }
        assertEquals(first.did, server.bodies("/promotion/cpi").single().getString("did"))

        // The next run sends the device id back, and restores the last signed-in player.
        HiveLifecycle.onSignIn(HiveLifecycle.HiveAccount().apply { vid = "v7"; accessToken = "t7" })
        val second = AuthV4Env.setup()
        // Index 1 is the request of the second setup, which must carry the device id the first one
        // was issued.
        assertEquals(first.did, server.bodies("/authv4/setup")[1].getString("did"))
        assertEquals(first.did, second.did)
        assertTrue(second.isAutoSignIn)
        assertEquals("v7", AuthV4.getPlayerInfo()!!.playerId)

        // After the v1 initialize, no setup runs.
        HiveLifecycle.isInitializeSdkV1 = true
        // With the v1 flag set, setup answers AuthV4AlreadyInitialized, and the request count
        // staying at 2 shows that no third request reached the server.
        assertEquals(ResultAPI.Code.AuthV4AlreadyInitialized, AuthV4Env.setup().result.code)
        assertEquals(2, server.bodies("/authv4/setup").size)
    }

    @Test fun aStepThatEndsSetupAnswersAndLetsTheNextSetupRun() {
        // The default locale's country is set to one that setup refuses; the finally restores
        // Locale.US because the default is JVM-wide and later tests would otherwise inherit it.
        Locale.setDefault(Locale("", "KP"))
        try {
            val blocked = AuthV4Env.setup().result
            assertEquals(ResultAPI.NEED_EXIT, blocked.errorCode)
            assertEquals(ResultAPI.Code.AuthV4BlockedCountry, blocked.code)
        } finally {
            Locale.setDefault(Locale.US)
        }
        // An ended setup must clear its in-progress flag, since a setup still in progress answers
        // AuthV4SetupInProgress, as the maintenance test shows.
        assertFalse(AuthV4Impl.isInProgressSetup)
        assertFalse(HiveLifecycle.isSetup)

        // This second setup runs right after the blocked one, so it also shows that an ended setup
        // lets the next run reach the network.
        server.stop()
        val unreachable = AuthV4Env.setup().result
        assertEquals(ResultAPI.Code.AuthV4NetworkError, unreachable.code)
        assertEquals(ResultAPI.NETWORK, unreachable.errorCode)
    }

    @Test fun maintenanceNoticeEndsSetupUnlessDone() {
        // The notice is added to the server's live data, and org.json keeps the same object in the
        // array, so the later put calls change what every following setup in this test receives.
        val notice = JSONObject("""{"title":"Maintenance","message":"Until 18:00","action":"DONE"}""")
        server.data("authv4").getJSONObject("apps").getJSONObject("com.galvivo.example").getJSONArray("maintenance").put(notice)

        // DONE goes on; a second setup meanwhile is told one is in progress.
        val first = AuthV4Env.startSetup()
        // startSetup does not wait, so the first setup is still open while its popup shows; a
        // nested setup must be refused and the first must still have no answer.
        val popup = awaitPopup()
        assertEquals(ResultAPI.Code.AuthV4SetupInProgress, AuthV4Env.setup().result.code)
        assertNull(first())
        // Pressing the button of a DONE notice lets the waiting setup finish with success and must
        // dismiss the popup.
        popup.findViewById<View>(id("hive_maintenance_button")).performClick()
        TestSdk.await { first() != null }
        assertTrue(first()!!.result.isSuccess)
        assertFalse(popup.isShowing)

        // A DONE notice may also just be closed.
        val closed = AuthV4Env.startSetup()
        // cancel takes the dialog's cancel path rather than the button's click.
        awaitPopup().cancel()
        TestSdk.await { closed() != null }
        assertTrue(closed()!!.result.isSuccess)

        // EXIT ends setup.
        notice.put("action", "EXIT")
        // The same notice object now says EXIT, so the same button ends setup with NEED_EXIT.
        val exit = AuthV4Env.startSetup()
        awaitPopup().findViewById<View>(id("hive_maintenance_button")).performClick()
        TestSdk.await { exit() != null }
        assertEquals(ResultAPI.NEED_EXIT, exit()!!.result.errorCode)
        assertEquals(ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, exit()!!.result.code)

        // A countdown that runs out ends setup too.
        notice.put("action", "DONE").put("remaining_time", 2)
        val timeover = AuthV4Env.startSetup()
        awaitPopup()
        // With remaining_time 2, advancing the main looper's clock by 3 seconds lets the countdown
        // run out without any click; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        TestSdk.await { timeover() != null }
        assertEquals(ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, timeover()!!.result.code)
    }

    /**
     * The latest dialog is taken before waiting, so only a newer dialog that is showing ends the
     * wait and a popup from an earlier step can't satisfy it; if none has shown yet, before is
     * null and any showing dialog counts.
     */
    private fun awaitPopup() = ShadowDialog.getLatestDialog().let { before ->
        TestSdk.await { ShadowDialog.getLatestDialog().let { it != null && it != before && it.isShowing } }
        ShadowDialog.getLatestDialog()
    }

    /**
     * View ids are looked up by name through the activity's resources at run time; a name that
     * isn't found gives 0.
     */
    private fun id(name: String) = AuthV4Env.activity.resources.getIdentifier(name, "id", AuthV4Env.activity.packageName)
}
