package app.conversation.viewholder

import android.view.View
import android.widget.Toast
import app.audio2.AudioHelper
import com.cascade.secure.R

/** A tap on a video that is on the device opens it, unless a voice message is being recorded. */
internal class OpenFileClickListener(
    private val view: View,
    private val holder: VideoMessageViewHolder
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (AudioHelper.recording) {
            Toast.makeText(view.context, R.string.cannot_open, Toast.LENGTH_SHORT).show()
        } else {
            holder.openVideo()
        }
    }
}
