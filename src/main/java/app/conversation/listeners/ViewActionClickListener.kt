/*
 * Dispatches clicks by type code. It jumps to the next unread mention in a group conversation,
 * retakes or leaves the camera, or toggles a message detail row's correlation ID view. Each branch
 * casts the target to the class its type expects.
 */
package app.conversation.listeners

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Vibrator
import android.view.View
import androidx.core.content.ContextCompat
import app.ui.adapters.MessageDetailsAdapter
import app.util.collapse
import app.util.expand
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.media.camera.CameraActivity

class ViewActionClickListener(
    val target: Any,
    val type: Int,
) : View.OnClickListener {

    // type 0: group conversation, 1: camera, any other value: message details item
    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                with(target as GroupConversationActivity) {
                    // A null message list skips the search entirely.
                    val itemList = conversationAdapter.messages
                    with(itemList) {
                        this?.let {
                            // Scans from index 0, so each click reaches the oldest remaining
                            // unread mention first.
                            for (i in 0 until size) {
                                if (this[i].unreadMention) {
                                    // Scroll to this item
                                    scrollToMessage(i, true)

                                    // Clear the flag so the next press finds the next mention
                                    this[i].unreadMention = false
                                    // Saves the cleared flag so later lookups skip this message.
                                    this[i].update()

                                    loadMessagesFromIntent()
                                    // Stops after the first match, so one click handles at most
                                    // one mention.
                                    break
                                }
                            }
                        }
                    }
                }
            }
            1 -> {
                with(target as CameraActivity) {
                    // Vibrate briefly if the device can and the permission is granted
                    val vibrator = getSystemService("vibrator") as Vibrator
                    if (vibrator.hasVibrator() &&
                        ContextCompat.checkSelfPermission(permissionService.context, "android.permission.VIBRATE") == 0
                    ) {
                        // A single 50 ms pulse gives tactile feedback for the click.
                        vibrator.vibrate(50L)
                    }

                    // With no image captured, a new camera screen opens for the same contact with
                    // sensor-driven orientation. Either way this instance then closes its camera
                    // and finishes.
                    if (viewModel.imageUri == null) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                        val launchIntent = Intent(this@with, CameraActivity::class.java)
                        launchIntent.putExtra("EXTRA_CONTACT_JID", contactJid)
                        startActivity(launchIntent)
                    }
                    closeCamera()

                    finish()
                }
            }
            else -> {
                with(target as MessageDetailsAdapter.ViewHolder) {
                    // Toggle the expandable view
                    val v = correlationIdView

                    // Anything not visible, whether invisible or gone, is expanded. Only a visible
                    // view collapses.
                    if (v.visibility == View.VISIBLE) {
                        v.collapse()
                    } else {
                        v.expand()
                    }
                }
            }
        }
    }

}
