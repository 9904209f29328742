package ph

import java.io.FilterOutputStream
import java.io.OutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream

/** Writes what it is given encrypted with the attachment key (see AttachmentCipher); close() finishes the file. */
class EncryptedOutputStream(out: OutputStream, key: CharArray?) : FilterOutputStream(null) {

    init {
        val iv = ByteArray(AttachmentCipher.IV_LENGTH).also { SecureRandom().nextBytes(it) }
        out.write(iv)
        this.out = CipherOutputStream(out, AttachmentCipher.cipher(Cipher.ENCRYPT_MODE, key, iv))
    }

    override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
}
