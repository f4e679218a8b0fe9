package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.authv4.AuthV4Env
import com.galvivo.authv4.AuthV4Env.server
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.socialapi.UserMeEx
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

    private fun profile(uid: String, vid: String? = null) = SocialHive.ProfileHive().apply { this.uid = uid; this.vid = vid }

    private fun take(): Pair<ResultAPI, ArrayList<SocialHive.ProfileHive>?> {
        assertTrue(done.await(10, TimeUnit.SECONDS))
        done = CountDownLatch(1)
        return heard.single().also { heard.clear() }
    }

    @Before fun start() {
        AuthV4Env.start(setup = false)
        Configuration.appId = "com.galvivo.example"
        Property.INSTANCE.setValue(SocialKeys.UID, "30000001")
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "web-session-30000001")
    }

    @After fun stop() = AuthV4Env.stop()

    private fun me() = Protocol<UserMeEx>().apply { HiveGraph.getDefaultData().forEach { (key, value) -> setParam(key, value) } }.request()

    @Test fun myProfileTakesTheServersNameAndImageAndIsCached() {
        val mine = profile("30000001", "1000000001")
        HiveGraph.profileGetUserEx(listOf("30000001"), MyProfileCallback(listener, me(), mine))
        take().let { (result, list) -> assertTrue(result.isSuccess); assertSame(mine, list!!.single()) }
        assertEquals("Player One" to "https://127.0.0.1/profile/30000001.png", mine.userName to mine.profileImageUrl)
        assertSame(mine, HiveUserCache.getProfileByVID("1000000001"))

        HiveGraph.profileGetUserEx(listOf("30000001"), MyProfileCallback(listener, me(), null))
        assertEquals(ResultAPI.Code.SocialHIVEResponseFailGetMyProfile, take().first.code)

        // A session the server does not know: both calls fail, with the server's message.
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "stale")
        HiveGraph.profileGetUserEx(listOf("30000001"), MyProfileCallback(listener, me(), profile("30000001")))
        take().let { (result, list) -> assertEquals(Triple(ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "invalid social session", null), Triple(result.code, result.message, list)) }
    }

    @Test fun friendsGetImagesPageByPageAndVidsAndAreCached() {
        HiveLifecycle.account = HiveLifecycle.HiveAccount().apply { vidType = "v1" }
        // 301 friends: two pages of profiles.
        val friends = arrayListOf(profile("30000002")).apply { repeat(300) { add(profile("${40000000 + it}")) } }
        GetFriendsExCallback(listener).invoke(ResultAPI(), friends)
        take().let { (result, list) -> assertTrue(result.isSuccess); assertSame(friends, list) }
        assertEquals(listOf(300, 1), server.bodies("/social/profile/get_user").map { it.getJSONArray("uid_list").length() })
        assertEquals("https://127.0.0.1/profile/30000002.png" to "1000000002", friends[0].run { profileImageUrl to vid })
        assertSame(friends[0], HiveUserCache.getProfileByVID("1000000002"))
        assertEquals(301, HiveUserCache.getAllUsers().count { it.uid in friends.map(SocialHive.ProfileHive::uid) })

        GetFriendsExCallback(listener).invoke(ResultAPI(ResultAPI.Code.AuthNetworkError, ""), friends)
        assertEquals(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, take().first.code)
    }
}
