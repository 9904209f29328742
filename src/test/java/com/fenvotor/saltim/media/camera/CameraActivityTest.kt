/*
 * Robolectric tests of CameraActivity sending a captured picture or video. Each test writes a
 * capture into the cache directory and launches the activity with its Uri and a destination: a
 * contact JID or a list of groups. It then clicks send_button and polls the SentRequests rule
 * until one request appears. The picture test also checks the caption, the MIME type, that the
 * activity finishes, and that only an encrypted copy of the file is left.
 */
package com.fenvotor.saltim.media.camera

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.webkit.MimeTypeMap
import android.widget.EditText
import calls.events.actions.MessageRequests
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import com.fenvotor.saltim.SentRequests
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** A captured picture is previewed, then sent with its caption as an encrypted attachment. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class CameraActivityTest {

    /**
     * The rule must be public for JUnit. sent gives the requests recorded during the current test.
     */
    @get:Rule
    val outbox = SentRequests()
    private val sent get() = outbox.sent

    @Test
    fun sendingThePreviewPostsTheCaptionedPictureToTheContact() {
        val app = RuntimeEnvironment.getApplication()
        // Registers jpg with the shadow MimeTypeMap, so that image/jpeg can be found for
        // capture.jpg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        val photo = File(app.cacheDir, "capture.jpg")
        // Writes a real 8 by 8 JPEG. Its plain bytes are kept to compare with the stored copy.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val plain = photo.readBytes()

        val intent = Intent(app, CameraActivity::class.java)
            .putExtra(CameraActivity.EXTRA_IMAGE, Uri.fromFile(photo))
            .putExtra(CameraActivity.EXTRA_CONTACT_JID, "bob@localhost")
        val activity = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        // The caption has spaces on both sides. It is expected to be sent trimmed, as look.
        activity.findViewById<EditText>(R.id.caption).setText(" look ")
        activity.findViewById<android.view.View>(R.id.send_button).performClick()
        // Waits at most 50 rounds of 100 ms, about 5 seconds, idling the main looper in each
        // round, until a request has been recorded.
        for (i in 0 until 50) {
            if (sent.isNotEmpty()) break
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertTrue(activity.isFinishing)
        val request = sent.single()
        assertEquals(listOf("bob@localhost"), request.recipients)
        assertEquals("look", request.body)
        assertEquals("image/jpeg", request.mimeType)
        // Only the encrypted copy is kept.
        assertFalse(photo.exists())
        // attachmentUri names the stored file. Its bytes must differ from the plain JPEG's.
        val stored = File(request.attachmentUri.path!!)
        assertTrue(stored.exists())
        assertNotEquals(plain.toList(), stored.readBytes().toList())
    }

    /** A video taken for a group (no contact) is sent to that group. */
    @Test
    fun aVideoTakenForAGroupIsSentToIt() {
        val app = RuntimeEnvironment.getApplication()
        // 64 bytes counting from 0 to 63. The content is no real video.
        val video = File(app.cacheDir, "capture.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val group = "gchat1@conference.localhost"
        val intent = Intent(app, CameraActivity::class.java)
            .putExtra(CameraActivity.EXTRA_VIDEO, Uri.fromFile(video))
            .putStringArrayListExtra(CameraActivity.EXTRA_DESTINATIONS, arrayListOf(group))
        val activity = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        activity.findViewById<android.view.View>(R.id.send_button).performClick()
        for (i in 0 until 50) {
            if (sent.isNotEmpty()) break
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }

        // single() fails if no request or more than one was recorded.
        val request = sent.single()
        assertEquals(listOf(group), request.recipients)
        assertEquals("video/mp4", request.mimeType)
        assertTrue(File(request.attachmentUri.path!!).exists())
    }
}
