/*
 * Reacts to an activity result carrying picked files for a conversation screen. A single picked
 * image opens CameraActivity for review, and anything else is attached Uri by Uri. The
 * conversation list is then refreshed. The same object also serves as a property delegate and a
 * listener event, but both of those entry points only throw.
 */
package androidx.lifecycle.viewmodel.compose

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.media.camera.CameraActivity
import delegates.ValueDelegate
import app.attachments.FileService
import kotlin.reflect.KProperty
import com.google.android.exoplayer2.util.ListenerSet

/**
 * The owner is kept untyped and is cast only in onActivityResult, so an owner that is not an
 * AbstractConversationActivity fails there with ClassCastException.
 */
class c_2(
    val owner: Any,
) : ValueDelegate, ListenerSet.Event<Any>, ActivityResultCallback<Any?> {
    // Lambda of SavedStateHandle.saveable (private to lifecycle-viewmodel-compose); the app never builds it.
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? =
        throw UnsupportedOperationException("Library lambda saveable is not part of the app")

    // Lambda of ExoPlayerImpl over its package-private PlaybackInfo; ExoPlayer runs its own, the app never builds it.
    override fun invoke(listener: Any) {
        throw UnsupportedOperationException("Library lambda ExoPlayerImpl is not part of the app")
    }

    /**
     * The result is taken as a List<Uri>. An empty list does nothing at all, not even the refresh.
     * For example, two picked images skip the camera and are attached one after the other.
     */
    override fun onActivityResult(result: Any?) {
        val this_only = owner as AbstractConversationActivity
        val result = result as List<Uri>
        if (result.isNotEmpty()) {
            // A single picked image opens in the camera preview instead of being attached directly
            var openedInReview = false
            if (result.size == 1) {
                this_only.viewModel
                // The MIME type comes from the first Uri. A single file that is not an image falls
                // through to the attachment loop below.
                if (AttachmentUtils.isImage(FileService.getMimeType(result.first()))) {
                    this_only.viewModel
                    this_only.viewModel
                    val isGif = FileService.isGifMime(FileService.getMimeType(result.first()))
                    val uri: Uri = result.first()
                    val jid = this_only.currentJid
                    // The intent carries the picked Uri, the GIF flag and the current jid, and
                    // sets TAKEN_VIA_CAMERA to false because the image came from the picker.
                    this_only.startActivity(
                        Intent(this_only, CameraActivity::class.java)
                            .putExtra("IMAGE", uri)
                            .putExtra("IS_GIF", isGif)
                            .putExtra("EXTRA_CONTACT_JID", jid)
                            .putExtra("TAKEN_VIA_CAMERA", false)
                    )
                    openedInReview = true
                }
            }
            if (!openedInReview) {
                for (uri in result) {
                    this_only.onAttachmentSelected(uri)
                }
            }
            // The refresh runs on both paths, including when the image was handed to the camera
            // preview instead of being attached.
            this_only.refreshConversationList()
        }
    }
}
