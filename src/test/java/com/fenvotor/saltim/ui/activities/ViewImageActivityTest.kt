/*
 * Writes a small JPEG encrypted with a fresh attachment key and stores an attachment row that
 * points at the file and holds the key. It opens the image viewer with that row's id, a caption
 * and a JID. It then checks that the viewer's document fragment holds that attachment, shows a
 * drawable and shows the caption.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.WorkManager
import app.invites.DocumentFragment
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Attachment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ph.EncryptedOutputStream
import java.io.File

/** A stored (encrypted) picture opens full screen with its caption. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class ViewImageActivityTest {

    @Test
    fun theStoredPictureIsShownWithItsCaption() {
        val app = RuntimeEnvironment.getApplication()
        // The app's start clears the temporary decrypted copies; the picture is opened after that has run.
        for (i in 0 until 100) {
            // Polls up to 100 times, 50 ms apart, until every run of the unique updateAttachments
            // work has finished. An empty list passes at once, since all is true when there are no
            // elements.
            if (WorkManager.getInstance(app).getWorkInfosForUniqueWork("updateAttachments").get().all { it.state.isFinished }) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val key = AttachmentUtils.generateKey()
        val stored = File(app.filesDir, "picture.jpg")
        // The key is passed as characters to EncryptedOutputStream, and the same key is stored on
        // the row so the viewer can decrypt the file.
        EncryptedOutputStream(stored.outputStream(), key.toCharArray()).use {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        val attachment = Attachment().apply { mime = "image/jpeg"; local_path = stored.path; this.key = key }
        AppDatabase.getAttachmentDao().insert(attachment)

        val intent = Intent(app, ViewImageActivity::class.java)
            .putExtra("extra_msg_caption", "the view")
            .putExtra("extra_attachment_id", attachment.id)
            .putExtra("extra_jid", "bob@localhost")
        val activity = Robolectric.buildActivity(ViewImageActivity::class.java, intent).setup().get()
        // The viewer hosts a DocumentFragment in frag_container; the test reads the picture and
        // the caption from it.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.frag_container) as DocumentFragment
        // The picture is not loaded at once: the test makes up to 50 tries, 100 ms of real time
        // apart, draining the main looper each time.
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (fragment.imageView.drawable != null) break
            Thread.sleep(100)
        }

        assertEquals(attachment.id, fragment.attachment!!.id)
        assertNotNull(fragment.imageView.drawable)
        val caption = fragment.requireView().findViewById<TextView>(R.id.document_caption)
        assertEquals("the view", caption.text.toString())
        // The caption must be visible, not only set.
        assertEquals(View.VISIBLE, caption.visibility)
    }
}
