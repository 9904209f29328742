package com.fenvotor.saltim.attachments

/**
 * Attachment transfer events. Subscribers tell them apart by type.
 */
object AttachmentEvents {

    /** Posted when downloaded attachment data was received. Carries no data. */
    class AttachmentDataReceived

    /** Posted when uploading the attachment with [attachmentId] failed. */
    class AttachmentUploadFail(
        val attachmentId: Long
    )

    /** Posted when an attachment upload has started. Carries no data. */
    class AttachmentUploading

    /** Posted when an attachment download failed. Carries no data. */
    class AttachmentDownloadFail

    /** Asks every video row to restore its preview. Carries no data. */
    class MediaCleanup

    /** Posted before the video of the attachment with [attachmentId] is opened. */
    class MediaChanged(
        val attachmentId: Long
    )
}
