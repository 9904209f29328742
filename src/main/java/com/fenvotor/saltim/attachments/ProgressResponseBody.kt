package com.fenvotor.saltim.attachments

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import org.greenrobot.eventbus.EventBus
import calls.events.actions.MessageCorrelation

class ProgressResponseBody(
    var corrMsgID: String,
    var responseBody: ResponseBody
) :
    ResponseBody() {
    private var bufferedSource: BufferedSource? = null
    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            // Built once and reused, so repeated source() calls share one buffer and one running
            // byte total.
            bufferedSource = source(responseBody.source()).buffer()
        }
        return bufferedSource as BufferedSource
    }

    // Wraps the source so every read posts the download progress in percent
    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {
            var totalBytesRead = 0L
            override fun read(
                sink: Buffer,
                byteCount: Long
            ): Long {
                val bytesRead = super.read(sink, byteCount)
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                // Percent of the declared length read so far, e.g. 512 of 2048 bytes gives 25.
                val contentLength = responseBody.contentLength()
                if (contentLength > 0) {
                    val percent = totalBytesRead*100/contentLength
                    // Posted on every read when a length is declared, including the final one
                    // that returns -1, so the last percent is sent again.
                    EventBus.getDefault().post(MessageCorrelation(corrMsgID, percent))
                }
                return bytesRead
            }
        }
    }
}
