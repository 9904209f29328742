/*
 * Fills the found-message screen of the activity from one optional message. A null message shows
 * only the not-found text. Otherwise the message goes into the conversation adapter and the ID,
 * correlation ID and burn delay rows are filled, plus the image EXIF rows when allowed. The EXIF
 * part reads one exif object, shows or hides the date, location and device rows and two dividers
 * according to which tags it has, then hides the whole metadata block if no row stayed visible.
 * All state lives in the activity's views.
 */
package app.ui.callbacks

import android.view.View
import androidx.exifinterface.media.ExifInterface
import com.cascade.secure.R
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.activities.FindMessageByIDActivity
import dates.formatDateTime
import utils.MessageLayoutUtils
import extensions.hide
import extensions.show

/**
 * [FindMessageDetailsUpdater] is used in [FindMessageByIDActivity] for showing the details of the found message,
 * or the "unable to find" text when no message was found.
 */
class FindMessageDetailsUpdater(
    val activity: FindMessageByIDActivity
) : Function1<Message2?, Unit> {
    override fun invoke(message: Message2?) {
        // With no message, the adapter gets an empty list so that an earlier result is not left on
        // screen.
        if (message == null) {
            activity.messageDetailsLayout.visibility = View.GONE
            activity.conversationAdapter.setMessages(emptyList())
            activity.unableToFindMessageIdText.visibility = View.VISIBLE
        } else {
            activity.unableToFindMessageIdText.visibility = View.GONE
            activity.conversationAdapter.setMessages(listOf(message))
            val messageIdText = "${activity.resourceService.getString(R.string.message_id)}: ${message.packet_id}"

            activity.messageIdText.text = messageIdText

            // Metadata is considered only for image messages that have an image attachment and
            // only when the allow_metadata preference is true. It defaults to false, so an unset
            // preference hides the block.
            if (MessageLayoutUtils.isImageMessage(message) && !message.attachment.hasNoImage() && activity.preferences!!.getBoolean("allow_metadata", false)) {
                activity.imageMetadataLayout.show()
                // A local path that is null, empty or the literal string "null" skips EXIF reading
                // and hides the block.
                if (!message.attachment.local_path.isNullOrEmpty() && "null" != message.attachment.local_path) {
                    val exif =
                        activity.messageInfoViewModel.readExif(localPath = message.attachment.local_path)

                    if (!exif.hasAttribute(ExifInterface.TAG_DATETIME)) {
                        activity.mediaCapturedLayout.hide()
                    } else {
                        activity.mediaCapturedLayout.show()
                        if (exif.hasAttribute(ExifInterface.TAG_OFFSET_TIME)) {
                            // An offset shorter than four characters, such as "+1", is replaced
                            // with "+00:00" before dateTime is read, while one such as "+02:00" is
                            // kept; the change stays on this exif object, which is never saved
                            // here.
                            val valueLength = exif.getAttribute(ExifInterface.TAG_OFFSET_TIME)!!.length
                            if (valueLength < 4) {
                                exif.setAttribute(ExifInterface.TAG_OFFSET_TIME, "+00:00")
                            }
                        }
                        val mediaCapturedDate = exif.dateTime
                        activity.mediaCapturedData.text = mediaCapturedDate?.formatDateTime()
                    }

                    // Dividers follow how many of date, location and make-plus-model are present:
                    // all three show both dividers, exactly two show only the first, and one or
                    // none hide both.
                    if (exif.hasAttribute(ExifInterface.TAG_DATETIME) &&
                        exif.latLong != null &&
                        exif.hasAttribute(ExifInterface.TAG_MAKE) &&
                        exif.hasAttribute(ExifInterface.TAG_MODEL)
                    ) {
                        activity.metadataFirstDivider.show()
                        activity.metadataSecondDivider.show()
                    } else if ((exif.hasAttribute(ExifInterface.TAG_DATETIME) && exif.latLong != null) ||
                        (exif.hasAttribute(ExifInterface.TAG_DATETIME) &&
                                exif.hasAttribute(ExifInterface.TAG_MAKE) &&
                                exif.hasAttribute(ExifInterface.TAG_MODEL)) ||
                        (exif.latLong != null &&
                                exif.hasAttribute(ExifInterface.TAG_MAKE) &&
                                exif.hasAttribute(ExifInterface.TAG_MODEL))
                    ) {
                        activity.metadataFirstDivider.show()
                        activity.metadataSecondDivider.hide()
                    } else {
                        activity.metadataFirstDivider.hide()
                        activity.metadataSecondDivider.hide()
                    }

                    if (exif.latLong == null) {
                        activity.locationLayout.hide()
                    } else {
                        activity.locationLayout.show()

                        // latLong holds latitude then longitude, shown as for example "52.1, 4.3".
                        val latLong = exif.latLong?.let { "${it[0]}, ${it[1]}" }
                        activity.locationData.text = latLong
                    }
                    if (exif.hasAttribute(ExifInterface.TAG_MAKE) && exif.hasAttribute(ExifInterface.TAG_MODEL)) {
                        activity.sourceDeviceLayout.show()
                        // Both make and model are required, so a model alone hides the row.
                        activity.sourceDeviceData.text = "${exif.getAttribute(ExifInterface.TAG_MAKE)} ${exif.getAttribute(ExifInterface.TAG_MODEL)}"
                    } else {
                        activity.sourceDeviceLayout.hide()
                    }
                    // This reads the visibility left by the branches above, so it must stay after
                    // them; with no visible row, the empty metadata block is hidden.
                    if (activity.locationLayout.visibility != View.VISIBLE &&
                        activity.mediaCapturedLayout.visibility != View.VISIBLE &&
                        activity.sourceDeviceLayout.visibility != View.VISIBLE) {
                        activity.imageMetadataLayout.hide()
                    }
                } else {
                    activity.imageMetadataLayout.hide()
                }
            } else {
                activity.imageMetadataLayout.hide()
            }

            // P2P messages get no correlation ID row.
            if (message.isP2PMessage()) {
                activity.correlationIdText.hide()
            } else {
                val correlationIdText = "${activity.resourceService.getString(R.string.correlation_id)}: ${message.correlation_id}"
                activity.correlationIdText.show()
                activity.correlationIdText.text = correlationIdText
            }

            activity.messageBurnDelayText.text =
                MessageLayoutUtils.formatBurnDelay(activity.applicationContext, message)

            // The details layout is made visible only after every row is filled.
            activity.messageDetailsLayout.visibility = View.VISIBLE
        }
    }
}
