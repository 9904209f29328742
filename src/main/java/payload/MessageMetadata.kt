package payload

import media.AttachmentInfo

/**
 * Send-request details of an edit: when it was made (formatted for display). It names no attachment.
 */
class MessageMetadata : AttachmentInfo() {
    var timestamp: String? = null
}
