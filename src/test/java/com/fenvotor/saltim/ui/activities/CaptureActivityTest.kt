/*
 * Opens the capture screen for a contact, presses capture and polls until an activity is started.
 * It then checks that the started activity is the camera preview, carrying the contact's jid and a
 * file URI to the saved picture. Before the screen is built, the test waits for the unique work
 * "updateAttachments" to finish, so that work's clearing of temporary files cannot remove the
 * picture.
 */
package com.fenvotor.saltim.ui.activities

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.work.WorkManager
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.media.camera.CameraActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** A picture taken for a chat opens its preview with the saved JPEG. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class CaptureActivityTest {

    @Test
    fun aPictureTakenForAChatOpensThePreviewOfIt() {
        val app = RuntimeEnvironment.getApplication()
        // The app's start clears the temporary files (the picture is one); the picture is taken after that has run.
        for (i in 0 until 100) {
            // The loop gives up after 100 rounds of 50 ms, about 5 s, and goes on regardless. all
            // on an empty list is true, so no queued work also ends the wait.
            if (WorkManager.getInstance(app).getWorkInfosForUniqueWork("updateAttachments").get().all { it.state.isFinished }) break
            // Idling the main looper lets any main-thread part of the work run between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // The permissions are granted before the screen is built and set up.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        val intent = Intent(app, CaptureActivity::class.java).putExtra("JID", "bob@localhost")
        val activity = Robolectric.buildActivity(CaptureActivity::class.java, intent).setup().get()

        activity.findViewById<View>(R.id.capture_button).performClick()
        var preview: Intent? = null
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity takes the intent off the queue, and polling runs at most 50
            // rounds of 100 ms.
            preview = shadowOf(app).nextStartedActivity
            if (preview != null) break
            Thread.sleep(100)
        }

        // If no activity started within the polling, preview is still null and the !! throws here.
        assertEquals(CameraActivity::class.java.name, preview!!.component!!.className)
        assertEquals("bob@localhost", preview.getStringExtra(CameraActivity.EXTRA_CONTACT_JID))
        // The URI's path is read as a plain file path, which holds only for a file URI.
        val jpeg = File(preview.getParcelableExtra<Uri>(CameraActivity.EXTRA_IMAGE)!!.path!!).readBytes()
        // Only the file's first two bytes are compared, a header check rather than a full decode
        // of the picture.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
    }
}
