/*
 * Adapts a fixed list of message copies to rows, one per copy. Each bound row shows the copy's
 * packet id and recipient jid, for example "abc123: bob@host". The correlation id is set on the
 * row but starts hidden, and the row's click listener is attached on every bind.
 */
package app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.conversation.listeners.ViewActionClickListener
import com.cascade.secure.R
import com.fenvotor.saltim.db.Message2

/**
 * The stored copies of a message (one per recipient device): each row shows the copy's packet id
 * and recipient; a tap shows or hides its correlation id.
 */
class MessageDetailsAdapter(private val messages: List<Message2>) : RecyclerView.Adapter<MessageDetailsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val packetIdView: TextView = view.findViewById(R.id.details_packet_id)
        val correlationIdView: TextView = view.findViewById(R.id.details_correlation_id)
    }

    override fun getItemCount(): Int = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_message_details, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = messages[position]
        holder.packetIdView.text = "${message.packet_id}: ${message.related_jid}"
        holder.correlationIdView.text = message.correlation_id
        // Holders are recycled, so the correlation view is hidden on every bind; otherwise a row
        // tapped earlier would show up already open.
        holder.correlationIdView.visibility = View.GONE
        holder.itemView.setOnClickListener(ViewActionClickListener(holder, 2))
    }
}
