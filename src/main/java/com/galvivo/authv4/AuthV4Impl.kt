package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderGoogle
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.failure
import com.prilerex.hiveprotocol.authv4.IdpList
import com.prilerex.hiveprotocol.authv4.Maintenance
import com.prilerex.hiveprotocol.authv4.Setup
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Sign-in: its setup (see AuthV4ImplSetup.kt), the IdPs it found, the signed-in player and the
 * listener told of IdP account changes. A step that ends setup answers the setup's listener
 * through internalAuthV4SetupListener, which clears isInProgressSetup.
 */
object AuthV4Impl {
    @Volatile var isInProgressSetup = false
    var internalAuthV4SetupListener: AuthV4.AuthV4SetupListener? = null

    val defaultDispatcher = Dispatchers.Default
    val ioDispatcher = Dispatchers.IO
    val mainLooperHandler = Handler(Looper.getMainLooper())

    var checkProviderListener: AuthV4.AuthV4CheckProviderListener? = null

    var playerInfo: AuthV4.PlayerInfo? = null
    @JvmName("getPlayerInfoFn") fun getPlayerInfo() = playerInfo

    /** The IdPs of the server's IdP list that this app can sign in with. */
    val providerTypeList = ArrayList<ProviderType>()
    var hasGoogleProvider = false

    /** Reads the game's config, asks the server and ends in the listener, on the main thread. */
    fun setup(listener: AuthV4.AuthV4SetupListener) {
        CoroutineScope(defaultDispatcher).launch { setup(listener) }
    }

    fun checkEmulator() {
        Android.isEmulator()?.takeIf { it.isNotEmpty() }?.let { LoggerImpl.w(AuthV4.TAG, "setup on an emulator: $it") }
    }

    /**
     * Keeps the device id and country the server gave, and reports the install with that device id; a failed request
     * or a blocked country ends setup.
     */
    fun processProvisionBlockedCountry(meta: Setup): Boolean {
        if (!isAnswered(meta.response)) return false
        if (meta.response.blocked) {
            endSetup(ResultAPI(ResultAPI.NEED_EXIT, ResultAPI.Code.AuthV4BlockedCountry, "The game is not served in ${meta.response.hiveCountry}."))
            return false
        }
        Property.INSTANCE.setValue(AuthV4Keys.DID, meta.response.did)
        Configuration.hiveCountry = meta.response.hiveCountry
        PromotionImpl.cpi()
        return true
    }

    /** The player's agreement to the game's maintenance notice: setup goes on only after a DONE. */
    suspend fun processAgreementWithMaintenance(agreement: Maintenance): Boolean = checkMaintenance(agreement)

    /** The game server's notices are checked next; a failed request is logged here. */
    fun processProvisionIntegration(integration: Maintenance) {
        if (integration.response.isFailure) LoggerImpl.w(AuthV4.TAG, "setup: server ${Configuration.serverId} not reached: ${integration.response.result.message}")
    }

    suspend fun processProvisionIntegrationMaintenance(integration: Maintenance): Boolean = checkMaintenance(integration)

    /**
     * Keeps the IdPs this app has an adapter for and their metadata. Making an IdP's adapter
     * registers it, so login by type finds it.
     */
    fun processGetIDPList(idp: IdpList) {
        if (!isAnswered(idp.response)) return
        ConfigurationImpl.hiveInitParam?.idpMetadata = idp.response.metadata
        providerTypeList.clear()
        idp.response.idp.filterTo(providerTypeList) {
            (if (it == ProviderType.GOOGLE) AuthV4ProviderGoogle else AuthV4ProviderAdapter.getInstance(it)) != null
        }
        hasGoogleProvider = ProviderType.GOOGLE in providerTypeList
    }

    /**
     * The last signed-in player, when there is one, is restored for auto sign-in, its provider map
     * holding the account of each IdP's adapter, which the IdP's login fills in, and is the
     * current account, as a sign-in makes it; setup then ends in success, after HiveLifecycle has
     * heard it.
     */
    fun processSignInType() {
        if (internalAuthV4SetupListener == null) return
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val recent = HiveLifecycle.getRecentHiveAccount()?.takeIf { !it.vid.isNullOrBlank() }
        playerInfo = recent?.let { AuthV4.PlayerInfo(it.vid, it.accessToken, providerTypeList.associateWithTo(HashMap()) { type -> AuthV4ProviderAdapter.getInstance(type)!!.myProviderInfo }) }
        // The restored player is stored once, by onSignIn.
        HiveLifecycle.onSetupFinished(ConfigurationImpl.hiveInitParam?.providers ?: JSONObject(), null, did)
        recent?.let { HiveLifecycle.onSignIn(it.apply { this.did = did }) }
        endSetup(ResultAPI(), recent != null, did, ArrayList(providerTypeList))
    }

    fun providerTypeToString(providerType: ProviderType): String? = when (providerType) {
        ProviderType.HIVE -> "Hive"
        ProviderType.FACEBOOK -> "Facebook"
        ProviderType.GOOGLE -> "Google"
        ProviderType.QQ -> "QQ"
        ProviderType.WEIBO -> "Weibo"
        ProviderType.VK -> "VK"
        ProviderType.WECHAT -> "WeChat"
        ProviderType.APPLE -> "Game Center"
        ProviderType.SIGNIN_APPLE -> "Apple"
        ProviderType.LINE -> "LINE"
        ProviderType.TWITTER -> "Twitter"
        ProviderType.WEVERSE -> "Weverse"
        ProviderType.HUAWEI -> "HUAWEI"
    }

    internal fun endSetup(result: ResultAPI, isAutoSignIn: Boolean = false, did: String? = null, providerTypeList: ArrayList<ProviderType>? = null) =
        internalAuthV4SetupListener?.onAuthV4Setup(result, isAutoSignIn, did, providerTypeList)

    /** false, with setup ended, when the server could not be asked or answered an error. */
    private fun isAnswered(response: ProtocolResponse): Boolean {
        if (response.isSuccess) return true
        endSetup(response.failure("setup", ResultAPI.Code.AuthV4ServerResponseError, "the server refused the request", ResultAPI.Code.AuthV4NetworkError))
        return false
    }

    /** Shows the first notice, if any; setup goes on after DONE or a plain close, and ends otherwise. */
    private suspend fun checkMaintenance(maintenance: Maintenance): Boolean {
        if (!isAnswered(maintenance.response)) return false
        val notices = maintenance.response.maintenance
        val notice = notices.firstOrNull() ?: return true
        val result = suspendCancellableCoroutine { done ->
            mainLooperHandler.post {
                MaintenanceDialog(HiveActivity.recentActivity, notice, MaintenanceDismissListener("setup", ResultAPI(),
                    AuthV4.AuthV4MaintenanceListener { result, _ -> done.resume(result) }, notices)).show()
            }
        }
        if (!result.isSuccess) endSetup(result)
        return result.isSuccess
    }
}
