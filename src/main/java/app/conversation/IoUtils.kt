/*
 * Stream helpers: copyStream pumps bytes in buffer-sized chunks until read returns -1, and
 * readAllBytes drains a stream into a byte array through it. checkParallelism rejects levels below
 * 1.
 */
package app.conversation

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Checks whether [this] is positive.
 */
internal inline val Int.isPositive
    get() = this >= 1

/**
 * Utility functions for IO handling.
 */
internal object IoUtils {

    @JvmStatic
    fun checkParallelism(
            parallelism: Int
    ) {
        // Throws IllegalArgumentException for 0 or negative values; 1 passes, because isPositive
        // tests >= 1.
        require(parallelism.isPositive) {
            "Expected positive parallelism level, but got $parallelism"
        }
    }

    /**
     * Copies [input] into [output] until the end of [input] is reached.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyStream(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var read = input.read(buffer)
        // A read of 0 bytes keeps the loop going; only -1 ends it. Neither stream is closed here.
        while (read >= 0) {
            output.write(buffer, 0, read)
            read = input.read(buffer)
        }
    }

    @JvmStatic
    fun readAllBytes(stream: InputStream): ByteArray {
        lateinit var outputBytes: ByteArray

        val estimated = stream.available()
        // available() is only an estimate used to size the first buffer; e.g. 3 available still
        // gives 8192, and the output grows as needed.
        val capacity = maxOf(DEFAULT_BUFFER_SIZE, estimated)
        val outputStream = ByteArrayOutputStream(capacity)
        copyStream(stream, outputStream)
        outputBytes = outputStream.toByteArray()
        return outputBytes
    }

}
