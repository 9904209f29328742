package ui

import androidx.lifecycle.Observer
import app.messages.MessageInfo
import com.fenvotor.saltim.ui.activities.FindMessageByIDActivity

/** Shows the receipts of the message that was found, grouped by status. */
class FindMessageListUpdater(private val activity: FindMessageByIDActivity) : Observer<HashMap<String, List<MessageInfo>>> {
    override fun onChanged(value: HashMap<String, List<MessageInfo>>) {
        activity.messageInfoAdapter.setReceipts(value)
    }
}
