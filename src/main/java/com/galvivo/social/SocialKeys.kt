package com.galvivo.social

import com.galvivo.auth.AuthKeys

/** Property keys of the Hive social service: the session the social web login gave, and the Play Games login's. */
object SocialKeys {
    const val UID = "social.uid"
    const val UID_SESSION_TOKEN = "social.uid_session_token"
    const val PEPPERMINT = "social.peppermint"
    const val PEPPERMINT_GUEST_UID = "social.peppermint_guest_uid"
    const val PEPPERMINT_GUEST = "social.peppermint_guest"
    const val PGS_PLAYERID = "social.pgs_playerid"
    const val PGS_ACCESS_TOKEN = "social.pgs_access_token"

    /** The device id the sign-in reads back (AuthKeys.DID). */
    const val DID = AuthKeys.DID
}
