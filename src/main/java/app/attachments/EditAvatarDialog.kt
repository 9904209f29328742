package app.attachments

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File

/**
 * The body of an attachment upload: streams [file] and tells [listener] how many bytes went out so
 * far, after each chunk.
 */
class EditAvatarDialog(
    private val file: File,
    private val mime: String,
    private val listener: ProgressListener,
) : RequestBody() {

    fun interface ProgressListener {
        fun onProgress(transferred: Long)
    }

    override fun contentType() = mime.toMediaTypeOrNull()

    override fun contentLength() = file.length()

    override fun writeTo(sink: BufferedSink) {
        val buffer = ByteArray(8192)
        var transferred = 0L
        file.inputStream().use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                sink.write(buffer, 0, read)
                transferred += read
                listener.onProgress(transferred)
            }
        }
    }
}
