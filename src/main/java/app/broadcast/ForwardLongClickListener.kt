/*
 * Opens the holder's message menu on a long press and returns true so the press is consumed.
 */
package app.broadcast

import android.view.View
import com.fenvotor.saltim.db.BroadcastMessage

class ForwardLongClickListener(private val holder: BroadcastMessageAdapter.BaseViewHolder, private val message: BroadcastMessage) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        holder.showMenu(holder.itemView, message)
        return true
    }

}
