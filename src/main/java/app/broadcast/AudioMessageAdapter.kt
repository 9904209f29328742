/*
 * Turns audio player max and progress callbacks into partial-update payloads for a message list.
 * Each callback unwraps the reported value, looks a message up through messageRepository, and only
 * when one is found posts a list payload to adapter position 0, tagged with a MessageType so the
 * binder can tell the two updates apart.
 */
package app.broadcast

import android.app.Activity
import app.audio.MessageAudioPlayer
import chat.helpers.MessageAdapterCallbacks
import chat.helpers.MessageAdapterService
import conversation.BaseMessageAdapter
import conversation.MessageType
import permissions.PermissionService

class AudioMessageAdapter constructor(activityContext: Activity, audioProgressListener: MessageAudioPlayer, permissionService: PermissionService, messageAdapterService: MessageAdapterService, callbacks: MessageAdapterCallbacks?) : BaseMessageAdapter(activityContext, audioProgressListener, permissionService, messageAdapterService, callbacks) {
    /**
     * Returns false for every echo id.
     */
    override fun canPlayAudio(echoId: Int): Boolean {
        return false
    }

    /**
     * The reported max, truncated to Int, goes in as the first argument, and the echo id, widened
     * to Long, goes in as the repository lookup id. A null max throws.
     */
    override fun onAudioMax(echoId: Int, max: Long?) {
        notifyAudioMaxChanged(max!!.toInt(), echoId.toLong())
    }

    override fun onAudioProgress(echoId: Int, duration: Long?) {
        notifyAudioProgressChanged(duration!!.toInt(), echoId.toLong())
    }

    fun notifyAudioMaxChanged(echoId: Int, max: Long) {
        val message = messageRepository.findById(max)
        if (message != null) {
            // The payload is [0, echoId, correlation_id, AUDIO_MAX], with index 0 fixed at 0.
            val data = mutableListOf<Any>().apply {
                add(0, 0)
                add(1, echoId)
                add(2, message.correlation_id)
                add(3, MessageType.AUDIO_MAX)
            }
            // Always targets position 0, so the payload reaches onBindViewHolder for the first row
            // only.
            notifyItemChanged(0, data)
        }
    }

    fun notifyAudioProgressChanged(echoId: Int, id: Long) {
        val message = messageRepository.findById(id)
        if (message != null) {
            // The payload is five elements, [1, echoId, id, false, AUDIO_PROGRESS], whereas the
            // max payload is four.
            val data = mutableListOf<Any>().apply {
                add(1)
                add(echoId)
                add(id)
                add(false)
                add(MessageType.AUDIO_PROGRESS)
            }
            notifyItemChanged(0, data)
        }
    }
}
