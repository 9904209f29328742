package attachments

import android.view.View

/** The part of a media row that holds its download or upload control (attachmentAction). */
class AttachmentPanel(val attachmentAction: View)
