package ph

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.random.Random

/** Attachment files as stored: written encrypted, read back with the same key, not with another. */
class EncryptedStreamsTest {

    private val content = Random(1).nextBytes(100_000)

    private fun encrypt(key: String): ByteArray {
        val out = ByteArrayOutputStream()
        EncryptedOutputStream(out, key.toCharArray()).use { it.write(content) }
        return out.toByteArray()
    }

    @Test
    fun readsBackWhatWasWritten() {
        val stored = encrypt("key-1")
        assertFalse(stored.copyOfRange(16, 116).contentEquals(content.copyOfRange(0, 100)))
        assertArrayEquals(content, EncryptedInputStream(ByteArrayInputStream(stored), "key-1".toCharArray()).readBytes())
    }

    @Test
    fun anotherKeyDoesNotOpenIt() {
        // Mostly the padding check refuses it; CBC has no tag, so about one key in 256 reads through as other bytes.
        val read = try {
            EncryptedInputStream(ByteArrayInputStream(encrypt("key-1")), "key-2".toCharArray()).readBytes()
        } catch (e: IOException) {
            null
        }
        assertFalse(read != null && read.contentEquals(content))
    }
}
