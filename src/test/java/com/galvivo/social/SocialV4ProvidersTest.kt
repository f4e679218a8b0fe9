/*
 * Exercises the Google and QQ social providers and SocialV4.showCommunity under Robolectric, with
 * ShadowPostingWebView used as the WebView shadow. Answers meant for the social web pages arrive
 * through bridge into replies, and listener callbacks go to results. reply() reads what a handler
 * has already sent, while result() idles until a callback has arrived; both require exactly one
 * entry. Each test begins from AuthV4Env.start() with Play services installed. Teardown
 * disconnects both providers and clears the signed-in Google account and the player ids, because
 * this static state would otherwise carry into the next test.
 */
package com.galvivo.social

import com.galvivo.TestSdk
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.authv4.AuthV4Env
import com.galvivo.authv4.AuthV4Env.activity
import com.galvivo.TestSdk.await
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialSchemeListener
import com.galvivo.social.provider.SocialV4ProviderGoogle
import com.galvivo.social.provider.SocialV4ProviderQQ
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.R
import com.galvivo.ui.ShadowPostingWebView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.PlayersClient
import com.prilerex.hiveprotocol.UrlManager
import com.tencent.tauth.Tencent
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
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/** The Google, QQ and Hive social providers: their calls and the replies they give the social web pages. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPostingWebView::class])
class SocialV4ProvidersTest {
    private val replies = ArrayList<JSONObject>()
    private val bridge = object : SocialSchemeListener {
        override fun onResult(jsonObject: JSONObject) { replies += jsonObject }
    }
    private val results = ArrayList<Pair<ResultAPI, Any?>>()
    /**
     * reply() does no waiting, so it only suits handlers that answer before returning. The QQ
     * reply comes after an activity result, so the test awaits it before calling reply().
     */
    private fun reply() = replies.single().also { replies.clear() }
    private fun result(): Pair<ResultAPI, Any?> { await { results.isNotEmpty() }; return results.single().also { results.clear() } }

    @Before fun start() {
        AuthV4Env.start()
        TestSdk.installPlayServices(activity)
    }

    @After fun stop() {
        SocialV4ProviderGoogle.disconnect()
        SocialV4ProviderQQ.disconnect()
        GoogleSignIn.signedInAccount = null
        PlayersClient.playerIds.clear()
        AuthV4Env.stop()
    }

    @Test fun googleConnectsWithTheDeviceAccountAndAnswersThePage() {
        val profiles = object : SocialV4ProviderAdapter.SocialV4GoogleProfileListener {
            override fun onProfile(result: ResultAPI, profileList: List<SocialV4ProviderAdapter.SocialV4GoogleProfile>) { results += result to profileList }
        }
        val request = object : SocialV4ProviderAdapter.SocialV4RequestListener {
            override fun onComplete(result: ResultAPI, value: String) { results += result to value }
        }
        GoogleSignIn.signedInAccount = GoogleSignInAccount("g1", "Player g1", Uri.parse("https://127.0.0.1/g1.png"), "idToken-g1", "authCode-g1")
        PlayersClient.playerIds["g1"] = "p1"
        // The SUCCESS returned here is separate from the outcome. The outcome arrives later
        // through the request listener and carries the Google account id, not the player id
        // registered above.
        assertEquals(ResultAPI.SUCCESS, SocialV4ProviderGoogle.requestSocialConnect(request))
        result().let { (result, id) -> assertTrue(result.isSuccess); assertEquals("g1", id) }
        assertEquals("Player g1", SocialV4ProviderGoogle.getPlayerName())
        SocialV4ProviderGoogle.getMyGoogleProfile(profiles)
        (result().second as List<*>).single().let { it as SocialV4ProviderAdapter.SocialV4GoogleProfile
            assertEquals(listOf("g1", "Player g1", "https://127.0.0.1/g1.png"), listOf(it.userId, it.displayName, it.profileImageUrl))
        }
        SocialV4ProviderGoogle.getGoogleFriends(profiles)
        // Friend lists are not offered: the listener gets a NOT_SUPPORTED error code together with
        // an empty list, not null.
        assertEquals(ResultAPI.NOT_SUPPORTED to emptyList<Any>(), result().let { it.first.errorCode to it.second })

        SocialV4ProviderGoogle.handleSocialIsAuthorizedScheme(bridge)
        assertEquals(1, reply().getInt("is_authorized"))
        SocialV4ProviderGoogle.handleSocialRequestUserProfileScheme(bridge)
        reply().let { assertEquals(listOf("googleplus", "g1", "Player g1", 0), listOf(it["service"], it["uid"], it["username"], it["error_code"])) }

        // The page's logout signs the app out of Google.
        SocialV4ProviderGoogle.handleSocialLogoutScheme(bridge)
        assertEquals(1, reply().getInt("result"))
        assertEquals(null, GoogleSignIn.signedInAccount)
        // Once the account is cleared, isAuthorized reports that sign-in is needed. It does this
        // through the same request listener that connect used.
        SocialV4ProviderGoogle.isAuthorized(request)
        assertEquals(ResultAPI.Code.AuthV4GoogleNeedSignIn to "", result().let { it.first.code to it.second })
    }

    @Test fun qqGivesItsUserTokenAfterTheQQLoginAndLogsOut() {
        SocialV4ProviderQQ.handleSocialRequestUserTokenScheme(bridge)
        // The token handler starts the QQ login screen for a result, and its request code is
        // needed to route the answer back.
        val screen = shadowOf(activity).nextStartedActivityForResult
        // The login answer is fed in through HiveActivity.onActivityResult as a Tencent response,
        // and its id becomes the token in the reply.
        HiveActivity.onActivityResult(activity, screen.requestCode, Activity.RESULT_OK, Intent().putExtra(Tencent.EXTRA_RESPONSE, """{"@id":"qq1"}"""))
        await { replies.isNotEmpty() }
        // Comparing toString also checks the key order and the escaped slash in type, not just the
        // values.
        assertEquals("""{"service":"qq","type":"social\/request_user_token","error_code":0,"token":"qq1"}""", reply().toString())
        assertTrue(SocialV4ProviderQQ.isConnected())

        SocialV4ProviderQQ.handleSocialLogoutScheme(bridge)
        assertEquals(1, reply().getInt("result"))
        assertFalse(SocialV4ProviderQQ.isConnected())
    }

    @Test fun hiveCommunityOpensForASignedInPlayerAndSharesItsLinks() {
        val closed = object : SocialV4ProviderAdapter.ShowCommunityListener {
            override fun onShowCommunity(result: ResultAPI) { results += result to null }
        }
        SocialV4.showCommunity(SocialV4.ViewType.FullScreen, null, closed)
        // With no player signed in, the community is refused before any screen starts.
        assertEquals(ResultAPI.Code.SocialNeedSignIn, result().first.code)
        // A player with an id and a token lets the sign-in check pass.
        AuthV4Impl.playerInfo = AuthV4.PlayerInfo("1000000001", "player-token", emptyMap())
        // The setup server's metadata can turn the community off.
        ConfigurationImpl.hiveInitParam!!.idpMetadata = JSONObject("""{"community":"0"}""")
        SocialV4.showCommunity(SocialV4.ViewType.FullScreen, null, closed)
        assertEquals(ResultAPI.Code.SocialInvalidParam, result().first.code)
        // Restoring empty metadata lets the next call get past the community switch.
        ConfigurationImpl.hiveInitParam!!.idpMetadata = JSONObject()

        // Without a page of its own, the game's community is the default one; other sites get no player data.
        SocialV4.showCommunity(SocialV4.ViewType.FullScreen, null, closed)
        // Robolectric records the started intent without running it, so the screen has to be built
        // from that intent by hand.
        val screen = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val webView = screen.get().findViewById<HiveWebView>(R.id.promotion_view_full_webview)
        val web = Shadow.extract<ShadowPostingWebView>(webView)
        // With a null URL, the full-screen view loads the address UrlManager gives for the
        // community web view.
        assertEquals(UrlManager.CommunityWeb.getView(), web.lastLoadedUrl)

        // The client consumes the share link (it returns true) instead of loading it. The link's
        // title and its percent-encoded url parameter become the share content.
        @Suppress("DEPRECATION") assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, "hivesocial://sharesns?title=Join&url=https%3A%2F%2Fa.test%2Fe%3Fid%3D3"))
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, as a chooser does. The
        // url parameter arrives decoded in EXTRA_TEXT and the title arrives in EXTRA_SUBJECT.
        val share = shadowOf(screen.get()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "Join", "https://a.test/e?id=3"),
            listOf(share.action, share.getStringExtra(Intent.EXTRA_SUBJECT), share.getStringExtra(Intent.EXTRA_TEXT)))

        // The page's file input gets what the player picked.
        var picked: Array<Uri>? = null
        // Returning true claims the request, so the callback must be called later with the picked
        // URIs.
        assertTrue(web.webChromeClient.onShowFileChooser(webView, ValueCallback { picked = it }, null))
        // The chooser runs in a second HiveUiActivity started from the community screen, and that
        // activity starts ACTION_CHOOSER for a result.
        val chooser = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(screen.get()).nextStartedActivity).setup().get()
        val pick = shadowOf(chooser).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        val uris = listOf(Uri.parse("content://media/external/images/media/7"), Uri.parse("content://media/external/images/media/8"))
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply {
            // Two URIs are placed in ClipData, the way a multiple pick returns them, and both must
            // reach the callback in the same order.
            clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        })
        assertEquals(uris, picked!!.toList())

        screen.get().finish()
        screen.pause().stop().destroy()
        // The close listener reports success once the screen has been finished and destroyed.
        assertTrue(result().first.isSuccess)

        // A framed page ends with its own close button.
        SocialV4.showCommunity(SocialV4.ViewType.Frame, "https://a.test/g", closed)
        // The frame is launched from HiveActivity.recentActivity after the screens above, so its
        // intent is read from that activity's shadow rather than the test activity's.
        val frame = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(HiveActivity.recentActivity).nextStartedActivity).setup()
        val framed = Shadow.extract<ShadowPostingWebView>(frame.get().findViewById<HiveWebView>(R.id.hive_custom_view_banner_webview))
        assertEquals("https://a.test/g", framed.lastLoadedUrl)
        // Pressing the banner's close button and then destroying the screen leads to the success
        // checked below.
        frame.get().findViewById<View>(R.id.hive_custom_view_banner_close).performClick()
        frame.pause().stop().destroy()
        assertTrue(result().first.isSuccess)
    }
}
