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

    /** Told whether the XMPP server granted an upload slot (XEP-0363): where to put the file and where it is then got. */
    interface SlotGrantedListener {
        fun slotGranted(putUrl: String, getUrl: String)
        fun slotDenied(reason: String)
    }

    /** Asks for an upload slot for a file of [numBytes] bytes named [filename]; the answer goes to [slotGrantedListener]. */
    class RequestUploadSlot(
        val filename: String,
        val numBytes: Long,
        val slotGrantedListener: SlotGrantedListener
    )

    /** Posted when the attachment of [messages] (the rows of one message) was uploaded. */
    class AttachmentUploaded(
        val messages: List<com.fenvotor.saltim.db.Message2>
    ) {
        /** The first of the rows; they share the packet id. */
        val message: com.fenvotor.saltim.db.Message2
            get() = messages.first()
    }
}
