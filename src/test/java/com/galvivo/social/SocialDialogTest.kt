/*
 * Exercises SocialDialog, the web dialog for login, logout, customer centre and chatbot pages,
 * with the test playing the page. open runs a call that shows a dialog, idles and finds its
 * WebView. ShadowPostingWebView records the URL and body the dialog posts and the last URL loaded.
 * link hands a URI to schemeEvent as if the page opened it, and page posts the body plus player
 * input to the server and follows any scheme in the answer. Results come back as closed for dialog
 * listeners and as logins for AuthImpl.login callbacks, and start and stop reset the shared static
 * state.
 */
package com.galvivo.social

import android.app.AlertDialog
import android.net.Uri
import android.content.pm.ActivityInfo
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.TestSdk
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Env
import com.galvivo.authv4.AuthV4Env.activity
import com.galvivo.authv4.Heard
import com.galvivo.authv4.provider.AuthV4ProviderGoogle
import com.galvivo.TestSdk.await
import com.galvivo.base.Property
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.social.provider.SocialV4ProviderGoogle
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.ShadowPostingWebView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.PlayersClient
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.UrlManager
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The social web dialog, with the test in the page's place. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPostingWebView::class])
class SocialDialogTest {
    /**
     * Dialog results with their data; lastClosed expects exactly one and clears it, so each check
     * reads only the newest close.
     */
    private val closed = ArrayList<Pair<ResultAPI, JSONObject?>>()
    private val listener = object : SocialHive.ShowHiveDialogDataListener {
        override fun onShowHiveDialogWithData(result: ResultAPI, data: JSONObject?) { closed += result to data }
    }
    private lateinit var dialog: SocialDialog
    private lateinit var webView: WebView
    /**
     * A getter, because every call to open reassigns webView.
     */
    private val web get() = Shadow.extract<ShadowPostingWebView>(webView)
    /**
     * Parses the body the dialog posted; the test fails if nothing was posted.
     */
    private val posted get() = JSONObject(String(web.postedData!!))

    @Before fun start() {
        AuthV4Env.start(setup = false)
        Configuration.appId = "com.galvivo.example"
        // A fixed vid and vidType, which the login page post is expected to carry as vid and
        // vid_type.
        HiveLifecycle.account = HiveLifecycle.HiveAccount().apply { vid = "1000000001"; vidType = "v1" }
    }

    @After fun stop() {
        // These statics outlive a test, so the guest button, the peppermint uid and the peppermint
        // session are reset here.
        SocialHiveImpl.setGuestLoginButton(false)
        AuthImpl.setPeppermintCurrentUid("")
        AuthImpl.setPeppermintCurrentSession("")
        AuthV4Env.stop()
    }

    /** Shows the dialog that show opens. */
    private fun open(show: () -> Unit) {
        show()
        // Idling lets queued work run before the latest dialog is looked up.
        TestSdk.idle()
        dialog = ShadowDialog.getLatestDialog() as SocialDialog
        // The WebView id is looked up by resource name at run time, in the dialog's own package.
        webView = dialog.findViewById(dialog.context.resources.getIdentifier("social_HiveWebview", "id", dialog.context.packageName))
    }

    private val client get() = web.webViewClient as HiveWebViewClient

    /** The page opens link (one the SDK handles: true). */
    private fun link(link: String) = client.schemeEvent(webView, Scheme(Uri.parse(link))).also { TestSdk.idle() }

    /** The page: asks its server with what it was posted and the player's input, then opens the link it answers. */
    private fun page(input: String = "{}"): JSONObject {
        // Input keys overwrite same-named keys in the posted body, so {"uid":"30000001"} replaces
        // any uid the dialog sent.
        val body = posted.apply { JSONObject(input).let { i -> i.keys().forEach { put(it, i.get(it)) } } }
        // Posts synchronously to the URL the dialog used; content!! fails the test on an empty
        // response.
        val answer = JSONObject(String(Network.sync(Request(web.postedUrl!!, body = body.toString().toByteArray())).content!!))
        // A scheme in the answer must be one the SDK handles, or the test fails.
        if (answer.has("scheme")) assertTrue(link(answer.getString("scheme")))
        return answer
    }

    private fun lastClosed() = closed.single().also { closed.clear() }

    private val logins = ArrayList<Pair<ResultAPI, Auth.Account?>>()
    private fun accountLogin() = open { AuthImpl.login(Auth.LoginType.ACCOUNT) { result, _, account, _ -> logins += result to account } }
    /**
     * Waits for the asynchronous login callback, then requires exactly one result and clears it.
     */
    private fun lastLogin(): Pair<ResultAPI, Auth.Account?> { await { logins.isNotEmpty() }; return logins.single().also { logins.clear() } }

    @Test fun accountLoginOpensTheLoginPageAndLogoutSignsTheAccountOut() {
        SocialHiveImpl.setGuestLoginButton(true)
        accountLogin()
        assertEquals(UrlManager.SocialWeb.login, web.postedUrl)
        // is_show_guest is true because setGuestLoginButton(true) ran first, and the logout post
        // below carries no is_show_guest at all.
        assertEquals(listOf("1000000001", "v1", "com.galvivo.example", "en", true),
            posted.run { listOf(get("vid"), get("vid_type"), getJSONObject("cookies")["appid"], get("game_language"), get("is_show_guest")) })
        // Hidden until the page has loaded.
        assertEquals(View.GONE, dialog.window!!.decorView.visibility)
        client.onPageFinished(webView, web.postedUrl!!)
        assertEquals(View.VISIBLE, dialog.window!!.decorView.visibility)

        // The server answers result 1 for uid 39999999, which leaves the dialog showing with no
        // login; uid 30000001 below ends in a login and closes it.
        assertEquals(1, page("""{"uid":"39999999"}""").getInt("result"))
        assertTrue(dialog.isShowing)
        page("""{"uid":"30000001"}""")
        lastLogin().let { (result, account) -> assertTrue(result.isSuccess); assertEquals("30000001", account!!.uid) }
        assertFalse(dialog.isShowing)

        // The session goes to the pages as their cookies; the logout page signs the account out.
        var logout: ResultAPI? = null
        open { AuthImpl.logout { logout = it } }
        assertEquals(UrlManager.SocialWeb.logout, web.postedUrl)
        // The cookie carries the session key from the 30000001 login above.
        assertEquals("web-session-30000001", posted.getJSONObject("cookies").getString("uid_sessionkey"))
        assertFalse(posted.has("is_show_guest"))
        page()
        assertTrue(logout!!.isSuccess)
        // Logout clears the current account, the lifecycle vid and the recent account.
        assertEquals(listOf(null, null, null), listOf(AuthImpl.currentAccount, HiveLifecycle.account.vid, HiveLifecycle.getRecentHiveAccount()))

        // The next account login asks the page again. Leaving it without an answer is a cancel.
        accountLogin()
        // A back key press on the dialog; the idle then lets the cancel reach the login callback.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        TestSdk.idle()
        assertEquals(ResultAPI.Code.SocialHIVESocialDialogClosed, lastLogin().first.code)
        accountLogin()
        page("""{"uid":"30000003"}""")
        assertEquals("30000003", lastLogin().second!!.uid)

        // A guest login the page offers ends the page asking for one.
        open { SocialDialog.loginHive(activity, listener).show() }
        page("""{"guest":true}""")
        // Choosing guest closes with SocialResponseFailDismissDialog rather than success, and
        // needGuestLogin is set in the data.
        lastClosed().let { (result, data) -> assertEquals(ResultAPI.Code.SocialResponseFailDismissDialog, result.code); assertTrue(data!!.getBoolean("needGuestLogin")) }
    }

    @Test fun playGamesPlayerLogsInOnThePlayGamesPage() {
        AuthV4Env.setup()
        // Play services on the activity let AuthV4ProviderGoogle sign in with the account set
        // next, and the player id g-player-1 is keyed by that account's id g1.
        TestSdk.installPlayServices(activity)
        GoogleSignIn.signedInAccount = GoogleSignInAccount("g1", "Player g1", null, "idToken-g1", "authCode-g1")
        PlayersClient.playerIds["g1"] = "g-player-1"
        try {
            assertTrue(Heard().also { AuthV4ProviderGoogle.login(it) }.take().isSuccess)
            accountLogin()
            assertEquals(UrlManager.SocialWeb.loginByPGS, web.postedUrl)
            // With a signed-in Play Games player, the post carries the player id and the account's
            // auth code.
            assertEquals("g-player-1" to "authCode-g1", posted.run { getString("playerid") to getString("token") })
            page()
            assertEquals("30000001", lastLogin().second!!.uid)
        } finally {
            // Disconnects and clears the Google statics even when an assertion failed, so later
            // tests start signed out.
            SocialV4ProviderGoogle.disconnect()
            GoogleSignIn.signedInAccount = null
            PlayersClient.playerIds.clear()
        }
    }

    @Test fun loginLinkHandsTheAccountToTheWaitingLoginAndEndsByItsErrorCode() {
        // The game's account login waits for the page; a refunded account sees the repayment popup, then the page.
        accountLogin()
        // Logging is on only for this link, so the log checks below see what it writes; finally
        // turns it off again.
        com.galvivo.Configuration.useLog = true
        try {
            assertTrue(link("c2shub://login?uid=30000001&sessionkey=web-session-30000001&peppermint=pm-1&error_code=2300"))
        } finally { com.galvivo.Configuration.useLog = false }
        assertTrue(lastLogin().first.isSuccess)
        // The log names the account, never its session key or peppermint.
        assertTrue(ShadowLog.getLogs().any { "30000001" in it.msg })
        assertFalse(ShadowLog.getLogs().any { "web-session-30000001" in it.msg || "pm-1" in it.msg })
        // Cleared so that the assertion after the popup shows the login page was posted again.
        web.postedUrl = null
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSdk.idle()
        assertEquals(UrlManager.SocialWeb.login, web.postedUrl)

        open { SocialDialog.loginHive(activity, listener).show() }
        link("c2shub://login?uid=30000001&sessionkey=s&redirect_uri=agree%3Fstep%3D2")
        // redirect_uri is URL-decoded and resolved against the social web server, so
        // agree%3Fstep%3D2 becomes /agree?step=2.
        assertEquals("${UrlManager.SocialWeb.server}/agree?step=2", web.lastLoadedUrl)
        link("c2shub://login?error_code=1801")
        // A login link carrying only error_code 1801 closes the dialog with AuthInvalidUser.
        assertEquals(ResultAPI.Code.AuthInvalidUser, lastClosed().first.code)

        open { SocialDialog.loginHive(activity, listener).show() }
        link("c2shub://guest/bind?uid=30000002&did=device-2&sessionkey=s2&error_code=0")
        // A guest bind stores its did in Property under AuthKeys.DID and closes the dialog with
        // success.
        assertEquals("device-2", Property.INSTANCE.getValue(AuthKeys.DID))
        assertTrue(lastClosed().first.isSuccess)
    }

    @Test fun pageLinksOpenTheirAppsAndAnswerThePage() {
        open { SocialDialog.loginHive(activity, listener).show() }
        val game = shadowOf(activity)
        mapOf("c2shub://openbrowser?url=https%3A%2F%2Fa.test%2Fp%3Fq%3D1" to "https://a.test/p?q=1",
            "c2shub://openbrowser?url=https%3A%2F%2Fa.test%2Fp%3Fq%3D1%26r%3Da%253Db" to "https://a.test/p?q=1&r=a%3Db", "c2shub://launchapp?appid=game2" to "game2://",
            "c2shub://callappsettings" to "package:com.galvivo", "https://a.test/link/download?url=https://b.test/app" to "https://b.test/app",
        ).forEach { (link, opened) -> assertTrue(link(link)); assertEquals(opened, game.nextStartedActivity.dataString) }
        link("c2shub://sendsms?body=Join%20me")
        assertEquals("Join me", game.nextStartedActivity.getStringExtra("sms_body"))
        link("c2shub://getpicture?type=gallery")
        // getpicture goes through HiveUiActivity rather than starting the system screen from the
        // game activity.
        assertEquals(HiveUiActivity::class.java.name, game.nextStartedActivity.component!!.className)
        // A plain https page is left to the WebView, so schemeEvent returns false.
        assertFalse(link("https://a.test/page"))
        link("c2shub://guest/candidate_uid?redirect_uri=next")
        assertEquals("${UrlManager.SocialWeb.server}/next", web.lastLoadedUrl)

        // Services without a provider here, and one with (Google, signed out).
        mapOf("is_authorized" to "socialIsAuthorizedResult", "logout" to "socialLogoutResultCallback", "request_user_token" to "putSocialUserToken",
            "request_user_profile" to "putSocialUserData", "request_friends" to "putSocialFriendList").forEach { (type, js) ->
            link("c2shub://social/$type?service=line")
            // For a service with no provider, each social request answers the page by loading a
            // javascript: URL that calls its window['native'] function with error_code -101.
            assertEquals("""javascript:window['native'].$js(eval({"service":"line","type":"social\/$type","error_code":-101}))""", web.lastLoadedUrl)
        }
        link("c2shub://social/is_authorized?service=googleplus")
        // The JSON is cut out of the eval(...) call by taking the text after "eval(" and dropping
        // the closing "))".
        assertEquals(0, JSONObject(web.lastLoadedUrl.substringAfter("eval(").dropLast(2)).getInt("is_authorized"))
    }

    @Test fun customerCentrePagesAndTheChatbotsPortrait() {
        open { SocialHive.showHiveDialog(SocialHive.HiveDialogType.MYINQUIRY, listener) }
        // MYINQUIRY posts to the inquiry page with anchor INQUIRIES, and this dialog is visible at
        // once, without waiting for onPageFinished.
        assertEquals(UrlManager.CustomerCenter.inquiry to "INQUIRIES", web.postedUrl to posted.getString("anchor"))
        assertEquals(View.VISIBLE, dialog.window!!.decorView.visibility)
        dialog.dismiss()
        open { SocialHive.showHiveDialog("${UrlManager.server}/social/web/event", listener) }
        // A URL string opens that URL, with no anchor in the body.
        assertEquals("${UrlManager.server}/social/web/event" to false, web.postedUrl to posted.has("anchor"))
        dialog.dismiss()

        open { SocialHive.showChatbotInquiry("""{"faq":7}""", listener) }
        // Text that parses as JSON is embedded as an object under param in the click_chatbot
        // action.
        assertEquals("""{"action":"click_chatbot","param":{"faq":7}}""", posted.getString("chatbot"))
        // Text that is not JSON goes to the page as it is.
        dialog.dismiss()
        open { SocialHive.showChatbotInquiry("faq 7", listener) }
        assertEquals("""{"action":"click_chatbot","param":"faq 7"}""", posted.getString("chatbot"))
        client.onPageStarted(webView, UrlManager.Chatbot.chat + "?lang=en", null)
        // Starting the chatbot page locks the game activity to portrait, and starting any other
        // page sets it back to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        client.onPageStarted(webView, UrlManager.CustomerCenter.inquiry, null)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test fun chinaMarketRealNameCheckRunsUntilItPasses() {
        // Queued check answers: the first fails with error_code 1 and the second passes with 0, so
        // the check runs exactly twice.
        val answers = ArrayDeque(listOf(JSONObject("""{"error_code":1}"""), JSONObject("""{"error_code":0}""")))
        // An adapter that reports itself connected and answers each real-name check with the next
        // queued answer; finally removes it from providers by its type.
        val oppo = object : SocialV4ProviderAdapter(SocialV4.ProviderType.OPPO) {
            override fun getServiceName() = "oppo"
            override fun isConnected() = true
            override fun disconnect() {}
            override fun handleSocialRequestCheckRealName(optionJsonData: JSONObject, listener: SocialSchemeListener) =
                listener.onResult(answers.removeFirst())
        }
        try {
            open { SocialDialog.loginHive(activity, listener).show() }
            link("c2shub://login?uid=30000001&sessionkey=s&error_code=0")
            // A failed check is asked again from the SDK's activity.
            Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
            // After both answers the dialog closes with success, and checkRealName is 1 in its
            // data.
            lastClosed().let { (result, data) -> assertTrue(result.isSuccess); assertEquals(1, data!!.getInt("checkRealName")) }
            assertTrue(answers.isEmpty())
        } finally {
            SocialV4ProviderAdapter.providers.remove(oppo.providerType)
        }
        open { SocialDialog.loginHive(activity, listener).show() }
        // With that adapter removed, calling the check handler directly closes the dialog with
        // error_code 2003.
        dialog.handleSocialRequestCheckRealNameScheme(JSONObject())
        TestSdk.idle()
        assertEquals(2003, lastClosed().second!!.getInt("error_code"))
    }
}
