/*
 * Provides Google sign-in for the AuthV4 layer. It builds a GoogleSignInClient lazily from two
 * manifest meta-data values, tries a silent sign-in first, and falls back to an interactive
 * sign-in activity whose result comes back through onResult. Once an account is connected,
 * onConnected creates the Games clients and asks PlayersClient for the current player id. Only
 * when the account id, player id and server auth code are all non-blank does it store them in
 * Property, set the login flag and fire the pending InternalConnectedListener. Each listener field
 * holds one pending callback and is cleared after it fires. onDisconnected resets the clients,
 * provider user id and login flag, and completes any pending logout.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.startActivityForResultCatching
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.Games
import com.google.android.gms.games.GamesClient
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.games.PlayersClient
import com.google.android.gms.tasks.Task
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.recaptcha.Recaptcha
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.provider.GameV4ProviderGoogle
import java.security.SecureRandom

object AuthV4ProviderGoogle : AuthV4ProviderAdapter(AuthV4.ProviderType.GOOGLE) {
    private const val KEY_googlePlayAppId = "@playAppId"
    private const val KEY_googleServerClientId = "@serverClientId"

    /**
     * Read once, on first access. A blank value makes isProvisionalKey false, so login rejects
     * with AuthV4ProviderMissingKey before any client is built.
     */
    internal val GOOGLE_PLAY_APP_ID: String by lazy { getMetaData(KEY_googlePlayAppId) }
    private val GOOGLE_SERVER_CLIENT_ID: String by lazy { getMetaData(KEY_googleServerClientId) }

    private var userToken: String? = null

    /**
     * Each prefix is joined with the Google account id to form a Property key, so an account id of
     * 123 stores its player id under "playerId@123" and its auth code under "authCode@123".
     */
    internal const val PLAYER_ID_PREFIX_KEY = "playerId@"
    internal const val AUTH_CODE_PREFIX_KEY = "authCode@"

    val TAG = AuthV4ProviderGoogle::class.java.simpleName
    /**
     * Holds the caller's listener only while a login is in flight. Both outcomes of login's
     * anonymous listener set it back to null after calling it once.
     */
    internal var mLoginListener: ProviderLoginListener? = null

    private lateinit var mGoogleSignInOptions: GoogleSignInOptions
    private lateinit var mGoogleSignInClient: GoogleSignInClient

    /**
     * Stays -1 until signInInteractively runs. generatorRequestCode only yields 0 to 65499, so
     * onResult ignores every result before the first interactive attempt.
     */
    private var mRequestCodeSignIn: Int = -1

    /**
     * Only one sign-in callback can be pending. A new signInSilently call overwrites any earlier
     * one, and that earlier one then never hears back.
     */
    private var mInternalConnectedListener: InternalConnectedListener? = null
    private var mLogoutListener: ProviderLogoutListener? = null
    /**
     * Set in onConnected and cleared in onStop. getUserToken and getProfile read the token, name
     * and photo from it.
     */
    private var mGoogleSignInAccount: GoogleSignInAccount? = null

    private var mGamesClient: GamesClient? = null
    private var mPlayersClient: PlayersClient? = null

    /**
     * Non-null only between onConnected and onDisconnected. Other code can read it but cannot
     * assign it.
     */
    var achievementsClient: AchievementsClient? = null
        private set
    var leaderboardsClient: LeaderboardsClient? = null
        private set

    init {
        // Runs on first access to the object and registers a game provider built around this same
        // instance.
        setGameProvider(GameV4ProviderGoogle(this))
    }

    override fun setUserToken(userToken: String?) {
        AuthV4ProviderGoogle.userToken = userToken
    }

    override fun getUserToken(): String? {
        // Returns the ID token only while the login flag is set, otherwise null.
        return if (isLogIn()) mGoogleSignInAccount?.idToken else null
    }

    override fun isConnected(): Boolean {
        // isInitialized is checked before mGoogleSignInOptions is read. The && short-circuits, so
        // the lateinit field is never touched before initialize has assigned it.
        val account = GoogleSignIn.getLastSignedInAccount(HiveActivity.recentActivity)
        return account != null
            && isInitialized()
            && GoogleSignIn.hasPermissions(account, *mGoogleSignInOptions.scopeArray)
    }

    /**
     * Once the client is assigned, this returns true without rebuilding. The options are assigned
     * before the client, so a ready client also means ready options.
     */
    private fun isInitialized(): Boolean =
        ::mGoogleSignInClient.isInitialized || initialize()

    fun initialize(): Boolean {
        LoggerImpl.i("GoogleSignIn : Create the Google Api Client with access to Games")

        // Condition 1. Check the Google Play Services
        if (!Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, false))
            // No client is built here, so the next isInitialized call will try initialize again.
            return false

        try {
            // The same server client id requests both the ID token and the server auth code.
            // onConnected later stores that auth code per account.
            mGoogleSignInOptions =
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestEmail()
                    .requestId()
                    .requestProfile()
                    .requestIdToken(GOOGLE_SERVER_CLIENT_ID)
                    .requestServerAuthCode(GOOGLE_SERVER_CLIENT_ID)
                    .build()

            mGoogleSignInClient = GoogleSignIn.getClient(HiveActivity.recentActivity, mGoogleSignInOptions)
            return true
        } catch (e: Exception) {
            LoggerImpl.e("GoogleSignIn : Create the Google Api Client failed. - $e")
        }
        return false
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d(TAG, "GoogleSignIn: Login()")
        // The checks run in order: Play Services at the configured minimum version, then both
        // meta-data keys, then client creation. Each failure reports through the listener at once.
        if (!Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, true, Configuration.minGooglePlayServices)) {
            listener.onProviderLoginListener(
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleNotSupported)
            )
        } else if (!isProvisionalKey()) {
            listener.onProviderLoginListener(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                )
            )
        } else if (isInitialized()) {
            mLoginListener = listener
            signInSilently(object : InternalConnectedListener {
                override fun onSuccess(googleSignInAccount: GoogleSignInAccount) {
                    // A null account id is stored as an empty string, which onStart treats as
                    // having no provider user id.
                    getMyProviderInfo().setProviderUserId(googleSignInAccount.id ?: "")
                    mLoginListener?.onProviderLoginListener(ResultAPI())
                    mLoginListener = null
                }

                override fun onFailure() {
                    mLoginListener?.onProviderLoginListener(
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailLogin)
                    )
                    mLoginListener = null
                }
            })
        } else {
            listener.onProviderLoginListener(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4GoogleNotSupported,
                    "Create the Google Api Client failed."
                )
            )
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(TAG, "GoogleSignIn: Logout()")
        mLogoutListener = listener
        signOut()
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(listener)
    }

    override fun executeRecaptcha(listener: (Int, String?) -> Unit) {
        runCatching {
            // Checks at runtime that the reCAPTCHA classes are on the classpath. If they are
            // missing, or execute throws, onFailure calls the listener with -4 and no token.
            Class.forName("com.google.android.gms.recaptcha.RecaptchaHandle")
            Recaptcha.execute { resultCode: Int, token: String? -> listener(resultCode, token) }
        }.onFailure { e ->
            LoggerImpl.w("Execute Recaptcha failed: $e")
            listener(-4, null)
        }
    }

    override fun onStart() {
        LoggerImpl.d(TAG, "GoogleSignIn: onStart()")
        super.onStart()

        val playerInfo = AuthV4Impl.getPlayerInfo()
        val providerInfoData = playerInfo?.getProviderInfoData()
        val myProviderInfo = providerInfoData?.get(AuthV4.ProviderType.GOOGLE)
        // All three lookups must succeed and the stored Google user id must be non-blank before
        // the silent re-check in onStart runs.
        val hasProviderUserId = playerInfo != null
            && providerInfoData != null
            && myProviderInfo != null
            && myProviderInfo.getProviderUserId().isNotBlank()

        if (isSetCheckProviderListener() && isLogIn() && hasProviderUserId && isInitialized()) {
            // This goes through the full signInSilently path, so a failed silent attempt here
            // still launches the interactive sign-in activity. A failed player-id lookup still
            // calls onDisconnected.
            signInSilently(object : InternalConnectedListener {
                override fun onSuccess(googleSignInAccount: GoogleSignInAccount) {
                    // Notify when the signed in account differs from the stored provider user
                    val providerInfo = getMyProviderInfo()
                    // Fires only when the connected account differs from the stored one, for
                    // example after the user switched accounts on the device. The new id is saved
                    // before the change is notified.
                    if (providerInfo.getProviderUserId() != googleSignInAccount.id) {
                        providerInfo.setProviderUserId(googleSignInAccount.id ?: "")
                        notifyChangedProviderInfo(providerInfo)
                    }
                }

                override fun onFailure() {
                }
            })
        }
    }

    override fun onStop() {
        LoggerImpl.d(TAG, "GoogleSignIn: onStop()")
        // Dropping the cached account makes the next signInSilently take the silentSignIn branch
        // instead of the already-signed-in branch.
        mGoogleSignInAccount = null
        super.onStop()
    }

    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        super.onResult(requestCode, responseCode, intent)

        LoggerImpl.d(TAG, "GoogleSignIn : onResult responseCode= $responseCode, intent=$intent")
        // Only the result for the request code of the latest interactive attempt is handled here.
        if (requestCode == mRequestCodeSignIn) {
            GoogleSignIn.getSignedInAccountFromIntent(intent)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // The signed in account is stored in the task's result.
                        val signedInAccount = task.result ?: run {
                            onDisconnected()
                            return@addOnCompleteListener
                        }
                        onConnected(signedInAccount)
                    } else {
                        // On a failed interactive sign-in, state is reset and the pending sign-in
                        // callback gets onFailure.
                        logTaskError(task)

                        onDisconnected()
                        mInternalConnectedListener?.onFailure()
                        mInternalConnectedListener = null
                    }
                }
        }
    }

    override fun getProfile() = getProfile(null)
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider ${getIdpType()}] getProfile.")
        // With no cached account, the image is null and the name is empty, which leads to the
        // failure result below.
        setUserProfileImage(mGoogleSignInAccount?.photoUrl?.toString())
        setUserName(mGoogleSignInAccount?.displayName ?: "")

        // Condition 1. check userProfile image user data
        val result = if (getUserProfileImage().isNullOrBlank()) {
            val msg = "[Provider ${getIdpType()}] - getProfile : userProfileImage is null or blank."
            LoggerImpl.w(msg)
            ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.AuthV4GoogleResponseFailUploadProfile,
                msg
            )
        } else {
            ResultAPI()
        }

        // The listener is posted to the main thread, so it runs there whichever thread called
        // getProfile.
        mainThreadHandler.post { listener?.onProviderGetProfileListener(result) }
    }

    override fun isProvisionalKey(): Boolean =
        GOOGLE_PLAY_APP_ID.isNotBlank() && GOOGLE_SERVER_CLIENT_ID.isNotBlank()

    private fun signInSilently(internalConnectedListener: InternalConnectedListener) {
        LoggerImpl.i(TAG, "GoogleSignIn : call signInSilently()")
        mInternalConnectedListener = internalConnectedListener

        // The already-signed-in path needs both a granted connection and a cached account. It
        // connects with GoogleSignIn's last signed-in account, and if that lookup returns null, no
        // callback fires.
        if (isConnected() && null != mGoogleSignInAccount) {
            // Condition 1. Already signed in
            LoggerImpl.i(TAG, "GoogleSignIn : signInSilently() - Already signed in")
            GoogleSignIn.getLastSignedInAccount(HiveActivity.recentActivity)?.let {
                onConnected(it)
            }
        } else {
            // Condition 2. Silent signIn
            mGoogleSignInClient.silentSignIn()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        LoggerImpl.i(TAG, "GoogleSignIn : success signInSilently()")
                        task.result?.let {
                            onConnected(it)
                        } ?: run {
                            signInInteractively()
                        }
                    } else {
                        LoggerImpl.i(null, "GoogleSignIn : failure signInSilently()")
                        signInInteractively()
                    }
                }
        }
    }

    private fun signInInteractively() {
        LoggerImpl.i(TAG, "GoogleSignIn : call signInInteractively()")

        // Interactively login
        mRequestCodeSignIn = generatorRequestCode()
        val intent = mGoogleSignInClient.signInIntent
        // The outcome returns through onResult, which then calls onConnected or onDisconnected.
        startActivityForResultCatching(HiveActivity.recentActivity, intent, mRequestCodeSignIn)
    }

    private fun onConnected(googleSignInAccount: GoogleSignInAccount) {
        LoggerImpl.i(TAG, "GoogleSignIn : call onConnected()")

        mGoogleSignInAccount = googleSignInAccount

        // The clients are built on the application context. The popup view comes from the content
        // view of the most recent activity.
        achievementsClient = Games.getAchievementsClient(com.galvivo.Configuration.context, googleSignInAccount)
        leaderboardsClient = Games.getLeaderboardsClient(com.galvivo.Configuration.context, googleSignInAccount)

        mGamesClient = Games.getGamesClient(com.galvivo.Configuration.context, googleSignInAccount).apply {
            setViewForPopups(HiveActivity.recentActivity.findViewById(android.R.id.content))
        }

        mPlayersClient = Games.getPlayersClient(com.galvivo.Configuration.context, googleSignInAccount).apply {
            // The sign-in only counts as successful once this asynchronous player-id lookup
            // completes.
            currentPlayerId.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Condition 1. authCode and playerId :: null check
                    val providerUserId = googleSignInAccount.id

                    val playerId = task.result
                    val authCode = googleSignInAccount.serverAuthCode

                    // For example, an account with id and player id present but a null
                    // serverAuthCode gives false here. That path ends in onDisconnected and
                    // onFailure, and the login flag is not set.
                    val canUpdateProperty = providerUserId?.isNotBlank() == true
                        && playerId?.isNotBlank() == true
                        && authCode?.isNotBlank() == true

                    if (canUpdateProperty) {
                        Property.INSTANCE.setValue("$PLAYER_ID_PREFIX_KEY$providerUserId", playerId)
                        Property.INSTANCE.setValue("$AUTH_CODE_PREFIX_KEY$providerUserId", authCode)

                        // Written to storage so getPlayerId can return these values in later
                        // sessions.
                        Property.INSTANCE.writeProperties()

                        // This is the only place the login flag is set to true.
                        setLogIn(true)
                        LoggerImpl.iL(
                            TAG,
                            "GoogleSignIn : call onConnected() - " +
                                "\nGoogleSignInAccountId (Provider UserId) : $providerUserId" +
                                "\nGoogleGamesPlayerId : $playerId" +
                                "\nauthCode : (hidden)"
                        )

                        mInternalConnectedListener?.onSuccess(googleSignInAccount)
                        mInternalConnectedListener = null
                    } else {
                        logTaskError(task)

                        onDisconnected()
                        mInternalConnectedListener?.onFailure()
                        mInternalConnectedListener = null
                    }
                } else {
                    onDisconnected()
                    mInternalConnectedListener?.onFailure()
                    mInternalConnectedListener = null
                }
            }
        }
    }

    private fun signOut() {
        LoggerImpl.i(TAG, "GoogleSignIn : Call signOut()")

        // If there is nothing connected, the logout still reports success straight away.
        if (isConnected() && isInitialized()) {
            mGoogleSignInClient.signOut()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // onDisconnected delivers the success result to mLogoutListener and clears
                        // it.
                        onDisconnected()
                    } else {
                        logTaskError(task)
                        mLogoutListener?.onProviderLogoutListener(
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthV4GoogleResponseFailLogout
                            )
                        )
                        mLogoutListener = null
                    }
                }
        } else {
            LoggerImpl.i(TAG, "GoogleSignIn : Nothing to signOut()")
            mLogoutListener?.onProviderLogoutListener(ResultAPI())
            mLogoutListener = null
        }
    }

    private fun onDisconnected() {
        LoggerImpl.i(TAG, "GoogleSignIn : Call onDisconnected()")

        achievementsClient = null
        leaderboardsClient = null
        getMyProviderInfo().setProviderUserId("")
        setLogIn(false)
        // onDisconnected also runs on sign-in failures. It only reports here if a logout is
        // pending.
        mLogoutListener?.onProviderLogoutListener(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
        mLogoutListener = null
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Google is not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4ProviderNotSupportGetFriends,
                    "[getFriends] Google is not supported provider."
                ), null
            )
        }
    }

    override fun getPlayerId(listener: ProviderPlayerIdListener) {
        var result = ResultAPI()

        // The player id and auth code come from Property, not from a live connection, so this
        // works without a connected account.
        val playerInfo = AuthV4.getPlayerInfo()
        val providerInfoData = playerInfo?.getProviderInfoData()
        val myProviderInfo = providerInfoData?.get(AuthV4.ProviderType.GOOGLE)

        val providerUserId = myProviderInfo?.getProviderUserId()
        val playerId =
            playerInfo?.let { providerInfoData?.let { Property.INSTANCE.getValue("$PLAYER_ID_PREFIX_KEY$providerUserId", "") } } ?: ""
        val authCode =
            playerInfo?.let { providerInfoData?.let { Property.INSTANCE.getValue("$AUTH_CODE_PREFIX_KEY$providerUserId", "") } } ?: ""

        // NOT_SUPPORTED is returned only when there is no stored player id and no Google provider.
        // Otherwise the result is success, even if the strings are empty.
        if (playerId.isBlank() && !AuthV4Impl.hasGoogleProvider) {
            result = ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.AuthV4GoogleNotSupported
            )
        }

        // The auth code is never written to the log, only whether it is empty.
        val loggedAuthCode = if (authCode.isEmpty()) "" else "(hidden)"
        LoggerImpl.iL(TAG, "GoogleSignIn : getGooglePlayerId - \nGoogleGamesPlayerId : $playerId\nauthCode : $loggedAuthCode")
        listener.onResult(result, playerId, authCode)
    }

    private fun getTaskErrorCode(task: Task<out Any>): Int {
        // -99 stands in for a task that carries no API exception.
        return (task.exception as? ApiException)?.statusCode ?: -99
    }

    private fun logTaskError(task: Task<out Any>) {
        val statusCode = getTaskErrorCode(task)
        // CommonStatusCodes turns the numeric status into its constant name for the debug log.
        LoggerImpl.d(TAG, "TaskError: ${CommonStatusCodes.getStatusCodeString(statusCode)}")
    }

    private fun generatorRequestCode(): Int {
        // SecureRandom.nextInt with a bound returns a value from 0 to 64499 inclusive of 0 and
        // exclusive of 65500, so the code fits the range that startActivityForResult accepts.
        var number = SecureRandom().nextInt(65500)
        if (number < 0) number = -number
        return number
    }

    /**
     * The callback pair for one signInSilently attempt. Whichever method fires, the pending
     * reference is cleared right after.
     */
    interface InternalConnectedListener {
        fun onSuccess(googleSignInAccount: GoogleSignInAccount)
        fun onFailure()
    }
}
