/*
 * Shows each contact in participants as a row with its name and avatar. Every row gets the same
 * background color.
 */
package app.ui.callbacks

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cascade.secure.R
import com.fenvotor.saltim.db.Contact

/**
 * Simple [RecyclerView.Adapter] listing participants.
 */
class ParticipantAdapter : RecyclerView.Adapter<ParticipantViewHolder>() {

    /**
     * Assigning a new list does not notify the adapter, so visible rows refresh only when a change
     * is signalled.
     */
    var participants: List<Contact> = mutableListOf()

    override fun getItemCount(): Int = participants.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_contact, parent, false)
        return ParticipantViewHolder(v)
    }

    override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
        val contact = participants[position]
        val firstAndLast = contact.name
        holder.titleView.text = firstAndLast
        // This is set again on every bind because row views are recycled.
        val color = ContextCompat.getColor(holder.itemView.context, R.color.secondaryLight)
        holder.rowLayout.setBackgroundColor(color)
        holder.avatarView.setContact(contact)
    }

}
