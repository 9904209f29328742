package app.calls.conference

import android.content.Intent
import android.view.View
import app.backup.ui.BackupPasswordBaseActivity
import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

/**
 * The floating action buttons: kind 1 is a broadcast channel's (a new post to the channel of the screen's
 * EXTRA_JID), any other kind the backup password screen's (the password is done).
 */
class FabClickListener(private val target: Any, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            1 -> {
                val activity = target as BroadcastChannelActivity
                activity.startActivity(
                    Intent(activity, NewBroadcastPostActivity::class.java)
                        .putExtra("EXTRA_JID", activity.intent.getStringExtra("EXTRA_JID"))
                )
            }
            else -> (target as BackupPasswordBaseActivity).onPasswordSet()
        }
    }
}
