/*
 * Reads the sender name and message color on the current coroutine context, then switches to the
 * Main dispatcher to set the color and afterwards the name.
 */
package app.conversation.viewholder

import app.audio2.MessageStyle.MessageStyleHelper
import app.util.CoroutineUtils
import kotlinx.coroutines.Dispatchers

internal suspend fun MessageViewHolder.bindGroupSenderName() {
    val name: String = getSenderName(message)
    val color = MessageStyleHelper.getMessageColor(message)

    CoroutineUtils.withContextResult(Dispatchers.Main) {
        setSenderColor(color)
    }

    CoroutineUtils.withContextResult(Dispatchers.Main) {
        setGroupSenderName(name)
    }
}
