package com.galvivo.authv4.recaptcha

/**
 * reCAPTCHA checks, run only when the reCAPTCHA library is in the app. This build carries no
 * reCAPTCHA client, so the check answers -4 (unavailable) with no token, as when the library is absent.
 */
object Recaptcha {
    fun execute(listener: (Int, String?) -> Unit) = listener(-4, null)
}
