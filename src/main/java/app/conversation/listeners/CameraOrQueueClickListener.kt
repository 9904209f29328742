/*
 * Handles two clicks by action code. Code 0 on a conversation screen reacts to the camera button,
 * and any other code forwards a tap on a message row to the holder's conversation listener.
 */
package app.conversation.listeners

import android.view.View
import app.conversation.viewholder.MessageViewHolder
import util.ListUtils
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import ui.dialogs.PermissionDialog

class CameraOrQueueClickListener(val host: Any, val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                val activity = host as AbstractConversationActivity
                // Ignored while messages are being multi-selected. Without camera permission, a
                // dialog is shown whose follow-up is CameraPermissionAction. With permission, the
                // data store is paused, if there is one, before the audio recording is marked
                // stopped.
                if (!activity.isSelectionMode) {
                    val isGranted = activity.viewModel.cameraState.isGranted
                    if (!isGranted) {
                        PermissionDialog.show(activity,
                            ListUtils.asArrayList("CAMERA"),
                            CameraPermissionAction(activity)
                        )
                    } else {
                        activity.dataStore?.setPaused(true)
                        activity.onAudioRecordStopped()
                    }
                }
            }
            else -> {
                val holder = host as MessageViewHolder
                holder.conversationListener.onMessageClicked(holder.message)
            }
        }
    }
}
