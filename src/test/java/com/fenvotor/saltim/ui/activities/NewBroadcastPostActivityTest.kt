/*
 * Runs the new-post screen against local portal servers started once for the class. The first test
 * signs in, fills in a title and description, confirms the post and waits until the stored post's
 * state is sent; it then asks the portal's statistics for that post. The second test posts with a
 * gallery picture as the first user. It then signs in as a second user with the broadcast and
 * attachment tables emptied, waits for the post to arrive, downloads its picture in the channel
 * screen and opens it in the image viewer.
 */
package com.fenvotor.saltim.ui.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.MimeTypeMap
import app.invites.DocumentFragment
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import permissions.PermissionService
import java.io.File

/** A channel admin's new post is kept here and published to the channel's members through the portal. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class NewBroadcastPostActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private val app get() = SaltIMApplication.instance

    @Test
    fun publishedPostReachesTheChannel() {
        PortalDevice.signIn("111111")
        SaltIMApplication.instance.initStanzaSender() // as the sign-in screen does
        val intent = Intent(RuntimeEnvironment.getApplication(), NewBroadcastPostActivity::class.java).putExtra("EXTRA_JID", "acme-news")
        val activity = Robolectric.buildActivity(NewBroadcastPostActivity::class.java, intent).setup().get()

        activity.etTitle.setText("Fire drill at 3")
        activity.etDescription.setText("Leave by the east stairs")
        activity.postButton.performClick()
        // Posting asks for confirmation first; the positive button is what publishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        PortalDevice.awaitOnMain {
            // Clearing the DAO session drops its cached entities, so loadAll reads the post's
            // state from the database rather than from a stale object.
            AppDatabase.getDaoSession().clear()
            AppDatabase.getBroadcastMessageDao().loadAll().singleOrNull()?.state == "sent"
        }
        val post = AppDatabase.getBroadcastMessageDao().loadAll().single()
        assertEquals("Fire drill at 3", post.headline)
        // The portal's statistics are looked up by the post's correlation id; a sent_total of 2
        // means two deliveries were counted for it.
        val stats = JSONObject(ApiUtils.apiGetStatsFor("acme-news", post.correlationId).body!!.string())
        assertEquals(2, stats.getInt("sent_total"))
    }

    @Test
    fun aPostWithAPictureFromTheGalleryReachesBobWhoOpensThePicture() {
        PortalDevice.signIn("111111")
        app.initStanzaSender()
        // Here the test connects explicitly and waits until the channel's group is stored before
        // it posts.
        app.stanzaSender!!.connectAsync()
        PortalDevice.awaitOnMain { app.groupRepository.getGroup("acme-news") != null } // the channel list, with its key
        // Grants the gallery permissions and maps the jpg extension to image/jpeg in the shadow
        // MimeTypeMap, so the picked file's type can be resolved.
        shadowOf(app).grantPermissions(*PermissionService(app).galleryPermissions())
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        val picked = File(app.cacheDir, "drill.jpg")
        // A 40 by 30 bitmap is written as a JPEG; its shape is what the viewer check at the end
        // compares against.
        picked.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val intent = Intent(app, NewBroadcastPostActivity::class.java).putExtra("EXTRA_JID", "acme-news")
        val post = Robolectric.buildActivity(NewBroadcastPostActivity::class.java, intent).setup().get()
        post.findViewById<View>(R.id.attach_gallery).performClick()
        // No gallery runs under Robolectric: the test hands the intent the screen started for a
        // result back to it, with RESULT_OK and the file's Uri as data.
        shadowOf(post).receiveResult(shadowOf(post).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        post.etTitle.setText("Assembly point")
        post.postButton.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        PortalDevice.awaitOnMain { AppDatabase.getBroadcastMessageDao().loadAll().singleOrNull()?.state == "sent" }

        // Bob's device, with a database of its own.
        PortalDevice.closeConnection()
        // Emptying both tables removes the sender's own copy of the post and its attachment, so
        // the post found later is the one that arrived for the second user.
        AppDatabase.getBroadcastMessageDao().deleteAll()
        AppDatabase.getAttachmentDao().deleteAll()
        PortalDevice.signIn("222222")
        app.initStanzaSender()
        app.stanzaSender!!.connectAsync()
        PortalDevice.awaitOnMain { AppDatabase.getBroadcastMessageDao().loadAll().any { it.headline == "Assembly point" && it.hasAttachment() } }
        val received = AppDatabase.getBroadcastMessageDao().loadAll().single { it.headline == "Assembly point" }
        assertEquals("alice@localhost" to "alice", received.sender to received.sender_name) // the post names its sender
        val channel = Robolectric.buildActivity(BroadcastChannelActivity::class.java,
            BroadcastChannelActivity.IntentFactory.createIntent(app, "acme-news")).setup().get()
        assertTrue(settle(channel) { channel.findViewById<View>(R.id.download)?.isShown == true })
        channel.findViewById<View>(R.id.download).performClick()
        // After the download tap, the test waits up to 20 seconds for the image to get a click
        // listener, the sign that the picture can be opened.
        assertTrue(settle(channel, 20_000) { shadowOf(channel.findViewById<View>(R.id.image)).onClickListener != null })
        channel.findViewById<View>(R.id.image).performClick()

        // The viewer is built from the intent the channel screen started when the image was
        // tapped.
        val viewer = Robolectric.buildActivity(ViewImageActivity::class.java, shadowOf(channel).nextStartedActivity).setup().get()
        val fragment = viewer.supportFragmentManager.findFragmentById(R.id.frag_container) as DocumentFragment
        assertTrue(settle(viewer, 5_000) { fragment.imageView.drawable != null })
        val shown = fragment.imageView.drawable // alice's 40 x 30 picture, decrypted
        // Compares shape rather than size: 40 / 30 is about 1.333, and the drawable's width over
        // height must match it within 0.01.
        assertEquals(40f / 30, shown.intrinsicWidth.toFloat() / shown.intrinsicHeight, 0.01f)
    }
}
