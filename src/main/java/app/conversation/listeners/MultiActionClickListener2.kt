/*
 * Handles clicks for four unrelated screens, chosen by a type code, with the target cast to the
 * matching class. It opens group info, sends a captured image or video, posts a broadcast, or
 * toggles the iManage sign-in. A type paired with the wrong target throws a ClassCastException.
 */
package app.conversation.listeners

import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.view.View
import android.widget.Toast
import settings.IManageSettingsFragment
import com.cascade.secure.R
import com.fenvotor.saltim.SettingsStore as Prefs
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.media.camera.CameraActivity
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

class MultiActionClickListener2(
    val target: Any,
    val type: Int,
) : View.OnClickListener {

    // type 0: group conversation, 1: camera, 2: new broadcast post, any other value: iManage settings
    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                with(target as GroupConversationActivity) {
                    // Navigation is skipped when the group has not loaded, so the click does
                    // nothing.
                    group?.let {
                        // Only navigate if we are not removed or disbanded from the group
                        if (!it.disbanded && !it.removed) {
                            group?.let { current ->
                                startActivity(Intent(this@with, GroupInfoActivity::class.java).putExtra("GROUP", current.jid))
                            }
                        }
                    }
                }
            }
            1 -> {
                with(target as CameraActivity) {
                    // Disabled at once so repeated taps cannot start a second send while this one
                    // runs.
                    sendButton.isEnabled = false
                    // Decide if this is an image or a video and switch on the send accordingly
                    if (viewModel.imageUri != null) {
                        // Send an image file
                        closeCamera()
                        findViewById<View>(R.id.progressbar).visibility = View.VISIBLE
                        val destinations = mutableListOf<String>()
                        // The contact takes priority. Only without one are the destination groups
                        // used, and they must then be set, or the non-null assertion throws.
                        contactJid?.let { destinations.add(it) } ?: destinations.addAll(destinationGroups!!)
                        val captionText = captionEditText.text.toString().trim()
                        val contentResolver = contentResolver
                        val capturedFile = viewModel.imageUri!!
                        // One call carries all destinations, spread as varargs. Videos below are
                        // instead sent once per destination.
                        viewModel.sendImage(
                            captionText,
                            contentResolver,
                            capturedFile,
                            isGif,
                            *destinations.toTypedArray(),
                        )
                        findViewById<View>(R.id.progressbar).visibility = View.VISIBLE
                        closeCamera()

                        finish()
                    } else {
                        // Send a video file
                        closeCamera()
                        findViewById<View>(R.id.progressbar).visibility = View.VISIBLE
                        previewImageView.setImageBitmap(null)
                        // The preview is cleared first so the view no longer draws the frame
                        // bitmap being recycled.
                        videoFrameBitmap?.recycle()
                        // Ensure our capture file is not null and our viewModel has video captured
                        if (captureFile != null && viewModel.videoUri != null) {
                            val captionText = captionEditText.text.toString().trim()
                            val contentResolver = contentResolver
                            val capturedFile = viewModel.videoUri!!
                            // A contact gives a one-item list. Otherwise every destination group
                            // gets its own sendVideo call.
                            val destJids = contactJid?.let { listOf(it) } ?: destinationGroups!!.toList()
                            destJids.forEach { destJid -> viewModel.sendVideo(destJid, captionText, contentResolver, capturedFile) }
                        }
                        finish()
                    }
                }
            }
            2 -> {
                with(target as NewBroadcastPostActivity) {
                    var validEntry = true
                    val groupJid = intent.extras?.getString("EXTRA_JID")
                    // A missing JID or unknown group yields null, which this check treats as
                    // allowed to post, the same as an admin.
                    val group = groupJid?.let { repo.getGroup(it) }
                    if (group == null || group.admin) {
                        // Post
                        enforceConnected()
                        // Stays disabled after a valid entry. Only a blank title re-enables it, so
                        // the user can fix the title and try again.
                        postButton.isEnabled = false
                        if (etTitle.text.isNullOrBlank()) {
                            Toast.makeText(this, getString(R.string.broadcasts_must_have_a_title), Toast.LENGTH_SHORT).show()
                            validEntry = false
                            postButton.isEnabled = true
                        }
                        if (validEntry) {
                            Toast.makeText(this, getString(R.string.sending), Toast.LENGTH_SHORT).show()
                            // The post runs on a new background thread. quitSafely lets the
                            // already queued task finish before the looper stops, so the thread
                            // ends after one post.
                            val handlerThread = HandlerThread("post-broadcast")
                            handlerThread.start()
                            val handler = Handler(handlerThread.looper)
                            handler.post { handlePostAction("Alert") }
                            handlerThread.quitSafely()
                        }
                    } else {
                        Toast.makeText(this, R.string.no_longer_broadcaster, Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
            else -> {
                with(target as IManageSettingsFragment) {
                    // A stored auth token is the only test for being signed in.
                    val isSignedIn = Prefs.getString("imanage_auth_token", null) != null

                    val iManageViewModel = viewModel
                    if (isSignedIn) {
                        // The authorization state (with its refresh token) is cleared as well as the
                        // access token, so no fresh token can be had either.
                        iManageViewModel.preferenceService.setString("imanage_auth_state", null)

                        // Forget the token, customer and user
                        Prefs.setString("imanage_auth_token", null)
                        // The customer is stored as -1 instead of being removed like the string
                        // values.
                        Prefs.setInt(-1, "imanage_customer")
                        Prefs.setString("imanage_user_id", null)
                        // Refreshes the screen so it shows the signed-out state.
                        updateAccountUi()
                    } else {
                        // Starts the login flow with request code 202. If no login intent can be
                        // built, the helper's setup exception is thrown instead.
                        startActivityForResult(iManageViewModel.authStateHelper.getAuthLoginIntent() ?: throw iManageViewModel.authStateHelper.buildAndNotifySetupException(), 202)
                    }
                }
            }
        }
    }

}
