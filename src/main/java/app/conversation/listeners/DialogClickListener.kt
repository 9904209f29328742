/*
 * Confirms one of two dialog actions chosen by actionId and ignores which button was pressed. Id 0
 * exports the single selected message's attachment through the system document picker. Any other
 * id burns a group's messages, posts an event on the EventBus and shows a toast.
 */
package app.conversation.listeners

import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import com.cascade.secure.R
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import calls.events.actions.StringHolder
import org.greenrobot.eventbus.EventBus

class DialogClickListener(val activity: BaseActivity, val actionId: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (actionId) {
            0 -> {
                activity as AbstractConversationActivity
                val message = activity.getSingleSelectedMessage()
                val att = message?.attachment
                // With no single selection or no attachment, nothing happens.
                if (att != null) {
                    // Stored on the view model before the picker starts, so it is still available
                    // when the result for request 33446 arrives.
                    activity.viewModel.attachment = att

                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = att.mime
                        putExtra(Intent.EXTRA_TITLE, activity.exportUtils.fileName(att))
                    }
                    activity.startActivityForResult(intent, 33446)
                }
            }
            else -> {
                activity as GroupInfoActivity
                // group!! throws if the activity has no group loaded.
                val group = activity.group!!
                val groupJid = group.jid
                val burnService = activity.sessionService
                // With burn enabled the burn is also synced to the members; otherwise it stays local.
                if (burnService.preferenceService.isBurnEnabled) {
                    burnService.burnConversationAndSync(groupJid, true)
                } else {
                    burnService.burnConversation(groupJid, true)
                }
                // An empty StringHolder is posted after either burn path, so subscribers learn
                // that the messages were burned.
                EventBus.getDefault().post(StringHolder())
                Toast.makeText(activity, R.string.gc_burnallmessages, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
