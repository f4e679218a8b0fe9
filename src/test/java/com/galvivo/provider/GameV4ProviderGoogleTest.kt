/*
 * Checks the Play Games calls made through the games provider that AuthV4ProviderGoogle exposes.
 * Before each test the environment starts, Play services are installed on the game activity, and
 * the static AchievementsClient and LeaderboardsClient collections are seeded with two
 * achievements and one leaderboard. After each test the provider is logged out and each of those
 * collections is cleared, since they outlive a single test. Signed out, every call answers
 * AuthV4GoogleNeedSignIn. Signed in, the calls change the collections, and the two screens report
 * back through HiveActivity.onActivityResult.
 */
package com.galvivo.provider

import com.galvivo.TestSdk
import android.app.Activity
import com.galvivo.AuthV4.ProviderType.GOOGLE
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Env
import com.galvivo.authv4.Heard
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderGoogle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.games.PlayersClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Play Games through the games provider the Google sign-in carries. */
@RunWith(RobolectricTestRunner::class)
class GameV4ProviderGoogleTest {
    /**
     * Collects provider results; each take() reads the answer to the call just before it.
     */
    private val heard = Heard()
    /**
     * A getter, so the provider is looked up on each access after setup rather than when the test
     * object is built; the !! fails the test if there is no games provider.
     */
    private val games get() = AuthV4ProviderGoogle.gameProvider!!

    @Before fun start() {
        AuthV4Env.start()
        TestSdk.installPlayServices(AuthV4Env.activity)
        AchievementsClient.achievements.putAll(mapOf("first_win" to 0, "ten_wins" to 10))
        LeaderboardsClient.leaderboards += "high_score"
    }

    @After fun stop() {
        // Logs out through the adapter and takes its answer, so the next test starts signed out.
        Heard().apply { AuthV4ProviderAdapter.logout(GOOGLE, this) }.take()
        PlayersClient.playerIds.clear()
        listOf(AchievementsClient.achievements, AchievementsClient.steps, LeaderboardsClient.scores).forEach { it.clear() }
        listOf(AchievementsClient.revealed, AchievementsClient.unlocked, LeaderboardsClient.leaderboards).forEach { it.clear() }
        AuthV4Env.stop()
    }

    @Test fun signedOutEachCallNeedsSignIn() {
        games.achievementsReveal("first_win", heard)
        games.achievementsUnlock("first_win", heard)
        games.achievementsIncrement("ten_wins", 1, heard)
        games.leaderboardsSubmitScore("high_score", 10, heard)
        games.showAchievements(heard)
        games.showLeaderboards(heard)
        // The six calls may answer asynchronously, so the test waits until all six results are in
        // before checking each one.
        TestSdk.await { heard.results.size == 6 }
        assertTrue(heard.results.all { it.code == ResultAPI.Code.AuthV4GoogleNeedSignIn })
        assertTrue(AchievementsClient.revealed.isEmpty())
    }

    @Test fun signedInAchievementsLeaderboardsAndTheirScreens() {
        // The player id is keyed by the account id g1, which lets login resolve the signed-in
        // account to a Play Games player.
        PlayersClient.playerIds["g1"] = "p1"
        GoogleSignIn.signedInAccount = GoogleSignInAccount("g1", "Player", null, "idToken", "authCode")
        AuthV4ProviderAdapter.login(GOOGLE, heard)
        // Discards the login result so that each take below reads a games call's answer.
        heard.take()

        games.achievementsReveal("ten_wins", heard)
        assertTrue(heard.take().isSuccess)
        games.achievementsUnlock("first_win", heard)
        assertTrue(heard.take().isSuccess)
        games.achievementsIncrement("ten_wins", 3, heard)
        assertTrue(heard.take().isSuccess)
        // An id that was not seeded fails with its own unlock code and leaves the unlocked set
        // holding only first_win, as checked below.
        games.achievementsUnlock("no_such", heard)
        assertEquals(ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock, heard.take().code)
        games.leaderboardsSubmitScore("high_score", 1200, heard)
        assertTrue(heard.take().isSuccess)
        assertEquals(setOf("first_win"), AchievementsClient.unlocked)
        // Incrementing by 3 from no recorded steps leaves ten_wins at 3, and scores keep each
        // submission as a Long in a list per leaderboard.
        assertEquals(3, AchievementsClient.steps["ten_wins"])
        assertEquals(listOf(1200L), LeaderboardsClient.scores["high_score"])

        // The screens' results come back through the game activity; 10001 is a sign-out there.
        games.showAchievements(heard)
        val achievements = shadowOf(AuthV4Env.activity).nextStartedActivityForResult
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.intent.action)
        HiveActivity.onActivityResult(AuthV4Env.activity, achievements.requestCode, 10001, null)
        assertEquals(ResultAPI.Code.AuthV4GoogleLogout, heard.take().code)
        games.showLeaderboards(heard)
        val leaderboards = shadowOf(AuthV4Env.activity).nextStartedActivityForResult
        HiveActivity.onActivityResult(AuthV4Env.activity, leaderboards.requestCode, Activity.RESULT_OK, null)
        assertTrue(heard.take().isSuccess)
    }
}
