/*
 * Tests the Auth flow against AuthV4Env's test server. It covers the maintenance check, guest and
 * account logins through the login center, the popups the SDK opens in a HiveUiActivity, and the
 * uid-to-vid lookup. Each test stores the device id "device-blacklisted" and the app id whose
 * notices the server holds. One listener collects the login callbacks, which awaitLogin takes one
 * at a time. stop() clears the web page's uid and session before stopping the environment.
 */
package com.galvivo.auth

import android.app.Dialog
import android.os.Looper
import android.view.View
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.TestSdk
import com.galvivo.authv4.AuthV4Env
import com.galvivo.TestSdk.await
import com.galvivo.authv4.AuthV4Env.server
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.prilerex.hivecore.Configuration
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AuthImplTest {
    /**
     * One AuthLoginListener callback kept whole; used is the account the login replaced.
     */
    private class Login(val result: ResultAPI, val type: Auth.LoginType, val account: Auth.Account?, val used: Auth.Account?)

    private val logins = ArrayList<Login>()
    private val loginListener = Auth.AuthLoginListener { result, type, account, used -> logins += Login(result, type, account, used) }

    @Before fun start() {
        AuthV4Env.start(setup = false)
        Configuration.appId = "com.galvivo.example"
        // Every login in this class runs on this device id, for which the server's data holds a
        // blacklist entry.
        Property.INSTANCE.setValue(AuthKeys.DID, "device-blacklisted")
    }

    @After fun stop() {
        // The web page's uid and session are static, so they are blanked for the next test.
        AuthImpl.setPeppermintCurrentUid("")
        AuthImpl.setPeppermintCurrentSession("")
        AuthV4Env.stop()
    }

    /** The HiveUiActivity the SDK started from the game's activity, created, and the popup it shows. */
    private fun popup(): Pair<HiveUiActivity, Dialog> {
        // The SDK starts HiveUiActivity with an intent from the game's activity; Robolectric only
        // records it, so the test waits for the intent and builds the activity from it itself.
        val game = shadowOf(AuthV4Env.activity)
        await { game.peekNextStartedActivity() != null }
        val activity = Robolectric.buildActivity(HiveUiActivity::class.java, game.nextStartedActivity).setup().get()
        // The popup is the latest dialog Robolectric saw, and it must be showing.
        return activity to ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    }

    /**
     * The popup's main button, looked up by resource name in the app's package; !! fails the test
     * if the layout lacks it.
     */
    private fun Dialog.button() = findViewById<View>(context.resources.getIdentifier("hive_maintenance_button", "id", context.packageName))!!

    private fun login(type: Auth.LoginType): Login {
        AuthImpl.login(type, loginListener)
        return awaitLogin()
    }

    private fun awaitLogin(): Login {
        await { logins.isNotEmpty() }
        // single() fails if more than one login ended; clearing lets the next call wait for a new
        // one.
        return logins.single().also { logins.clear() }
    }

    @Test fun maintenanceScreenOpensInHiveUiActivityAndEachButtonEndsWithItsCode() {
        var heard: Pair<ResultAPI, Auth.AuthMaintenanceInfo?>? = null
        // If the answer comes before any screen is started it is returned as is. Otherwise the
        // popup is opened and ended with end, and the looper is run. The UI activity must then be
        // finishing, and the answer is awaited.
        fun check(end: (Dialog) -> Unit = {}): Pair<ResultAPI, Auth.AuthMaintenanceInfo?> {
            heard = null
            AuthImpl.checkMaintenance { result, info -> heard = result to info }
            await { heard != null || shadowOf(AuthV4Env.activity).peekNextStartedActivity() != null }
            heard?.let { return it }
            val (activity, dialog) = popup()
            end(dialog)
            TestSdk.idle()
            assertTrue(activity.isFinishing)
            await { heard != null }
            return heard!!
        }
        val click = { dialog: Dialog -> dialog.button().performClick(); Unit }

        // No notice for this server: success at once, with no screen.
        Configuration.serverId = "s1"
        check().let { (result, info) -> assertTrue(result.isSuccess); assertNull(info) }

        Configuration.serverId = "s9"
        // Server s9 has an EXIT notice: its button ends the check with NEED_EXIT, and the notice's
        // details come back with it.
        val (exit, info) = check(click)
        assertEquals(ResultAPI.NEED_EXIT, exit.errorCode)
        assertEquals(ResultAPI.Code.AuthMaintenanceActionExit_DoExit, exit.code)
        assertEquals("Server maintenance", info!!.title)
        // The notice request carried the configured server id.
        assertEquals("s9", server.bodies("/activeuser/notice").last().getString("server_id"))

        // notice is the server's own data, so the next check answers with the changed action.
        notice.put("action", "OPEN_URL").put("url", "https://127.0.0.1/maintenance")
        assertEquals(ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit, check(click).first.code)
        // The OPEN_URL action opens the notice's url as an intent from the game's activity.
        assertEquals("https://127.0.0.1/maintenance", shadowOf(AuthV4Env.activity).nextStartedActivity.dataString)
        // A DONE notice closed without its button is a success that names the notice.
        notice.put("action", "DONE")
        // With its button pressed, a DONE notice ends with its own code instead.
        assertEquals(ResultAPI.Code.AuthMaintenanceActionDone, check(click).first.code)
        check { it.cancel() }.first.let {
            assertEquals(ResultAPI.Code.Success, it.code)
            // The message is "checkMaintenance success : " followed by the notice's title, ": "
            // and its text.
            assertEquals("checkMaintenance success : Server maintenance: Server s9 is down for maintenance until 18:00 UTC.", it.message)
        }
        // With remaining_time 2, idling the main looper for 3 seconds with no button pressed ends
        // the check with the timeover code.
        notice.put("remaining_time", 2)
        assertEquals(ResultAPI.Code.AuthMaintenanceTimeover_DoExit, check { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) }.first.code)

        // A server that can't be reached.
        server.stop()
        // With the server stopped, the check answers at once and check() returns without a popup.
        assertEquals(ResultAPI.Code.AuthNetworkError, check().first.code)
    }

    /**
     * The first notice of the example app in the server's auth data; edits to it change what the
     * server answers.
     */
    private val notice get() = server.data("auth").getJSONObject("apps").getJSONObject("com.galvivo.example").getJSONArray("notices").getJSONObject(0)

    @Test fun blacklistedLoginsEndAfterThePopupAndOnlyAPlainDismissKeepsTheAccount() {
        // Guest: the device is blacklisted; closing the popup keeps the guest signed in.
        AuthImpl.login(Auth.LoginType.GUEST, loginListener)
        // The guest login opens the blacklist popup and stays in progress until the popup is
        // closed.
        val (guestActivity, guestPopup) = popup()
        assertTrue(AuthImpl.isLoginInProgress)
        guestPopup.cancel()
        TestSdk.idle()
        assertTrue(guestActivity.isFinishing)
        val guest = awaitLogin()
        // Cancelling still reports AuthUserInBlacklist as a failure, yet the guest account is
        // signed in and passed on, unlike the EXIT button below.
        assertEquals(ResultAPI.RESPONSE_FAIL, guest.result.errorCode)
        assertEquals(ResultAPI.Code.AuthUserInBlacklist, guest.result.code)
        assertEquals("This device is suspended.", guest.result.message)
        assertEquals(Auth.LoginType.GUEST, guest.type)
        assertSame(AuthImpl.currentAccount, guest.account)
        assertEquals("2000000001", guest.account!!.vid)
        assertNull(guest.account!!.uid)
        assertEquals("2000000001", HiveLifecycle.account.vid)
        assertFalse(AuthImpl.isLoginInProgress)
        assertEquals(Auth.LoginType.AUTO, AuthImpl.loginType)

        // Account: nothing waits for the web login page until an account login does.
        assertFalse(AuthImpl.onC2SModuleLogin("30000002", "device-blacklisted", "web-session-30000002"))
        AuthImpl.login(Auth.LoginType.ACCOUNT, loginListener)
        // Once an account login waits, the page's uid, device id and session are taken and the
        // call returns true.
        assertTrue(AuthImpl.onC2SModuleLogin("30000002", "device-blacklisted", "web-session-30000002"))
        // The blacklisted account's EXIT button ends the login with no account stored.
        val (accountActivity, accountPopup) = popup()
        accountPopup.button().performClick()
        assertTrue(accountActivity.isFinishing)
        awaitLogin().let {
            assertEquals(ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, it.result.code)
            assertNull(it.account)
        }
        // The refused account left the guest as the current account.
        assertSame(guest.account, AuthImpl.currentAccount)

        // A page session the server does not know is refused.
        AuthImpl.setPeppermintCurrentUid("30000001")
        AuthImpl.setPeppermintCurrentSession("stale")
        assertEquals(ResultAPI.Code.AuthInvalidUser, login(Auth.LoginType.ACCOUNT).result.code)

        // The page's own session signs the account in; it replaces the guest, handed on as used.
        AuthImpl.setPeppermintCurrentSession("web-session-30000001")
        val account = login(Auth.LoginType.ACCOUNT)
        assertTrue(account.result.isSuccess)
        assertSame(guest.account, account.used)
        assertEquals("1000000001", AuthImpl.currentAccount!!.vid)
        // The login sends the page's session as uid_sessionkey.
        assertEquals("web-session-30000001", server.bodies("/logincenter/login").last().getString("uid_sessionkey"))

        // Update: the account is blacklisted since; AUTO signs it in again with its session key.
        server.data("auth").getJSONArray("accounts").getJSONObject(0).put("blacklist",
            JSONObject("""{"title":"Suspended","message":"Suspended since.","action":"EXIT"}"""))
        AuthImpl.login(Auth.LoginType.AUTO, loginListener)
        popup().second.dismiss()
        // The login reports ACCOUNT, sends the stored key as vid_sessionkey and gets back a new
        // key, even though it ends with AuthUserInBlacklist.
        val update = awaitLogin()
        assertEquals(ResultAPI.Code.AuthUserInBlacklist, update.result.code)
        assertEquals(Auth.LoginType.ACCOUNT, update.type)
        assertEquals(account.account!!.sessionKey, server.bodies("/logincenter/update").single().getString("vid_sessionkey"))
        assertEquals("30000001", update.account!!.uid)
        assertNotEquals(account.account!!.sessionKey, update.account!!.sessionKey)
        // The spent key is refused.
        server.data("auth").getJSONArray("accounts").getJSONObject(0).remove("blacklist")
        // Restores the account with its old key, already spent by the update, so the next AUTO
        // login sends that key.
        AuthImpl.setCurrentAccount(account.account!!)
        assertEquals(ResultAPI.Code.AuthInvalidUser, login(Auth.LoginType.AUTO).result.code)
    }

    @Test fun uidToVidLookupKeepsTheOrder() {
        // The response is read straight from what request() returns, with no waiting.
        val getVid = AuthNetwork.LoginCenter.getVid(arrayListOf("30000002", "nobody", "30000001")).request()
        assertTrue(getVid.response.isSuccess())
        // "nobody" sits in the middle, so the empty string in its slot shows the list is
        // positional rather than filtered.
        assertEquals(listOf("1000000002", "", "1000000001"), getVid.response.vidList)
    }
}
