/*
 * Exercises AuthV4ProviderGoogle with GoogleSignIn.signedInAccount and PlayersClient.playerIds,
 * static state that the tests set directly and that stop clears. Each test starts from a finished
 * setup with Play services installed on the activity. stop logs Google out through the adapter and
 * waits for that answer before clearing, so no sign-in carries into the next test. The tests cover
 * a silent sign-in, the sign-in screen reached through HiveActivity.onActivityResult, and a
 * restored player whose device account changes between activities.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.GOOGLE
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.TestSdk
import com.galvivo.authv4.AuthV4Env
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.Heard
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.PlayersClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in with the Google account on the device, as the IdP list and the config set it up. */
@RunWith(RobolectricTestRunner::class)
class AuthV4ProviderGoogleTest {
    private val heard = Heard()
    /**
     * Token, auth code and image are derived from the id, so a value such as idToken-g1 traces
     * back to account g1 in the asserts.
     */
    private fun account(id: String) = GoogleSignInAccount(id, "Player $id", Uri.parse("https://127.0.0.1/$id.png"), "idToken-$id", "authCode-$id")

    @Before fun start() {
        AuthV4Env.start()
        TestSdk.installPlayServices(AuthV4Env.activity)
        // g1 and g2 resolve to player ids p1 and p2, which the player id asserts expect.
        PlayersClient.playerIds.putAll(mapOf("g1" to "p1", "g2" to "p2"))
    }

    @After fun stop() {
        // A fresh Heard is used so that results left over in the test's own heard can't break
        // take's single-result check.
        Heard().apply { AuthV4ProviderAdapter.logout(GOOGLE, this) }.take()
        GoogleSignIn.signedInAccount = null
        PlayersClient.playerIds.clear()
        AuthV4Env.stop()
    }

    @Test fun signInSilentlyThenPlayerIdAndSignOut() {
        // An account already on the device makes this a silent sign-in; the next test, with none,
        // gets the sign-in screen instead.
        GoogleSignIn.signedInAccount = account("g1")
        AuthV4ProviderAdapter.login(GOOGLE, heard)
        assertTrue(heard.take().isSuccess)
        assertEquals("g1", AuthV4ProviderGoogle.myProviderInfo.providerUserId)
        assertEquals("idToken-g1", AuthV4ProviderGoogle.getUserToken())
        // The player id is stored under a key built from the Google id, here playerId@g1 holding
        // p1.
        assertEquals("p1", Property.INSTANCE.getValue("playerId@g1"))
        assertNotNull(AuthV4ProviderGoogle.achievementsClient)

        AuthV4ProviderAdapter.logout(GOOGLE, heard)
        assertTrue(heard.take().isSuccess)
        // Logout clears the device account, the stored user id and the achievements client, so a
        // later login starts over.
        assertNull(GoogleSignIn.signedInAccount)
        assertEquals("", AuthV4ProviderGoogle.myProviderInfo.providerUserId)
        assertNull(AuthV4ProviderGoogle.achievementsClient)
        // Without a player id and without Google among the IdPs, there is none to give.
        AuthV4Impl.playerInfo = AuthV4.PlayerInfo("v1", "t1", emptyMap())
        AuthV4Impl.hasGoogleProvider = false
        AuthV4ProviderGoogle.getPlayerId(heard)
        assertEquals(ResultAPI.Code.AuthV4GoogleNotSupported, heard.take().code)

        // The result is read right after the call with no await, so the callback must run before
        // executeRecaptcha returns.
        var recaptcha: Pair<Int, String?>? = null
        AuthV4ProviderGoogle.executeRecaptcha { code, token -> recaptcha = code to token }
        assertEquals(-4 to null, recaptcha)
    }

    @Test fun signedOutDeviceUsesTheSignInScreen() {
        AuthV4ProviderAdapter.login(GOOGLE, heard)
        // The started sign-in request is taken here, and its request code is passed back so the
        // result reaches the login that is waiting.
        val cancelled = shadowOf(AuthV4Env.activity).nextStartedActivityForResult
        HiveActivity.onActivityResult(AuthV4Env.activity, cancelled.requestCode, Activity.RESULT_CANCELED, null)
        // A cancelled result with no data fails the login; the next login must start a new sign-in
        // screen.
        assertEquals(ResultAPI.Code.AuthV4GoogleResponseFailLogin, heard.take().code)

        AuthV4ProviderAdapter.login(GOOGLE, heard)
        val screen = shadowOf(AuthV4Env.activity).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", screen.intent.action)
        HiveActivity.onActivityResult(AuthV4Env.activity, screen.requestCode, Activity.RESULT_OK,
            Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account("g1")))
        assertTrue(heard.take().isSuccess)
        assertEquals("g1", AuthV4ProviderGoogle.myProviderInfo.providerUserId)
    }

    @Test fun restoredPlayerGetsTheGoogleAccountAndHearsOfAnotherDeviceAccount() {
        HiveLifecycle.onSignIn(HiveLifecycle.HiveAccount().apply { vid = "v1"; accessToken = "t1" })
        // A signed-in account recorded before setup makes setup restore the player, which
        // getPlayerId needs below.
        assertTrue(AuthV4Env.setup().isAutoSignIn)
        GoogleSignIn.signedInAccount = account("g1")
        AuthV4ProviderAdapter.login(GOOGLE, heard)
        // The login answer is taken and dropped only so that later take calls see just their own
        // result.
        heard.take()
        AuthV4ProviderGoogle.getPlayerId(heard)
        assertTrue(heard.take().isSuccess)
        // values gets the player id and the auth code as one list; with g1 signed in that is p1
        // and authCode-g1.
        assertEquals(listOf("p1", "authCode-g1"), heard.values.last())
        val changed = ArrayList<String>()
        AuthV4.setProviderChangedListener { _, info -> changed += info.providerUserId }

        Robolectric.buildActivity(Activity::class.java).setup()
        // Starting another activity makes the provider look at the device account again; with g1
        // unchanged, the listener hears nothing.
        assertEquals(emptyList<String>(), changed)
        GoogleSignIn.signedInAccount = account("g2")
        Robolectric.buildActivity(Activity::class.java).setup()
        // After the device account becomes g2, the next activity start reports g2, and getPlayerId
        // then answers for g2.
        assertEquals(listOf("g2"), changed)
        AuthV4ProviderGoogle.getPlayerId(heard)
        heard.take()
        assertEquals(listOf("p2", "authCode-g2"), heard.values.last())
    }
}
