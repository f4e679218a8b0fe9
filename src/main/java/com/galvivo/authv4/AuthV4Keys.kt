package com.galvivo.authv4

/**
 * Property keys of sign-in: the device id setup got from the server, and the Hive membership's
 * login as its web login screen answered it.
 */
object AuthV4Keys {
    const val DID = "authv4.did"
    const val HIVE_UID = "authv4.hive_uid"
    const val HIVE_SESSION = "authv4.hive_session"
    const val HIVE_MEMBER_SESSION = "authv4.hive_member_session"
    const val HIVE_PROFILE_IMG = "authv4.hive_profile_img"
    const val HIVE_PROFILE_NAME = "authv4.hive_profile_name"
}
