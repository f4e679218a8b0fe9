/*
 * Checks AuthV4ProviderLine against LineApiClient's settable login credential and profile, which
 * stop clears before resetting AuthV4Env. One test walks the paths in order: a device login
 * verified without a screen, a repeat login while already logged in, logout, then the login screen
 * cancelled and completed. loginOnScreen waits for the adapter to start the screen and checks that
 * it carries the channel id. It then returns the result that HiveActivity passes back.
 */
package com.galvivo.authv4.provider

import com.galvivo.TestSdk
import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.galvivo.AuthV4.ProviderType.LINE
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Env
import com.galvivo.authv4.Heard
import com.linecorp.linesdk.LineAccessToken
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.LineCredential
import com.linecorp.linesdk.LineProfile
import com.linecorp.linesdk.api.LineApiClient
import com.linecorp.linesdk.auth.LineLoginApi
import com.linecorp.linesdk.auth.LineLoginResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** LINE login with the channel the server's IdP list names. */
@RunWith(RobolectricTestRunner::class)
class AuthV4ProviderLineTest {
    private val heard = Heard()
    private val credential = LineCredential(LineAccessToken("lineToken"))
    /**
     * The asserts expect these values: lineToken as the user token, U1 as the provider user id and
     * Line User as the name.
     */
    private val profile = LineProfile("U1", "Line User", Uri.parse("https://127.0.0.1/U1.png"))

    @Before fun start() = AuthV4Env.start()

    @After fun stop() {
        LineApiClient.loginCredential = null
        LineApiClient.loginProfile = null
        AuthV4Env.stop()
    }

    @Test fun verifiedCachedAndScreenLogins() {
        // The device's LINE login is verified without a screen.
        LineApiClient.loginCredential = credential
        LineApiClient.loginProfile = profile
        AuthV4ProviderAdapter.login(LINE, heard)
        assertTrue(heard.take().isSuccess)
        assertEquals("U1", AuthV4ProviderLine.myProviderInfo.providerUserId)
        // The app id is the bare channel id, matching the channelId extra that the login screen
        // checks below.
        assertEquals("1654321098", AuthV4ProviderLine.myProviderInfo.providerAppId)
        assertEquals("lineToken", AuthV4ProviderLine.getUserToken())
        AuthV4ProviderLine.getProfile(heard)
        assertTrue(heard.take().isSuccess)
        assertEquals("Line User", AuthV4ProviderLine.userName)

        // Logged in with a profile, login answers at once.
        LineApiClient.loginCredential = null
        // The credential was cleared first, yet login must still succeed.
        AuthV4ProviderAdapter.login(LINE, heard)
        assertTrue(heard.take().isSuccess)

        AuthV4ProviderAdapter.logout(LINE, heard)
        assertTrue(heard.take().isSuccess)
        assertFalse(AuthV4ProviderLine.isLogIn)
        AuthV4ProviderLine.getProfile(heard)
        // After logout no profile is kept, so getProfile fails.
        assertEquals(ResultAPI.Code.AuthV4ProfileResponseFail, heard.take().code)

        // Logged out on the device: the login screen, cancelled, then done.
        assertEquals(ResultAPI.Code.AuthV4LineCancel, loginOnScreen(LineLoginResult(LineApiResponseCode.CANCEL, null, null)).code)
        assertTrue(loginOnScreen(LineLoginResult(LineApiResponseCode.SUCCESS, credential, profile)).isSuccess)
        assertEquals("U1", AuthV4ProviderLine.myProviderInfo.providerUserId)
        assertTrue(AuthV4ProviderLine.isLogIn)
        // The final logout leaves no LINE login for later tests, and take empties heard.
        AuthV4ProviderAdapter.logout(LINE, heard)
        heard.take()
    }

    private fun loginOnScreen(answer: LineLoginResult): ResultAPI {
        AuthV4ProviderAdapter.login(LINE, heard)
        // The screen may start after login returns, so the test waits until it appears before
        // taking it.
        TestSdk.await { shadowOf(AuthV4Env.activity).peekNextStartedActivityForResult() != null }
        val screen = shadowOf(AuthV4Env.activity).nextStartedActivityForResult
        assertEquals("1654321098", screen.intent.getStringExtra("channelId"))
        // The LINE result goes in under LineLoginApi.EXTRA_RESULT with RESULT_OK even when
        // cancelled; the cancel is carried by the result's own code.
        HiveActivity.onActivityResult(AuthV4Env.activity, screen.requestCode, Activity.RESULT_OK, Intent().putExtra(LineLoginApi.EXTRA_RESULT, answer))
        return heard.take()
    }
}
