/*
 * Holds the process-wide account and SDK state flags, and broadcasts lifecycle events to
 * registered listeners. Each event method first updates the shared account or flags, then calls
 * every listener in registration order. The most recent signed-in account is stored as serialized
 * bytes under one property key. It is written on sign-in and on setup with a cached account, and
 * removed on sign-out. vidType records the path taken: "v0" when standalone, "v4" after setup, and
 * "v1" when initialization follows setup.
 */
package com.galvivo.standalone

import com.prilerex.hivecore.asBytes
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import java.io.Serializable
import java.util.UUID
import org.json.JSONObject

object HiveLifecycle {

    private val hiveLifecycleList: MutableList<HiveLifecycleListener> = ArrayList()
    var isStandAlone = true
    var isInitializeSdkV1 = false
    var isInitializeSdkV4 = false
    var isSetup = false

    /**
     * Counts as set up once any of the three completion paths has run.
     */
    fun isSdkSetup(): Boolean = isInitializeSdkV1 || isInitializeSdkV4 || isSetup

    var hiveConfigProviders: JSONObject? = null
    var account = HiveAccount()
        // Copies the given account, keeping the current vidType when the new one has none
        set(account) {
            // A fresh HiveAccount is built, so the property never holds the caller's instance
            // itself.
            val vidType = field.vidType
            field = HiveAccount().apply {
                vid = account.vid
                uid = account.uid
                // When the incoming did is null, the copy's did stays null; the previous did is
                // not carried over.
                account.did?.let { item: String -> did = item }
                this.vidType = account.vidType ?: vidType
                accessToken = account.accessToken
                uidSession = account.uidSession
            }
        }
    @JvmName("getAccountFn") fun getAccount() = account
    private const val hlcKey_recentHiveAccount = "hlc.recent_hive_account"

    /**
     * A read or deserialization failure, or a stored object of another type, yields null rather
     * than an exception.
     */
    fun getRecentHiveAccount(): HiveAccount? = try {
        Property.INSTANCE.getValue(hlcKey_recentHiveAccount)?.run { Android.deserialize(this) as? HiveAccount }
    } catch (e: Throwable) {
        null
    }

    /**
     * This mutates the initial account directly, so the setter's copy logic is not involved.
     */
    init {
        account.vidType = "v0"
    }

    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        // Nothing prevents duplicates, so a listener added twice receives every event twice.
        hiveLifecycleList.add(listener)
    }

    fun unregisterHiveLifecycleListeners(listener: HiveLifecycleListener) {
        hiveLifecycleList.remove(listener)
    }

    fun onSetupFinished(hiveConfigProviders: JSONObject, cachedAccount: HiveAccount?, did: String?) {
        isStandAlone = false
        isSetup = true
        this.hiveConfigProviders = hiveConfigProviders

        // This overwrites did even when the argument is null.
        HiveLifecycle.account.did = did
        HiveLifecycle.account.vidType = "v4"

        // When cachedAccount is null, any previously stored recent account stays as it was.
        if (cachedAccount != null) {
            Property.INSTANCE.setValue(hlcKey_recentHiveAccount, Android.serialize(cachedAccount))
            Property.INSTANCE.writeProperties()
        }

        for (listener in hiveLifecycleList) {
            listener.onSetupFinished()
        }
    }

    fun onInitializeFinished(hiveConfigProviders: JSONObject?, did: String?, isSdkV1: Boolean = false) {
        if (isSdkV1) {
            isInitializeSdkV1 = true
        } else {
            isInitializeSdkV4 = true
        }
        this.hiveConfigProviders = hiveConfigProviders

        account.did = did
        // For example, after onSetupFinished has cleared isStandAlone, this yields "v1" and
        // replaces the "v4" set there.
        account.vidType = if (isStandAlone) "v0" else "v1"

        for (listener in hiveLifecycleList) {
            listener.onInitializeFinished()
        }
    }

    fun onSignIn(hiveAccount: HiveAccount) {
        HiveLifecycle.account = hiveAccount

        Property.INSTANCE.setValue(hlcKey_recentHiveAccount, Android.serialize(hiveAccount))
        Property.INSTANCE.writeProperties()

        for (listener in hiveLifecycleList) {
            listener.onSignIn(hiveAccount)
        }
    }

    fun onSignOut() {
        // Only identity and session fields are cleared; did and vidType survive, unlike in
        // onReset.
        account.vid = null
        account.uid = null
        account.accessToken = null
        account.uidSession = null

        Property.INSTANCE.removeValue(hlcKey_recentHiveAccount)
        Property.INSTANCE.writeProperties()

        for (listener in hiveLifecycleList) {
            listener.onSignOut()
        }
    }

    fun onProcessUri(uri: String) {
        for (listener in hiveLifecycleList) {
            listener.onProcessUri(uri)
        }
    }

    fun onReset() {
        // Unlike onSignOut, this leaves the stored recent account in place.
        account.reset()

        for (listener in hiveLifecycleList) {
            listener.onReset()
        }
    }

    open class HiveAccount : DataModel(), Serializable {
        open var vid: String? = null
        open var uid: String? = null
        open var did: String? = null
        open var vidType: String? = null
        open var accessToken: String? = null
        open var uidSession: String? = null

        /**
         * vid takes precedence, and uid is used only when vid is null.
         */
        fun getAccountId() = vid ?: uid
        @get:JvmName("accountIdProp") val accountId get() = getAccountId()
        @get:JvmName("accountUuidProp") val accountUuid get() = getAccountUuid()

        fun getAccountUuid(): String? {
            return getAccountId()?.let {
                // The id's bytes are appended to the namespace bytes and hashed into a name-based
                // UUID, so the same id always gives the same UUID.
                UUID.nameUUIDFromBytes(namespace + it.toByteArray(Charsets.UTF_8)).toString()
            }
        }

        internal fun reset() {
            vid = null
            uid = null
            did = null
            vidType = null
            accessToken = null
            uidSession = null
        }

        companion object {
            /**
             * Accounts already stored by onSignIn deserialize only while this value is unchanged.
             */
            private const val serialVersionUID = 35228372852124L

            // Name-based UUID built from the RFC 4122 URL namespace and "HiveSDK"
            private val namespace: ByteArray = UUID.nameUUIDFromBytes(
                UUID.fromString("6ba7b811-9dad-11d1-80b4-00c04fd430c8")
                    .asBytes()
                    .plus("HiveSDK".toByteArray(Charsets.UTF_8))
            ).asBytes()
        }
    }

    /**
     * Every method defaults to a no-op, so a listener overrides only the events it needs.
     */
    interface HiveLifecycleListener {
        fun onSetupFinished() {}
        fun onInitializeFinished() {}
        fun onSignIn(hiveAccount: HiveAccount) {}
        fun onSignOut() {}
        fun onProcessUri(uri: String) {}
        fun onReset() {}
    }
}
