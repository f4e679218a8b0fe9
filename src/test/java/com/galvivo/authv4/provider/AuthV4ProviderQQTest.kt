/*
 * Drives QQ login through AuthV4ProviderAdapter under Robolectric. Each login starts the QQ screen
 * for a result on AuthV4Env's activity and checks its appId extra. It then hands back a result
 * code and a Tencent response through HiveActivity.onActivityResult, and takes the result Heard
 * recorded. The single test runs cancel, an error_code answer, an empty object, a success with
 * @id, and then logout. The steps share the provider's isLogIn and myProviderInfo state, so their
 * order matters.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import com.galvivo.AuthV4.ProviderType.QQ
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Env
import com.galvivo.authv4.Heard
import com.tencent.tauth.Tencent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** QQ login with the game's qq_appid, the QQ screen answering through the activity result. */
@RunWith(RobolectricTestRunner::class)
class AuthV4ProviderQQTest {
    /**
     * Shared by every login and logout call; each result is read with take() right after the call
     * that produced it.
     */
    private val heard = Heard()

    @Before fun start() = AuthV4Env.start()
    @After fun stop() = AuthV4Env.stop()

    private fun login(resultCode: Int, answer: String?): ResultAPI {
        AuthV4ProviderAdapter.login(QQ, heard)
        // The screen must have been started for a result, because its requestCode is passed back
        // so onActivityResult can match the answer to this request.
        val screen = shadowOf(AuthV4Env.activity).nextStartedActivityForResult
        assertEquals("100000001", screen.intent.getStringExtra("appId"))
        // In the cancel case the answer is null, so the intent carries a null EXTRA_RESPONSE.
        HiveActivity.onActivityResult(AuthV4Env.activity, screen.requestCode, resultCode, Intent().putExtra(Tencent.EXTRA_RESPONSE, answer))
        return heard.take()
    }

    @Test fun loginAnswersAndLogout() {
        assertEquals(ResultAPI.Code.ProviderLoginExceptionCanceled, login(Activity.RESULT_CANCELED, null).code)
        assertEquals(ResultAPI.Code.ProviderLoginExceptionException, login(Activity.RESULT_OK, """{"error_code":100}""").code)
        assertEquals(ResultAPI.Code.ProviderLoginFailEmpty, login(Activity.RESULT_OK, "{}").code)
        // Only an answer with @id succeeds, and its value becomes the provider user id checked
        // next.
        assertTrue(login(Activity.RESULT_OK, """{"@id":"qq1"}""").isSuccess)
        assertEquals("qq1", AuthV4ProviderQQ.myProviderInfo.providerUserId)
        assertTrue(AuthV4ProviderQQ.isLogIn)

        // Logout clears the login flag and sets the user id back to the empty string, not null.
        AuthV4ProviderAdapter.logout(QQ, heard)
        assertTrue(heard.take().isSuccess)
        assertFalse(AuthV4ProviderQQ.isLogIn)
        assertEquals("", AuthV4ProviderQQ.myProviderInfo.providerUserId)
    }
}
