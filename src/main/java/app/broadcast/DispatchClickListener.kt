/*
 * A single click listener whose behaviour depends on viewId. With 0, receiver is treated as a
 * message-info view holder and its group text is toggled between visible and gone. With any other
 * value, receiver is treated as MainActivity and the contact selector is started. A receiver that
 * does not match viewId makes the cast throw ClassCastException.
 */
package app.broadcast

import android.content.Intent
import android.view.View
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity
import com.fenvotor.saltim.ui.main.MainActivity

class DispatchClickListener(
    private val receiver: Any,
    private val viewId: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (viewId) {
            0 -> {
                val holder = receiver as MessageInfoAdapter.MessageInfoViewHolder

                val visibility = holder.groupTextLayout.visibility
                holder.groupTextLayout.visibility =
                    when (visibility) {
                        View.VISIBLE -> View.GONE
                        View.GONE -> View.VISIBLE
                        else -> View.GONE
                    }
            }
            else -> {
                val activity = receiver as MainActivity

                val intent = Intent(activity, ContactSelectorActivity::class.java)
                intent.putExtra("COMMS_TYPE", 0)
                activity.startActivity(intent)
            }
        }
    }
}
