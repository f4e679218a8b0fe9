/*
 * Gives each hash type its standard digest algorithm name.
 */
package com.prilerex.hivecore

object Crypto {
    enum class HashType(val algorithm: String) { MD5("MD5"), SHA1("SHA-1") }
}
