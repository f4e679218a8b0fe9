package com.galvivo

/**
 * Types of the v1 sign-in shared with AuthV4: what a maintenance popup shows and how it ends.
 */
object Auth {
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
