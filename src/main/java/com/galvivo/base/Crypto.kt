package com.galvivo.base

import android.util.Base64
import com.prilerex.hivecore.Crypto.HashType
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Hashes as lowercase hex, and the AES form of the older property files: Base64 text of AES
 * (ECB, PKCS5 padding) under the key hash(password).
 */
object Crypto {
    fun createHash(type: HashType, data: ByteArray): String =
        digest(type, data).joinToString("") { "%02x".format(it) }

    fun decryptAES(type: HashType, password: String, data: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(digest(type, password.toByteArray()), "AES"))
        return String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), Charsets.UTF_8)
    }

    private fun digest(type: HashType, data: ByteArray): ByteArray = MessageDigest.getInstance(type.algorithm).digest(data)
}
