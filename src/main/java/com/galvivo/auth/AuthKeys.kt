package com.galvivo.auth

/** Property keys of the v1 sign-in. */
object AuthKeys {
    const val DID = "auth.did"
}
