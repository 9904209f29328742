package com.fenvotor.saltim.attachments.service

import android.content.Context
import javax.inject.Inject

/** Renders the previews of PDF attachments for the file service (pdfium's renderer in this build). */
class PDFPreviewProvider @Inject constructor(val context: Context)
