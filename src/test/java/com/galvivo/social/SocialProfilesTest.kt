/*
 * Checks the profile calls against the test server that AuthV4Env starts, using the UID and
 * session token stored before each test. The listener adds every callback to heard and counts down
 * done. take() waits up to ten seconds, puts in a fresh latch and requires exactly one callback
 * since the last take, so each request must be followed by one take(). Successful results are also
 * checked to be in HiveUserCache as the same instance, and each stale-token case checks the
 * failure code its call reports.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.authv4.AuthV4Env
import com.galvivo.authv4.AuthV4Env.server
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My profile and my friends' from the profile server, with the social session the web login gave. */
@RunWith(RobolectricTestRunner::class)
class SocialProfilesTest {
    private val heard = ArrayList<Pair<ResultAPI, ArrayList<SocialHive.ProfileHive>?>>()
    private var done = CountDownLatch(1)
    private val listener = object : SocialHive.ProfileListener {
        override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) { heard += result to profileList; done.countDown() }
    }

    private fun take(): Pair<ResultAPI, ArrayList<SocialHive.ProfileHive>?> {
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // A CountDownLatch cannot be reset, so a new one is needed here; without it the next await
        // would return at once.
        done = CountDownLatch(1)
        return heard.single().also { heard.clear() }
    }

    @Before fun start() {
        AuthV4Env.start(setup = false)
        Configuration.appId = "com.galvivo.example"
        // The profile calls read these two stored values, and the failure cases below replace only
        // the token.
        Property.INSTANCE.setValue(SocialKeys.UID, "30000001")
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "web-session-30000001")
    }

    @After fun stop() = AuthV4Env.stop()

    @Test fun myProfileTakesTheServersNameAndImageAndIsCached() {
        SocialHive.getMyProfile(listener)
        val mine = take().let { (result, list) -> assertTrue(result.isSuccess); list!!.single() }
        assertEquals(listOf("30000001", "1000000001", "Player One", "https://127.0.0.1/profile/30000001.png"),
            mine.run { listOf(uid, vid, userName, profileImageUrl) })
        // assertSame rather than assertEquals: the cache must hold the very object that was given
        // to the listener.
        assertSame(mine, HiveUserCache.getProfileByVID("1000000001"))

        // A session the server does not know: the server's message.
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "stale")
        SocialHive.getMyProfile(listener)
        take().let { (result, list) -> assertEquals(Triple(ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "invalid social session", null), Triple(result.code, result.message, list)) }
    }

    @Test fun friendsGetImagesPageByPageAndVidsAndAreCached() {
        // Sets the current account's vidType to v1 before the friend request, and the vid
        // assertions below are made with that setting.
        HiveLifecycle.account = HiveLifecycle.HiveAccount().apply { vidType = "v1" }
        SocialHive.getFriends(listener)
        val friends = take().let { (result, list) -> assertTrue(result.isSuccess); list!! }
        assertEquals(listOf("30000002", "https://127.0.0.1/profile/30000002.png", "1000000002", "30000003", "https://127.0.0.1/profile/30000003.png", "1000000003"),
            friends.flatMap { listOf(it.uid, it.profileImageUrl, it.vid) })
        assertSame(friends[0], HiveUserCache.getProfileByVID("1000000002"))

        // 302 friends: two pages of profiles.
        server.data("social").getJSONObject("friends").getJSONArray("30000001").apply { repeat(300) { put("${40000000 + it}") } }
        SocialHive.getFriends(listener)
        assertEquals(302, take().second!!.size)
        // There is one get_user body per page. The first request sent both friends in one body,
        // then the 302 were split into 300 and 2, so a page holds at most 300 UIDs.
        assertEquals(listOf(2, 300, 2), server.bodies("/social/profile/get_user").map { it.getJSONArray("uid_list").length() })

        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "stale")
        SocialHive.getFriends(listener)
        // The same stale token gives a different failure code here than it does in getMyProfile.
        assertEquals(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, take().first.code)
    }
}
