package app.ui.callbacks

import android.view.View
import app.broadcast.BroadcastMessageAdapter
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import com.fenvotor.saltim.ui.activities.ViewVideoActivity

/**
 * [ActionClickListener] is used to provide an [View.OnClickListener] for [NewBroadcastPostActivity]
 * and for the video view holder of [BroadcastMessageAdapter].
 * It routes the call according to the action.
 */
class ActionClickListener(
    val activity: Any?,
    val action: Int
) : View.OnClickListener {
    /**
     * Action 0 requires a NewBroadcastPostActivity, and any other action requires an
     * ImageVideoViewHolder. A mismatched type throws ClassCastException.
     */
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                (activity as NewBroadcastPostActivity).capturePhoto()
            }
            else -> {
                (activity as BroadcastMessageAdapter.ImageVideoViewHolder).let {
                    // The video viewer opens for the holder's attachment, using the item view's
                    // context.
                    ViewVideoActivity.start(
                        it.itemView.context,
                        it.attachment.id
                    )
                }
            }
        }

    }
}
