package callbacks

import androidx.lifecycle.Observer
import app.messages.MessageInfo
import com.fenvotor.saltim.ui.activities.MessageInfoActivity

/** Shows the receipts of the message, grouped by status (read, delivered, sent, queued). */
class StatusListUpdater(private val activity: MessageInfoActivity) : Observer<HashMap<String, List<MessageInfo>>> {
    override fun onChanged(value: HashMap<String, List<MessageInfo>>) {
        activity.messageInfoAdapter.setReceipts(value)
    }
}
