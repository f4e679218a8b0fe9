package com.galvivo

/**
 * The v1 sign-in's types: its login types, accounts and listeners, and what a maintenance popup
 * (shared with AuthV4) shows and how it ends.
 */
object Auth {
    const val TAG = "Auth"

    /** AUTO signs the current account in again; ACCOUNT a Hive account; GUEST this device's guest. */
    enum class LoginType { AUTO, ACCOUNT, GUEST }

    /** A signed-in player: vid, the Hive account's uid (null for a guest), the device id and the session key. */
    class Account(val vid: String?, val uid: String?, val did: String, val sessionKey: String?)

    /** Hears how a login ended: the account signed in, and the guest account an account login replaced. */
    fun interface AuthLoginListener {
        fun onAuthLogin(result: ResultAPI, loginType: LoginType, currentAccount: Account?, usedAccount: Account?)
    }

    /** Hears how a logout ended. */
    fun interface AuthLogoutListener {
        fun onAuthLogout(result: ResultAPI)
    }

    /** Hears how the maintenance check ended, with the notice shown (null: none). */
    fun interface AuthMaintenanceListener {
        fun onAuthMaintenance(result: ResultAPI, maintenanceInfo: AuthMaintenanceInfo?)
    }

    /** The popup's button; TIMEOVER is its countdown running out. */
    enum class AuthMaintenanceActionType { OPEN_URL, EXIT, DONE, TIMEOVER }

    /** A maintenance popup: its text, its button and the page that button opens, and its countdown in seconds (0: none). */
    open class AuthMaintenanceInfo(
        val title: String,
        val message: String,
        val button: AuthMaintenanceActionType,
        val url: String?,
        val remainingTime: Int
    )
}
