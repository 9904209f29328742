/*
 * Reads the 16-byte IV from the start of the input, then reads everything after it through a
 * stream that decrypts with the attachment key.
 */
package ph

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream

/** Reads a file written by EncryptedOutputStream, decrypted with the same attachment key. */
class EncryptedInputStream(input: InputStream, key: CharArray?) : FilterInputStream(null) {

    init {
        val iv = ByteArray(AttachmentCipher.IV_LENGTH)
        var read = 0
        // A single read may return fewer bytes than asked, so this loops until all 16 are read; a
        // stream that ends sooner throws.
        while (read < iv.size) {
            val n = input.read(iv, read, iv.size - read)
            if (n < 0) throw IOException("Encrypted file too short")
            read += n
        }
        // The IV has already been read, so decryption starts at the first ciphertext byte.
        this.`in` = CipherInputStream(input, AttachmentCipher.cipher(Cipher.DECRYPT_MODE, key, iv))
    }
}
