package com.galvivo.authv4

/** Property keys of the v4 sign-in. */
object AuthV4Keys {
    const val DID = "authv4.did"
}
