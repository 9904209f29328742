/*
 * Opens the holder's image in the viewer when it has a local path, and refuses with a toast and a
 * log entry while audio is being recorded.
 */
package app.conversation.viewholder

import android.view.View
import android.widget.Toast
import com.cascade.secure.R
import com.fenvotor.saltim.ui.activities.ViewImageActivity
import app.audio2.AudioHelper
import timber.log.Timber

internal class OpenImageClickListener(
    private val holder: ImageMessageViewHolder,
    private val view: View
) : View.OnClickListener {
    override fun onClick(v: View?) {

        holder.apply {
            if (AudioHelper.recording) {
                Toast.makeText(v!!.context, R.string.cannot_open, Toast.LENGTH_SHORT).show()
                Timber.i("Cannot open image right now as audio is being recorded")
            } else {

                val path = message.attachment.local_path
                // Unlike ImageClickListener, nothing is downloaded here: with no local path the
                // tap does nothing.
                if (path != null) ViewImageActivity.ViewImageLauncher.start(
                    view.context,
                    message.body,
                    message.attachment.id,
                    message.group_jid ?: message.related_jid
                )
            }
        }
    }
}
