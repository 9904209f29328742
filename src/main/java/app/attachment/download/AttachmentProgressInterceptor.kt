package app.attachment.download

import ah.g_2

import com.fenvotor.saltim.attachments.ProgressResponseBody

import vg.d0_2
import vg.u_2

/**
 * Throws if the task's message or its correlation id is null, so the body is only wrapped when
 * both exist.
 */
class AttachmentProgressInterceptor //attachment download task
    (val task: DownloadAttachmentTask) : u_2 {

    override fun intercept(chain: u_2.a_2): d0_2 {
        val realChain = chain as g_2
        val response = realChain.b(realChain.e)
        val builder = d0_2.a_2(response)
        val correlation_id = task.message!!.correlation_id!!
        builder.g = ProgressResponseBody(correlation_id, response.t!!)
        return builder.a()

    }
}
