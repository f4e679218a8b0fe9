/*
 * Base for identity-provider adapters: each adapter records itself in a shared map by provider
 * type when it is built, and the companion uses that map to fan Activity lifecycle events and
 * activity results out to every adapter. Static login and logout find an adapter by type, falling
 * back to getInstance, and pass the subclass's result to the caller's listener on the main thread.
 * Subclasses supply login, logout, friends and provisional-key logic. The base class holds
 * per-provider session state (token, login flag, name, image) and reads its own config section
 * lazily.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.adapter.IGameV4Provider
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.configuration.ConfigurationImpl
import java.util.ArrayList
import org.json.JSONObject

abstract class AuthV4ProviderAdapter(providerType: ProviderType) {

    /** 소속된 provider 정보 */
    var myProviderInfo = ProviderInfo(providerType)
        internal set

    /**
     * Explicit getter functions like this one get a different JVM name through JvmName so they do
     * not clash with the accessor Kotlin already generates for the property of the same name.
     */
    @JvmName("getMyProviderInfoFn") fun getMyProviderInfo() = myProviderInfo

    /**
     * Besides being set here, this provider also receives every activity result that the companion
     * forwards to this adapter.
     */
    var gameProvider: IGameV4Provider? = null
    @JvmName("setGameProviderFn") fun setGameProvider(provider: IGameV4Provider?) { gameProvider = provider }

    val idpType get() = myProviderInfo.providerType
    @JvmName("getIdpTypeFn") fun getIdpType() = idpType

    /**
     * 설정된 [myProviderInfo]의 providerAppId
     */
    val idpAppId get() = myProviderInfo.providerAppId

    /**
     * 설정된 [myProviderInfo]의 providerUserId
     */
    open val userId get() = myProviderInfo.providerUserId

    /**
     * 사용자 Token
     */
    private var userToken: String? = null
    /**
     * Open so a subclass can keep the token somewhere else; the base version only stores it in
     * memory.
     */
    open fun getUserToken(): String? = userToken
    open fun setUserToken(userToken: String?) { this.userToken = userToken }

    /** 로그인 여부 */
    open var isLogIn = false
        internal set
    @JvmName("isLogInFn") fun isLogIn() = isLogIn
    /**
     * Public setter function for code outside the module, which cannot use the internal property
     * setter.
     */
    fun setLogIn(isLogIn: Boolean) { this.isLogIn = isLogIn }

    /** 사용자 Name */
    open var userName: String? = null
        internal set
    fun setUserName(userName: String?) { this.userName = userName }

    /** 사용자 Image */
    open var userProfileImage: String? = null
        internal set
    @JvmName("getUserProfileImageFn") fun getUserProfileImage() = userProfileImage
    fun setUserProfileImage(userProfileImage: String?) { this.userProfileImage = userProfileImage }

    open var pgsPlayerIdWithGoogleV2: String? = null

    open var pgsServerAccessCodeWithGoogleV2: String? = null

    /** provider config json object(lazy) field */
    protected val providerJsonObject by lazy { getProviderFromHiveConfig() }

    abstract fun isProvisionalKey(): Boolean

    /**
     *  provider 로그인 callback 리스너 함수
     * @param result ResultAPI
     */
    interface ProviderLoginListener {
        fun onProviderLoginListener(result: ResultAPI)
    }

    /**
     *  provider 로그아웃 callback 리스너 함수
     * @param result ResultAPI
     */
    interface ProviderLogoutListener {
        fun onProviderLogoutListener(result: ResultAPI)
    }

    /**
     *  provider 프로필정보 callback 리스너 함수
     * @param result ResultAPI
     */
    interface ProviderGetProfileListener {
        fun onProviderGetProfileListener(result: ResultAPI)
    }

    /**
     *  provider 친구목록 callback 리스너 함수
     * @param result ResultAPI
     * @param providerUserIdList ArrayList<String>?
     */
    interface ProviderFriendsListener {
        fun onProviderFriendsListener(result: ResultAPI, providerUserIdList: ArrayList<String>?)
    }

    interface ProviderPlayerIdListener {
        fun onResult(resultAPI: ResultAPI, playerId: String?, authCode: String?)
    }

    init {
        // Runs in the base constructor, before subclass fields are set up. A second adapter of the
        // same type replaces the first in the map, so lifecycle events reach only the newest one.
        providerMap[myProviderInfo.providerType] = this
    }

    protected fun isSetCheckProviderListener(): Boolean {
        return AuthV4Impl.checkProviderListener != null
    }

    // checkProviderListener 에 변경된 provider 정보 전달
    protected fun notifyChangedProviderInfo(providerInfo: ProviderInfo) {
        // Does nothing when no listener is set; otherwise it passes the new provider info with a
        // default ResultAPI.
        AuthV4Impl.checkProviderListener?.onDeviceProviderInfo(ResultAPI(), providerInfo)
    }

    /**
     * Provider 로그인
     * @param listener ProviderLoginListener
     */
    abstract fun login(listener: ProviderLoginListener)

    /**
     * Provider 로그아웃
     * @param listener ProviderLogoutListener
     */
    abstract fun logout(listener: ProviderLogoutListener)

    /**
     * Provider 로그아웃
     * @param listener ProviderLogoutListener
     * @param bRemoveProviderAlso Boolean
     */
    abstract fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso :Boolean)

    /**
     * Provider 유저 프로필 획득
     */
    open fun getProfile() {
        getProfile(null)
    }

    /**
     * Provider 유저 프로필 획득
     * @param listener ProviderGetProfileListener?
     */
    open fun getProfile(listener: ProviderGetProfileListener?) {
        // The result depends only on the cached image: null, "" or "  " all give INVALID_SESSION
        // with AuthV4ProfileResponseFail, and any other value gives a default ResultAPI. No
        // provider call is made here.
        val result = if (userProfileImage.isNullOrBlank()) {
            val msg = "[Provider $idpType] - getProfile : userProfileImage is null or blank."
            LoggerImpl.w(msg)
            ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4ProfileResponseFail, msg)
        } else {
            ResultAPI()
        }

        // Posted even though the result is ready now, so the listener always runs on the main
        // thread after getProfile has returned; a null listener means nothing visible happens.
        mainThreadHandler.post {
            listener?.onProviderGetProfileListener(result)
        }
    }

    /**
     * Provider SDK Config 서버 설정 값 중 Key 값이 [providerType]과 같은 JSONObject 객체 반환
     * @return JSONObject of this provider config
     */
    open protected fun getProviderFromHiveConfig(): JSONObject {
        // The config key comes from the provider type's value, passed through providerKeyChecker.
        return ConfigurationImpl.getProviderFromHiveConfig(providerKeyChecker(idpType.value))
    }

    /** The IdP's name in the game's config and in the server's IdP list. */
    protected fun getIdpName(providerType: ProviderType): String = providerType.value

    /** A setting of this IdP: from the game's config, else from the server's IdP metadata; "" when neither has it. */
    protected fun getMetaData(key: String): String {
        val name = getIdpName(idpType)
        // The game's value wins unless it is blank. For example, if the game config gives "" and
        // the server metadata gives "x", the result is "x". If hiveInitParam is null, both lookups
        // short-circuit to "".
        return ConfigurationImpl.hiveInitParam?.getIdpFromIdpMeta(name, key, "")?.takeIf { it.isNotBlank() }
            ?: ConfigurationImpl.hiveInitParam?.getIdpFromIdpMetadata(name, key, "") ?: ""
    }

    /** The same activity request code for the same name each time, within 16 bits. */
    protected fun getUniqueRequestCode(name: String): Int = name.hashCode() and 0xFFFF

    // SIGNIN_APPLE 은 설정 키로 signinwithapple 을 사용
    private fun providerKeyChecker(idpTypeValue: String): String {
        return if (idpTypeValue == ProviderType.SIGNIN_APPLE.value)
            "signinwithapple"
        else idpTypeValue
    }

    /**
     *  Provider player id 조회
     */
    open fun getPlayerId(listener: ProviderPlayerIdListener) {
        // empty implements
    }

    /**
     * Provider 친구목록
     * @param listener ProviderFriendsListener
     */
    abstract fun getFriends(listener: ProviderFriendsListener)

    /** Recaptcha provider 인 경우 구현 */
    open fun executeRecaptcha(listener: (errCode: Int, errMessage: String?) -> Unit) {
        // The base version answers at once, on the calling thread, with -99 and a null message;
        // only Recaptcha adapters override it.
        listener.invoke(-99, null)
    }

    /** Activity lifecycle - onActivityCreated 구현 */
    open fun onCreate(savedInstanceState: Bundle?) {
        // empty implements
    }

    /** Activity lifecycle - onActivityStarted 구현 */
    open fun onStart() {
        // empty implements
    }

    /** Activity lifecycle - onActivityNewIntent 구현 */
    open fun onNewIntent(intent: Intent?) {
        // empty implements
    }

    /** Activity lifecycle - onActivityResumed 구현 */
    open fun onResume() {
        // empty implements
    }

    /** Activity lifecycle - onActivitySaveInstanceState 구현 */
    open fun onSaveInstanceState(outState: Bundle?) {
        // empty implements
    }

    /** Activity lifecycle - onActivityStopped 구현 */
    open fun onStop() {
        // empty implements
    }

    /** Activity lifecycle - onActivityDestroyed 구현 */
    open fun onDestroy() {
        // empty implements
    }

    /** Activity lifecycle - onActivityResult 구현 */
    open fun onResult(requestCode: Int, responseCode: Int, data: Intent?) {
        // empty implements
    }

    /** Provider SDK 초기화 유무 */
    open fun isConnected(): Boolean {
        // Base adapters report false until a subclass overrides this.
        return false
    }

    companion object {
        /**
         * Filled only by adapter constructors. HashMap does not define an iteration order, so the
         * order in which adapters receive lifecycle events is unspecified.
         */
        private val providerMap = HashMap<ProviderType, AuthV4ProviderAdapter>()
        /**
         * Bound to the main looper, so every posted listener call runs on the UI thread, whichever
         * thread produced the result.
         */
        @JvmField protected val mainThreadHandler = Handler(Looper.getMainLooper())

        fun getMainThreadHandler(): Handler {
            return mainThreadHandler
        }

        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Only adapters already built and registered receive the event; one created later
            // misses the events that came before it.
            providerMap.values.forEach { provider -> provider.onCreate(savedInstanceState) }
        }

        fun onActivityStarted() {
            providerMap.values.forEach { provider -> provider.onStart() }
        }

        fun onActivityNewIntent(intent: Intent?) {
            providerMap.values.forEach { provider -> provider.onNewIntent(intent) }
        }

        fun onActivityResumed(activity: Activity) {
            providerMap.values.forEach { provider -> provider.onResume() }
        }

        fun onActivitySaveInstanceState(outState: Bundle?) {
            providerMap.values.forEach { provider -> provider.onSaveInstanceState(outState) }
        }

        fun onActivityStopped() {
            providerMap.values.forEach { provider -> provider.onStop() }
        }

        fun onActivityDestroyed() {
            providerMap.values.forEach { provider -> provider.onDestroy() }
        }

        fun onActivityResult(requestCode: Int, responseCode: Int, intent: Intent?) {
            // Every adapter and its game provider see every result, so each must check the request
            // code itself to ignore results that belong to others.
            providerMap.values.forEach { provider ->
                provider.onResult(requestCode, responseCode, intent)
                provider.gameProvider?.onActivityResult(requestCode, responseCode, intent)
            }
        }

        /**
         * FACEBOOK and GOOGLE come only from the map, so they are null until such an adapter has
         * been built. QQ, VK, WECHAT, LINE and HUAWEI are returned only when their SDK class is on
         * the classpath. Types not listed give null.
         */
        fun getInstance(providerType: ProviderType): AuthV4ProviderAdapter? {
            var instance: AuthV4ProviderAdapter? = null

            when (providerType) {
                ProviderType.HIVE -> instance = AuthV4ProviderHive
                ProviderType.FACEBOOK -> instance = providerMap[ProviderType.FACEBOOK]
                ProviderType.GOOGLE -> instance = providerMap[ProviderType.GOOGLE]
                ProviderType.QQ -> if (findClassForName("com.tencent.tauth.Tencent")) instance = AuthV4ProviderQQ
                ProviderType.WEIBO -> instance = AuthV4ProviderWeibo
                ProviderType.VK -> if (findClassForName("com.vk.api.sdk.VK")) instance = AuthV4ProviderVK
                ProviderType.WECHAT -> if (findClassForName("com.tencent.mm.opensdk.openapi.IWXAPI")) instance = AuthV4ProviderWeChat
                ProviderType.APPLE -> instance = AuthV4ProviderApple
                ProviderType.SIGNIN_APPLE -> instance = AuthV4ProviderSignInApple
                ProviderType.LINE -> if (findClassForName("com.linecorp.linesdk.api.LineApiClientBuilder")) instance = AuthV4ProviderLine
                ProviderType.TWITTER -> instance = AuthV4ProviderTwitter
                ProviderType.WEVERSE -> instance = AuthV4ProviderWeverse
                ProviderType.HUAWEI -> if (findClassForName("com.huawei.hms.support.account.AccountAuthManager")) instance = AuthV4ProviderHuawei
                else -> {}
            }

            return instance
        }

        fun login(providerType: ProviderType, listener: ProviderLoginListener) {
            // The registered adapter is preferred; getInstance is only the fallback, so an unknown
            // or unavailable type reaches the error branch below.
            val providerAdapter = providerMap[providerType] ?: getInstance(providerType)

            if (providerAdapter == null) {
                val errMsg = "[login] this provider type is invalid. : $providerType"
                LoggerImpl.w(AuthV4.TAG, errMsg)
                // The error is still delivered asynchronously on the main thread, the same way a
                // real result is.
                toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, errMsg), listener)
                return
            }

            // Wraps the caller's listener so a subclass can finish on any thread and the caller is
            // still called on the main thread.
            providerAdapter.login(object : ProviderLoginListener {
                override fun onProviderLoginListener(result: ResultAPI) {
                    toMainThread(result, listener)
                }
            })
        }

        fun logout(providerType: ProviderType, listener: ProviderLogoutListener) {
            // Lookup and error handling match login: the map first, then getInstance, and
            // INVALID_PARAM if both give null.
            val providerAdapter = providerMap[providerType] ?: getInstance(providerType)

            if (providerAdapter == null) {
                val errMsg = "[logout] this provider type is invalid. : $providerType"
                LoggerImpl.w(AuthV4.TAG, errMsg)
                toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, errMsg), listener)
                return
            }

            providerAdapter.logout(object : ProviderLogoutListener {
                override fun onProviderLogoutListener(result: ResultAPI) {
                    toMainThread(result, listener)
                }
            })
        }

        fun allLogout(listener: ProviderLogoutListener) {
            LoggerImpl.i(AuthV4.TAG, "AuthV4ProviderAdapter.allLogout()")

            // Tries every provider type; getInstance returns null for types with no adapter or a
            // missing SDK, so those are skipped.
            ProviderType.values().forEach {
                // Catching per provider means one adapter's exception does not stop the logout of
                // the rest.
                try {
                    getInstance(it)?.logout(object : ProviderLogoutListener {
                        override fun onProviderLogoutListener(result: ResultAPI) {
                            // 개별 provider 의 로그아웃 결과는 사용하지 않음
                        }
                    })
                } catch (t: Throwable) {
                    LoggerImpl.w(AuthV4.TAG, "ProviderImpl all logout exception: ${t.message}")
                }
            }

            // Success is posted right after the logouts are started, without waiting for them to
            // finish and without looking at their results.
            toMainThread(ResultAPI(), listener)
        }

        private fun findClassForName(className: String): Boolean {
            return try {
                // Class.forName throws ClassNotFoundException when the SDK is absent; that
                // exception is caught below and turned into false.
                Class.forName(className)
                true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * These two public overloads pick the listener kind by its static type and pass null for
         * the other one.
         */
        fun toMainThread(result: ResultAPI, loginListener: ProviderLoginListener?) {
            toMainThread(result, loginListener, null)
        }

        fun toMainThread(result: ResultAPI, logoutListener: ProviderLogoutListener?) {
            toMainThread(result, null, logoutListener)
        }

        private fun toMainThread(result: ResultAPI,
                                 loginListener: ProviderLoginListener?,
                                 logoutListener: ProviderLogoutListener?) {

            getMainThreadHandler().post(Runnable {
                // The login listener takes precedence; if both listeners are null, the posted task
                // does nothing.
                if (loginListener == null) {
                    if( logoutListener != null )
                        logoutListener.onProviderLogoutListener(result)
                } else {
                    loginListener.onProviderLoginListener(result)
                }
            })
        }
    }
}
