/*
 * Checks how AuthV4ProviderAdapter answers requests that no provider can fulfil, after the full
 * setup that AuthV4Env.start runs. Every answer is read with Heard.take, which waits for a result
 * and requires exactly one, so a call that answered twice fails the test.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Env
import com.galvivo.authv4.Heard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthV4ProviderAdapterTest {
    private val heard = Heard()

    @Before fun start() = AuthV4Env.start()
    @After fun stop() = AuthV4Env.stop()

    @Test fun typesWithoutASignInAreRefused() {
        // No Facebook adapter exists; Weibo has one that supports no sign-in.
        AuthV4ProviderAdapter.login(ProviderType.FACEBOOK, heard)
        // For an unknown type, login is checked by its code and logout only by its error code.
        assertEquals(ResultAPI.Code.AuthV4InvalidProviderType, heard.take().code)
        AuthV4ProviderAdapter.logout(ProviderType.FACEBOOK, heard)
        assertEquals(ResultAPI.INVALID_PARAM, heard.take().errorCode)
        AuthV4ProviderAdapter.login(ProviderType.WEIBO, heard)
        assertEquals(ResultAPI.Code.AuthV4NotSupportedProviderType, heard.take().code)

        AuthV4ProviderAdapter.allLogout(heard)
        // Because take requires a single result, allLogout must report one combined answer rather
        // than one per provider.
        assertTrue(heard.take().isSuccess)
    }

    @Test fun withoutTheirKeyLineAndQQRefuseLogin() {
        // Each key is a by-lazy value read once per process, so setLazy blanks its cached value,
        // and the finally writes the real value back so later tests in the same process still log
        // in.
        listOf(Triple(AuthV4ProviderLine, "CHANNEL_ID", "1654321098"), Triple(AuthV4ProviderQQ, "QQ_ID", "100000001")).forEach { (provider, key, value) ->
            AuthV4Env.setLazy(provider, key, "")
            try {
                AuthV4ProviderAdapter.login(provider.idpType, heard)
                assertEquals(ResultAPI.Code.AuthV4ProviderMissingKey, heard.take().code)
            } finally {
                AuthV4Env.setLazy(provider, key, value)
            }
        }
    }

    @Test fun noProviderGivesFriends() {
        listOf(AuthV4ProviderHive, AuthV4ProviderGoogle, AuthV4ProviderLine, AuthV4ProviderQQ).forEach {
            // getFriends is called on each provider object directly, bypassing the adapter; the
            // null appended to values shows no id list comes with NOT_SUPPORTED.
            it.getFriends(heard)
            assertEquals(ResultAPI.NOT_SUPPORTED, heard.take().errorCode)
            assertNull(heard.values.last())
        }
    }
}
