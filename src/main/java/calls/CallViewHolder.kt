package calls

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.contactinfo.ui.CallLongClickListener
import com.fenvotor.saltim.db.CallRecord
import com.fenvotor.saltim.ui.activities.ContactInfoActivity

/**
 * A row of a contact's recent calls: the call it shows and the screen's call listener, which the row's long
 * click (burn this call) goes through.
 */
class CallViewHolder(
    itemView: View,
    var call: CallRecord,
    val listener: ContactInfoActivity.NoOpListener?
) : RecyclerView.ViewHolder(itemView), CallLongClickListener.CallHolder
