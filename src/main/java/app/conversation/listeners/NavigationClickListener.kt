/*
 * Routes clicks for three screens by a type code. It opens group info for a group the user was not
 * removed from, closes the camera, or opens a contact's media feed. The target is cast to the
 * screen the type expects.
 */
package app.conversation.listeners

import android.content.Intent
import android.view.View
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.media.camera.CameraActivity
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import com.fenvotor.saltim.ui.activities.MediaFeedActivity

class NavigationClickListener(
    val target: BaseActivity,
    val type: Int,
) : View.OnClickListener {

    // type 0: group conversation, 1: camera, any other value: contact info
    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                with(target as GroupConversationActivity) {
                    // Unlike the group check in MultiActionClickListener2, a disbanded group is
                    // not excluded here, only removal.
                    group?.let {
                        // Only navigate if we are not removed from the group
                        if (!it.removed) {
                            group?.let { current ->
                                startActivity(Intent(this@with, GroupInfoActivity::class.java).putExtra("GROUP", current.jid))
                            }
                        }
                    }
                }
            }
            1 -> (target as CameraActivity).finish()
            else -> {
                with(target as ContactInfoActivity) {
                    // The contact must be loaded before this click, or the non-null assertion
                    // throws.
                    val targetJid = contact!!.jid
                    // The contact's JID is passed as "extra_jid" so the feed opens for that
                    // contact.
                    val intent = Intent(this@with, MediaFeedActivity::class.java).putExtra("extra_jid", targetJid)
                    startActivity(intent)
                }
            }
        }
    }

}
