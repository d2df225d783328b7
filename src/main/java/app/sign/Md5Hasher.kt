/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex.
 */
package app.sign

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * @desc md5加密类
 */
object Md5Hasher {

    /**
     * 对字符串md5加密
     */
    fun md5Hex(msg: String): String {
        var hex = ""
        try {
            val algorithm = MessageDigest.getInstance("MD5")
            algorithm.reset()
            val bytes = msg.toByteArray()
            algorithm.update(bytes)
            val messageDigest = algorithm.digest()
            for (byte in messageDigest) {
                // %02x pads each byte to two digits and formats negative bytes as unsigned, for
                // example -1 becomes ff, giving 32 characters. If MD5 is unavailable, the result
                // is empty.
                hex += String.format("%02x", byte)
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return hex
    }
}
