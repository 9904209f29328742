package ae

import android.content.Context
import app.attachments.FileService
import com.cascade.secure.R
import com.fenvotor.saltim.db.Message2

/**
 * The text that stands for a message in a reply preview: its body, or for an attachment without
 * text what kind of attachment it is (the file name for other files).
 */
fun getMessageFromAttachment(context: Context, message: Message2): String {
    val attachment = message.attachment
    if (attachment == null || !message.body.isNullOrEmpty()) return message.body.orEmpty()
    val mime = attachment.mime
    return when {
        FileService.isImageMime(mime) || FileService.isGifMime(mime) -> context.getString(R.string.photo)
        FileService.isVideoMime(mime) -> context.getString(R.string.video)
        FileService.isAudioMime(mime) -> context.getString(R.string.voice_message)
        else -> attachment.display_name ?: context.getString(R.string.file)
    }
}
