/*
 * Starts an invite flow from the group info screen. It stops early with a toast when XMPP is
 * offline. It also stops, with a red snackbar, when the group already has 75 or more active
 * members. Otherwise it opens GroupInviteSelectorActivity for the group's JID.
 */
package app.ui.callbacks

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.cascade.secure.R
import com.google.android.material.snackbar.Snackbar
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import com.fenvotor.saltim.ui.activities.GroupInviteSelectorActivity
import timber.log.Timber

class GroupInviteClickListener(
    private val activity: GroupInfoActivity,
) : View.OnClickListener {

    override fun onClick(v: View) {
        with(activity) {
            // Returns right after the toast, so nothing else runs while offline.
            if (!SaltIMApplication.AppHelper.isXmppConnected()) {
                Toast.makeText(applicationContext, applicationContext.getString(R.string.cannot_invite_while_offline), Toast.LENGTH_SHORT).show()
                return
            }

            // Groups are limited to 75 members
            if (group != null && group!!.jid != null && countActiveMembers() >= 75) {
                val context = applicationContext
                val contentView = findViewById<View>(android.R.id.content)
                val snackbar: Snackbar?
                if (context != null && contentView != null) {
                    snackbar = Snackbar.make(contentView, "You can only have 75 members in your group", Snackbar.LENGTH_SHORT)
                    snackbar.view.setBackgroundResource(R.color.negative)
                } else {
                    Timber.w("Cannot create snackbar as context/view is null")
                    snackbar = null
                }
                snackbar!!.show()
                return
            }

            // Reaching here with a null group throws, because the limit check above skips null
            // groups instead of stopping them.
            with(group!!) {
                Timber.d("StartInvite to room with JID: %s", jid)
                val intent = Intent(activity, GroupInviteSelectorActivity::class.java)
                intent.run {
                    // The selector receives the group JID and a COMMS_TYPE of 2.
                    putExtra("GROUP", group!!.jid)
                    putExtra("COMMS_TYPE", 2)
                }
                startActivity(intent)
            }
        }
    }
}
