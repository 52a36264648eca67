package com.lanvavel.moonlight.utils

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Signature {
    /**
     * Lower-case hex of the HMAC-SHA1 of data with key.
     */
    fun HMACSHA1(data: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA1"))
        return mac.doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
