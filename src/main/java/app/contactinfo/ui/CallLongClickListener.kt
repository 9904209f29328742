/*
 * Handles a long press on a call row. When a listener is present and the row's context is a
 * ContactInfoActivity, it builds a BurnCallConfirmDialog for non-conference calls, using the call
 * id and the contact's jid looked up through the activity's repository. The press counts as
 * consumed whenever a listener exists, whether or not a dialog was built.
 */
package app.contactinfo.ui

import android.view.View
import calls.CallViewHolder
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import ui.dialogs.BurnCallConfirmDialog

class CallLongClickListener(private val holder: CallHolder) : View.OnLongClickListener {

    interface CallHolder

    override fun onLongClick(view: View): Boolean {
        (holder as CallViewHolder).run {
            return call.run {
                listener?.let { itemView.context as? ContactInfoActivity }?.let {
                    if (!conference) {
                        BurnCallConfirmDialog(
                            it,
                            it.contactRepository.getContact(
                                contact_jid
                            )?.jid,
                            call_id,
                            it.applicationContext,
                            it.imageLoader
                        )
                    }
                }
                (listener != null)
            }
        }
    }
}
