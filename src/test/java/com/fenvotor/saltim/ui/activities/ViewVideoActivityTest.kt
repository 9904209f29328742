/*
 * Encrypts a 4096-byte clip under a fresh key and stores it as a video attachment. It starts the
 * video viewer through ViewVideoActivity.start from a plain host activity. The player must be set
 * to play and must read a decrypted copy whose bytes equal the clip, from a different file than
 * the stored one.
 */
package com.fenvotor.saltim.ui.activities

import android.app.Activity
import android.os.Looper
import androidx.work.WorkManager
import app.invites.ViewVideoFragment
import com.cascade.secure.R
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Attachment
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ph.EncryptedOutputStream
import java.io.File

/** A stored (encrypted) video opens in the player, decrypted, and starts playing. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class ViewVideoActivityTest {

    @Test
    fun theStoredVideoIsHandedToThePlayerDecrypted() {
        val app = RuntimeEnvironment.getApplication()
        // The app's start clears the temporary decrypted copies; the video is opened after that has run.
        for (i in 0 until 100) {
            // Up to 100 checks, 50 ms apart; the loop moves on even if the work never finishes.
            if (WorkManager.getInstance(app).getWorkInfosForUniqueWork("updateAttachments").get().all { it.state.isFinished }) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val key = AttachmentUtils.generateKey()
        val stored = File(app.filesDir, "clip.mp4")
        // Byte i holds i as a byte, so the values run 0 to 127, then -128 to -1, repeating every
        // 256 bytes. Any change in order or content shows in the final comparison.
        val content = ByteArray(4096) { it.toByte() }
        EncryptedOutputStream(stored.outputStream(), key.toCharArray()).use { it.write(content) }
        val attachment = Attachment().apply { mime = "video/mp4"; local_path = stored.path; this.key = key }
        AppDatabase.getAttachmentDao().insert(attachment)

        // A bare Activity serves as the caller, so the intent that start builds can be taken from
        // the activities it started.
        val chat = Robolectric.buildActivity(Activity::class.java).setup().get()
        ViewVideoActivity.start(chat, attachment.id)
        val intent = shadowOf(chat).nextStartedActivity
        val activity = Robolectric.buildActivity(ViewVideoActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.frag_container) as ViewVideoFragment
        // The player comes from the PlayerView in the fragment; playWhenReady being true means it
        // starts as soon as it can.
        val player = fragment.requireView().findViewById<PlayerView>(R.id.videoView).player!!
        assertTrue(player.playWhenReady)
        val played = File(player.currentMediaItem!!.localConfiguration!!.uri.path!!)
        // The played file isn't the stored encrypted file but a separate copy, whose bytes must
        // equal the clip's.
        assertTrue(played != stored)
        assertEquals(content.toList(), played.readBytes().toList())
    }
}
