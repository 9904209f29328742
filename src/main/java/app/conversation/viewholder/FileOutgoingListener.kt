package app.conversation.viewholder

import android.view.View
import app.attachments2.MessageRepository
import preferences.PreferenceService
import timber.log.Timber

/**
 * A tap on a file we sent: opens our copy; a file without one (sent from another of our
 * devices) is opened once it is downloaded like a received one.
 */
class FileOutgoingListener(
    private val holder: FileMessageViewHolder,
    private val view: View,
    private val preferenceService: PreferenceService,
    private val messageRepository: MessageRepository
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (holder.message.attachment?.local_path != null) {
            holder.openAttachment()
        } else {
            Timber.i("No local copy of the sent file; downloading it")
            FileOpenListener(holder, view, preferenceService, messageRepository).onClick(v)
        }
    }
}
