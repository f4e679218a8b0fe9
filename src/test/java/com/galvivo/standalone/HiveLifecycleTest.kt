/*
 * Checks HiveLifecycle's static account state and how events reach listeners through setup,
 * initialize, sign-in, sign-out and reset. Both listeners write into calls in the order they are
 * invoked. second overrides only setup and initialize, so the other listener methods must have
 * default bodies in the interface. HiveLifecycle holds process-wide state, so teardown unregisters
 * both listeners and restores the four flags before the next test.
 */
package com.galvivo.standalone

import com.galvivo.TestSdk
import com.galvivo.standalone.HiveLifecycle.HiveAccount
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HiveLifecycleTest {
    private val calls = ArrayList<String>()
    private val first = object : HiveLifecycle.HiveLifecycleListener {
        override fun onSetupFinished() { calls += "1:setup" }
        override fun onSignIn(hiveAccount: HiveAccount) { calls += "1:in" }
        override fun onSignOut() { calls += "1:out" }
        override fun onReset() { calls += "1:reset" }
    }
    private val second = object : HiveLifecycle.HiveLifecycleListener {
        override fun onSetupFinished() { calls += "2:setup" }
        override fun onInitializeFinished() { calls += "2:init" }
    }

    @After fun reset() {
        HiveLifecycle.unregisterHiveLifecycleListeners(first)
        HiveLifecycle.unregisterHiveLifecycleListeners(second)
        HiveLifecycle.isStandAlone = true
        HiveLifecycle.isSetup = false
        HiveLifecycle.isInitializeSdkV1 = false
        HiveLifecycle.isInitializeSdkV4 = false
    }

    /**
     * Every account built here has uid "u" followed by its vid, plus a token, so the test can see
     * sign-out clear them.
     */
    private fun account(vid: String) = HiveAccount().apply { this.vid = vid; uid = "u$vid"; accessToken = "t" }

    @Test fun setupSignInSignOutAndReset() {
        TestSdk.start()
        HiveLifecycle.registerHiveLifecycleListeners(first)
        HiveLifecycle.registerHiveLifecycleListeners(second)

        HiveLifecycle.onSetupFinished(JSONObject("{\"p\":1}"), account("cached"), "did1")
        assertTrue(HiveLifecycle.isSdkSetup())
        assertEquals("did1", HiveLifecycle.account.did)
        assertEquals("v4", HiveLifecycle.account.vidType)
        assertEquals("cached", HiveLifecycle.getRecentHiveAccount()?.vid)

        // Initializing after setup changes vidType from v4 to v1, and the sign-in and sign-out
        // below keep v1.
        HiveLifecycle.onInitializeFinished(null, "did2")
        assertEquals("v1", HiveLifecycle.account.vidType)
        assertTrue(HiveLifecycle.isInitializeSdkV4)

        HiveLifecycle.onSignIn(account("7").apply { did = "did3" })
        assertEquals("7", HiveLifecycle.getAccount().vid)
        assertEquals("v1", HiveLifecycle.account.vidType)
        assertEquals("u7", HiveLifecycle.getRecentHiveAccount()?.uid)

        // Sign-out clears the vid, the token and the recent account. It keeps vidType and the
        // device id did3, which came from the sign-in.
        HiveLifecycle.onSignOut()
        assertNull(HiveLifecycle.account.vid)
        assertNull(HiveLifecycle.account.accessToken)
        assertEquals("v1", HiveLifecycle.account.vidType)
        assertNull(HiveLifecycle.getRecentHiveAccount())

        assertEquals("did3", HiveLifecycle.account.did)
        HiveLifecycle.onReset()
        assertNull(HiveLifecycle.account.did)
        // Each event reaches the listeners in registration order, so first is called before
        // second.
        assertEquals(listOf("1:setup", "2:setup", "2:init", "1:in", "1:out", "1:reset"), calls)
    }

    @Test fun standaloneInitializeIsV0AndSdkV1IsFlagged() {
        TestSdk.start()
        // With isSdkV1 set, initialize sets isInitializeSdkV1 and gives vidType v0, where the
        // first test got v1.
        HiveLifecycle.onInitializeFinished(null, "d", isSdkV1 = true)
        assertTrue(HiveLifecycle.isInitializeSdkV1)
        assertEquals("v0", HiveLifecycle.account.vidType)
    }

    @Test fun accountUuidIsStablePerId() {
        // The UUID is derived from the account's ids, so two separate instances with the same vid
        // and uid agree; an account with no ids has none.
        val uuid = account("1").getAccountUuid()
        assertEquals(uuid, account("1").accountUuid)
        assertNotEquals(uuid, account("2").getAccountUuid())
        // accountId returns the uid unchanged.
        assertEquals("u1", HiveAccount().apply { uid = "u1" }.accountId)
        assertNull(HiveAccount().getAccountUuid())
    }
}
