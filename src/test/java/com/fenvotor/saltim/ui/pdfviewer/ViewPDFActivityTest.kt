/*
 * Builds a three-page PDF as text and encrypts it into app storage with a fresh attachment key. It
 * then stores an attachment row pointing at the file and opens the viewer by that row's id. The
 * test waits for the action bar subtitle and expects page 1 of 3.
 */
package com.fenvotor.saltim.ui.pdfviewer

import android.content.Intent
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Attachment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ph.EncryptedOutputStream
import java.io.File

/** A stored (encrypted) PDF opens in the viewer, which shows the page and the page count. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class ViewPDFActivityTest {

    /**
     * The text has a catalog, a page tree with Count 3 and three page objects that inherit one
     * MediaBox.
     */
    private val threePages = """%PDF-1.4
1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj
2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 /MediaBox [0 0 612 792] >> endobj
3 0 obj << /Type /Page /Parent 2 0 R >> endobj
4 0 obj << /Type /Page /Parent 2 0 R >> endobj
5 0 obj << /Type /Page /Parent 2 0 R >> endobj
trailer << /Root 1 0 R >>
%%EOF
"""

    @Test
    fun theStoredPdfOpensOnItsFirstPage() {
        val app = RuntimeEnvironment.getApplication()
        val key = AttachmentUtils.generateKey()
        val stored = File(app.filesDir, "minutes.pdf")
        // The same key, as chars, encrypts the file here and is also kept on the attachment row
        // below.
        EncryptedOutputStream(stored.outputStream(), key.toCharArray()).use { it.write(threePages.toByteArray()) }
        val attachment = Attachment().apply { mime = "application/pdf"; local_path = stored.path; this.key = key }
        AppDatabase.getAttachmentDao().insert(attachment)

        val intent = Intent(app, ViewPDFActivity::class.java).putExtra("EXTRA_ATTACHMENT_ID", attachment.id)
        val activity = Robolectric.buildActivity(ViewPDFActivity::class.java, intent).setup().get()
        // Waits for any subtitle to appear, then the exact text is checked below.
        PortalDevice.awaitOnMain { activity.supportActionBar!!.subtitle != null }

        assertEquals("1 / 3", activity.supportActionBar!!.subtitle.toString())
    }
}
