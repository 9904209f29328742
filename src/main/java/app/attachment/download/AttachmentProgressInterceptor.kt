/*
 * Network interceptor that lets each request proceed, then returns the response rebuilt with its
 * body wrapped in a ProgressResponseBody tagged with the message's correlation_id.
 */
package app.attachment.download

import com.fenvotor.saltim.attachments.ProgressResponseBody

import okhttp3.Interceptor
import okhttp3.Response

class AttachmentProgressInterceptor //attachment download task
    (val task: DownloadAttachmentTask) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val builder = response.newBuilder()
        val correlation_id = task.message!!.correlation_id!!
        builder.body(ProgressResponseBody(correlation_id, response.body!!))
        return builder.build()

    }
}
