package com.fenvotor.saltim.ui.activities

import com.fenvotor.saltim.db.Message2
import kotlinx.coroutines.delay

/*
 * Periodically reports the audio playback position of the message to the conversation adapter.
 */
internal suspend fun playFindMessageAudioProgress(
    updateMs: Long,
    activity: FindMessageByIDActivity,
    message: Message2,
) {
    // Never ends on its own; the caller must cancel the coroutine, which delay honours. The first
    // report comes after one interval.
    while (true) {
        delay(updateMs)
        // Reports 0 while there is no media player.
        activity.conversationAdapter.notifyAudioProgressChanged(
            activity.conversationAudioProgressListener.player?.currentPosition ?: 0,
            message.id.toLong(),
        )
    }
}
