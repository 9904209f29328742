/*
 * Handles a click according to actionType. Type 0 treats the host as a
 * ForwardContactSelectorActivity and forwards its messages to the selected chats, either one by
 * one or as a broadcast, then finishes. Any other value treats the host as a
 * FindMessageByIDActivity and shows its dialog builder if it has one.
 */
package app.forward

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivity
import com.fenvotor.saltim.ui.activities.FindMessageByIDActivity

class ActivityClickListener(val activity: AppCompatActivity,val actionType:Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (actionType) {
            0 -> {
                val contactSelectorActivity = activity as ForwardContactSelectorActivity
                contactSelectorActivity.apply {
                    // With the listener removed, further taps on sendFab do nothing while the
                    // activity finishes.
                    sendFab.setOnClickListener(null)
                    if (!isBroadcast) {
                        // If no jid is selected, the index 0 lookup below throws
                        // IndexOutOfBoundsException after forwardMessage has already run.
                        viewModel.forwardMessage(messageIds.toList(), ArrayList(chatAdapter.selectedJids))
                        // The first selected recipient is reported back to the caller
                        setResult(Activity.RESULT_OK, Intent().putExtra("EXTRA_FORWARDED_TO_JID", ArrayList(chatAdapter.selectedJids)[0]))
                    } else {
                        viewModel.broadcastForward(messageIds, ArrayList(chatAdapter.selectedJids))
                    }
                    finish()
                }
            }
            else -> {
                val findMessageByIDActivity = activity as FindMessageByIDActivity
                findMessageByIDActivity.dialogBuilder?.show()

            }
        }
    }
}
