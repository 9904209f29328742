package ph

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The encryption of stored and uploaded attachment files: AES-256-CBC (PKCS#5 padding) under the SHA-256 of
 * the attachment key's characters (UTF-8); the file is a random 16-byte IV followed by the ciphertext.
 */
internal object AttachmentCipher {
    const val IV_LENGTH = 16

    fun cipher(mode: Int, key: CharArray?, iv: ByteArray): Cipher {
        requireNotNull(key) { "No attachment key" }
        val secret = MessageDigest.getInstance("SHA-256").digest(String(key).toByteArray(Charsets.UTF_8))
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(secret, "AES"), IvParameterSpec(iv))
        }
    }
}
