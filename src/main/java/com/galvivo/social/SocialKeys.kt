package com.galvivo.social

import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.provider.AuthV4ProviderGoogle

/** Property keys of the Hive social service: the session the social web login gave, and the Play Games login's. */
object SocialKeys {
    const val UID = "social.uid"
    const val UID_SESSION_TOKEN = "social.uid_session_token"
    const val PEPPERMINT = "social.peppermint"
    const val PEPPERMINT_GUEST_UID = "social.peppermint_guest_uid"
    const val PEPPERMINT_GUEST = "social.peppermint_guest"

    /** The Play Games player and its server auth code, under the keys the Google sign-in stores them for its account. */
    val PGS_PLAYERID get() = AuthV4ProviderGoogle.PLAYER_ID_PREFIX_KEY + AuthV4ProviderGoogle.userId
    val PGS_ACCESS_TOKEN get() = AuthV4ProviderGoogle.AUTH_CODE_PREFIX_KEY + AuthV4ProviderGoogle.userId

    /** The device id the sign-in reads back (AuthKeys.DID). */
    const val DID = AuthKeys.DID
}
