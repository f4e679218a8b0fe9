package com.galvivo.social.provider

import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.SocialV4.ProviderType
import com.galvivo.analytics.logger.LoggerImpl
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * A social service behind SocialV4 and the social web dialog's bridge. Each provider registers
 * itself under its type when it is made. What a provider does not override is not supported: its
 * calls answer so, and its bridge replies carry error_code -101.
 */
abstract class SocialV4ProviderAdapter(val providerType: ProviderType) {

    init {
        providers[providerType] = this
    }

    /** The service's name in the bridge replies. */
    abstract fun getServiceName(): String
    @get:JvmName("serviceNameValue") val serviceName get() = getServiceName()

    abstract fun isConnected(): Boolean
    @get:JvmName("isConnectedValue") val isConnected get() = isConnected()

    abstract fun disconnect()

    open fun getPlayerName(): String = ""

    /** The calls below return ResultAPI.SUCCESS when the listener will hear the answer. */
    open fun getMyGoogleProfile(listener: SocialV4GoogleProfileListener): Int = ResultAPI.NOT_SUPPORTED
    open fun getGoogleFriends(listener: SocialV4GoogleProfileListener): Int = ResultAPI.NOT_SUPPORTED
    open fun requestSocialConnect(listener: SocialV4RequestListener): Int = ResultAPI.NOT_SUPPORTED
    open fun isAuthorized(listener: SocialV4RequestListener): Int = ResultAPI.NOT_SUPPORTED

    open fun showCommunity(viewType: SocialV4.ViewType, url: String?, listener: ShowCommunityListener) =
        listener.onShowCommunity(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialInvalidParam, "${getServiceName()} has no community"))

    open fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener) = notSupported("social/is_authorized", listener)
    open fun handleSocialLogoutScheme(listener: SocialSchemeListener) = notSupported("social/logout", listener)
    open fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener) = notSupported("social/request_user_profile", listener)
    open fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener) = notSupported("social/request_friends", listener)
    open fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) = notSupported("social/request_user_token", listener)

    /** A China market's real-name check after login; an empty reply means there is none to make. */
    open fun handleSocialRequestCheckRealName(optionJsonData: JSONObject, listener: SocialSchemeListener) = listener.onResult(JSONObject())

    private fun notSupported(type: String, listener: SocialSchemeListener) =
        listener.onResult(JSONObject().put("service", getServiceName()).put("type", type).put("error_code", -101))

    protected fun disconnectListener(): (ResultAPI) -> Unit = { result -> LoggerImpl.d("[SocialV4 ${getServiceName()}] disconnect: $result") }

    /** The bridge reply to a user token request: error_code 0 with the token, or -101. */
    protected fun requestUserTokenListener(listener: SocialSchemeListener): (ResultAPI, String?) -> Unit = { result, token ->
        val reply = JSONObject().put("service", getServiceName()).put("type", "social/request_user_token")
        if (result.isSuccess && !token.isNullOrEmpty()) reply.put("error_code", 0).put("token", token) else reply.put("error_code", -101)
        listener.onResult(reply)
    }

    /** A bridge reply, handed back to the page. */
    interface SocialSchemeListener {
        fun onResult(jsonObject: JSONObject)
    }

    interface SocialV4GoogleProfileListener {
        fun onProfile(result: ResultAPI, profileList: List<SocialV4GoogleProfile>)
    }

    class SocialV4GoogleProfile {
        var userId: String? = null
        var email: String? = null
        var displayName: String? = null
        var profileImageUrl: String? = null
    }

    interface SocialV4RequestListener {
        fun onComplete(result: ResultAPI, value: String)
    }

    interface ShowCommunityListener {
        fun onShowCommunity(result: ResultAPI)
    }

    companion object {
        /** The providers made so far, by type. */
        internal val providers = ConcurrentHashMap<ProviderType, SocialV4ProviderAdapter>()

        /** Google, QQ and Hive come with the SDK; other types only once their provider was made. */
        fun getInstance(type: ProviderType): SocialV4ProviderAdapter? = when (type) {
            ProviderType.GOOGLE -> SocialV4ProviderGoogle
            ProviderType.QQ -> SocialV4ProviderQQ
            ProviderType.HIVE -> SocialV4ProviderHive
            else -> providers[type]
        }

        /** The China market's provider that was added, if any. */
        fun getAddedChinaProvider(): SocialV4ProviderAdapter? =
            listOf(ProviderType.HUAWEI, ProviderType.XIAOMI, ProviderType.OPPO, ProviderType.VIVO).firstNotNullOfOrNull { providers[it] }

        /** Ends the session of every provider. */
        fun allDisconnect() = (ProviderType.entries.mapNotNull(::getInstance)).forEach { it.disconnect() }
    }
}
