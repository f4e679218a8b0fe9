package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.TestSdk
import com.galvivo.adapter.IGameV4Provider
import com.galvivo.analytics.provider.AnalyticsProviderAdjust
import com.galvivo.analytics.provider.AnalyticsProviderAppsFlyer
import com.galvivo.analytics.provider.AnalyticsProviderFirebase
import com.galvivo.analytics.provider.AnalyticsProviderSingular
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import gameserver.GameServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric

/**
 * What the sign-in tests share: the SDK started with a game activity and the game server, and
 * sign-in setup run from the game's hive_config.xml, which starts its analytics. stop() drops what setup and the
 * tests changed.
 */
object AuthV4Env {
    lateinit var server: GameServer
    lateinit var activity: Activity

    class Setup(val result: ResultAPI, val isAutoSignIn: Boolean, val did: String?, val providers: List<AuthV4.ProviderType>?)

    fun start(setup: Boolean = true) {
        TestSdk.start()
        server = GameServer.start(0)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        if (setup) setup().result.let { assertTrue(it.toString(), it.isSuccess) }
    }

    /** Starts setup; the answer, once there is one. */
    fun startSetup(): () -> Setup? {
        var answer: Setup? = null
        AuthV4.setup { result, isAutoSignIn, did, providers -> answer = Setup(result, isAutoSignIn, did, providers) }
        return { answer }
    }

    fun setup(): Setup = startSetup().let { answer -> TestSdk.await { answer() != null }; answer()!! }

    fun stop() {
        server.stop()
        reset()
    }

    /** Drops what setup changed. */
    fun reset() {
        Configuration.apply { appId = ""; serverId = ""; hiveCountry = ""; gameLanguage = "en" }
        ConfigurationImpl.hiveInitParam = null
        HiveLifecycle.apply { isSetup = false; isStandAlone = true; isInitializeSdkV1 = false; hiveConfigProviders = null }
        HiveLifecycle.account = HiveLifecycle.HiveAccount()
        AuthV4Impl.apply { playerInfo = null; checkProviderListener = null; providerTypeList.clear(); hasGoogleProvider = false }
        listOf(AnalyticsProviderAdjust, AnalyticsProviderAppsFlyer, AnalyticsProviderFirebase, AnalyticsProviderSingular).forEach { it.isEnable = false }
    }

    /** Sets what a value read once per process (a `by lazy` property of obj) holds. */
    fun setLazy(obj: Any, property: String, value: Any?) {
        val lazy = obj.javaClass.getDeclaredField("$property\$delegate").apply { isAccessible = true }.get(obj)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, value)
    }
}

/** Every listener of sign-in and games, keeping what it heard. */
class Heard : AuthV4ProviderAdapter.ProviderLoginListener, AuthV4ProviderAdapter.ProviderLogoutListener,
    AuthV4ProviderAdapter.ProviderGetProfileListener, AuthV4ProviderAdapter.ProviderFriendsListener,
    AuthV4ProviderAdapter.ProviderPlayerIdListener, AuthV4.Helper.AuthV4HelperListener,
    IGameV4Provider.AchievementsListener, IGameV4Provider.LeaderboardsListener {
    val results = ArrayList<ResultAPI>()
    val values = ArrayList<Any?>()

    /** The next result, once it came; it must be the only one since the last take. */
    fun take(): ResultAPI {
        TestSdk.await { results.isNotEmpty() }
        return results.single().also { results.clear() }
    }

    override fun onProviderLoginListener(result: ResultAPI) { results += result }
    override fun onProviderLogoutListener(result: ResultAPI) { results += result }
    override fun onProviderGetProfileListener(result: ResultAPI) { results += result }
    override fun onProviderFriendsListener(result: ResultAPI, providerUserIdList: ArrayList<String>?) { results += result; values.add(providerUserIdList) }
    override fun onResult(resultAPI: ResultAPI, playerId: String?, authCode: String?) { results += resultAPI; values.add(listOf(playerId, authCode)) }
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) { results += result }
    override fun onAchievementsResult(result: ResultAPI) { results += result }
    override fun onLeaderboardsResult(result: ResultAPI) { results += result }
}
