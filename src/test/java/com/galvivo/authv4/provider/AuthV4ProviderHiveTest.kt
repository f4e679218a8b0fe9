package com.galvivo.authv4.provider

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import com.galvivo.AuthV4.ProviderType.HIVE
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Env
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.Heard
import com.galvivo.base.Property
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.ShadowPostingWebView
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/** The Hive membership's web login screen, with the test in the page's place. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPostingWebView::class])
class AuthV4ProviderHiveTest {
    private val heard = Heard()

    @Before fun start() = AuthV4Env.start()
    @After fun stop() = AuthV4Env.stop()

    private fun openLogin(): Pair<ActivityController<HiveUiActivity>, WebView> {
        AuthV4ProviderAdapter.login(HIVE, heard)
        // The activity is built from the intent that login started, so it gets login's extras; the
        // first child of its content is the login WebView.
        val screen = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(AuthV4Env.activity).nextStartedActivity).setup()
        return screen to screen.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    }

    /** What the page does: signs in at its server with what it was posted and the member's input, then opens the answer. */
    private fun signIn(webView: WebView, input: String) {
        val web = Shadow.extract<ShadowPostingWebView>(webView)
        // URL and body are what the screen posted to the WebView; the !! fails the test if nothing
        // was posted.
        val (url, data) = web.postedUrl!! to String(web.postedData!!)
        // The member's input is merged into the posted JSON and replaces keys of the same name,
        // e.g. id and password are added beside sdk_version, appid, did and member.
        val body = JSONObject(data).apply { JSONObject(input).let { i -> i.keys().forEach { put(it, i.get(it)) } } }
        val answer = JSONObject(String(Network.sync(Request(url, body = body.toString().toByteArray())).content!!))
        val link = Uri.parse("hivesdk://login").buildUpon()
        // A result of 0 takes the success branch and copies the five fields into the link; any
        // other result becomes error_code and error_msg.
        if (answer.getInt("result") == 0) listOf("uid", "session", "member", "profile_img", "profile_name").forEach { link.appendQueryParameter(it, answer.getString(it)) }
        else link.appendQueryParameter("error_code", answer.getString("result")).appendQueryParameter("error_msg", answer.getString("message"))
        // shouldOverrideUrlLoading must return true, meaning the client handled the hivesdk link
        // itself instead of letting the WebView load it.
        @Suppress("DEPRECATION") assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link.toString()))
    }

    @Test fun webLoginLogoutAndProfile() {
        // No member has signed in on this device: no profile.
        AuthV4ProviderHive.getProfile(heard)
        assertEquals(ResultAPI.Code.AuthV4ProfileResponseFail, heard.take().code)

        val (screen, webView) = openLogin()
        val posted = JSONObject(String(Shadow.extract<ShadowPostingWebView>(webView).postedData!!))
        assertEquals("4.16.4.0", posted.getString("sdk_version"))
        assertEquals("com.galvivo.example", posted.getString("appid"))
        assertEquals(Property.INSTANCE.getValue(AuthV4Keys.DID), posted.getString("did"))
        assertEquals("init", posted.getString("member"))
        // On a first login the posted member is init and player_id is null; the later re-login
        // posts the stored member session instead.
        assertTrue(posted.isNull("player_id"))

        signIn(webView, """{"id":"player1","password":"wrong"}""")
        // The error link from the wrong password is reported as ProviderLoginExceptionException
        // and must finish the screen.
        assertEquals(ResultAPI.Code.ProviderLoginExceptionException, heard.take().code)
        assertTrue(screen.get().isFinishing)

        // Each attempt opens a new screen because the failed one has finished.
        signIn(openLogin().second, """{"id":"player1","password":"secret1"}""")
        assertTrue(heard.take().isSuccess)
        assertEquals("20000101", AuthV4ProviderHive.myProviderInfo.providerUserId)
        // The user token is the session stored under AuthV4Keys.HIVE_SESSION.
        assertEquals(Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION), AuthV4ProviderHive.getUserToken())
        AuthV4ProviderHive.getProfile(heard)
        assertTrue(heard.take().isSuccess)
        assertEquals("Player One", AuthV4ProviderHive.userName)

        // The member session signs the member in again without input.
        val (_, again) = openLogin()
        // The posted member field now carries the stored member session, which is why an empty
        // input is enough to sign in.
        assertEquals(Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION), JSONObject(String(Shadow.extract<ShadowPostingWebView>(again).postedData!!)).getString("member"))
        signIn(again, "{}")
        assertTrue(heard.take().isSuccess)

        AuthV4ProviderAdapter.logout(HIVE, heard)
        assertTrue(heard.take().isSuccess)
        assertFalse(AuthV4ProviderHive.isLogIn)
        // Logout clears the stored member session as well as the user token.
        assertEquals("", Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION))
        assertEquals("", AuthV4ProviderHive.getUserToken())

        // Leaving the screen is a cancelled login.
        val (closed, _) = openLogin()
        closed.get().finish()
        // Finishing and tearing the screen down with no login link must be reported as
        // ProviderLoginExceptionCanceled.
        closed.pause().stop().destroy()
        assertEquals(ResultAPI.Code.ProviderLoginExceptionCanceled, heard.take().code)
    }
}
