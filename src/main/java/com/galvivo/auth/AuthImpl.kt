package com.galvivo.auth

import com.galvivo.standalone.HiveLifecycle

/**
 * The v1 sign-in. AuthV4 setup asks it whether the v1 initialize has run.
 */
object AuthImpl {
    fun isInitialize(): Boolean = HiveLifecycle.isInitializeSdkV1
}
