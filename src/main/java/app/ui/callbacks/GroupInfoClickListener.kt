package app.ui.callbacks

import android.view.View
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

/**
 * [GroupInfoClickListener] is used to provide an [View.OnClickListener] for [GroupInfoActivity]
 * and for the attachment view holder of [NewBroadcastPostActivity].
 * It routes the call according to the action.
 */
class GroupInfoClickListener(
    val activity: Any?,
    val action: Int
) : View.OnClickListener {
    /**
     * Action 0 requires a GroupInfoActivity, and any other action requires an
     * AttachmentViewHolder. A mismatched type throws ClassCastException.
     */
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                (activity as GroupInfoActivity).let {
                    // The callback is set before show so the mute dialog reports back to this
                    // activity.
                    it.connectionManager.also { muteDialog ->
                        muteDialog.callback = it
                        muteDialog.show()
                    }
                }
            }
            else -> {
                (activity as NewBroadcastPostActivity.AttachmentViewHolder).let {
                    it.adapterPosition
                    it.clickListener.onItemClick()
                }
            }
        }
    }
}
