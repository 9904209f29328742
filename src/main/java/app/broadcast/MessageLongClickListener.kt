/*
 * Opens the image or video holder's message menu on a long press and returns true to consume the
 * event.
 */
package app.broadcast

import android.view.View
import com.fenvotor.saltim.db.BroadcastMessage

class MessageLongClickListener(private val holder: BroadcastMessageAdapter.ImageVideoViewHolder, private val message: BroadcastMessage) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        holder.showMenu(holder.itemView, message)
        return true
    }
}
