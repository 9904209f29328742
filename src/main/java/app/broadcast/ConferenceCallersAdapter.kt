package app.broadcast

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.messaging.MpopService
import com.cascade.secure.R
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import contacts.ContactEntry
import preferences.PreferenceService

/**
 * The conference screen's list of participants: the members still invited, each jid once, the host first.
 * The user's own devices show as "you"; participants whose media is not connected are drawn faded.
 */
class ConferenceCallersAdapter(
    private val context: Context,
    private val mpopService: MpopService,
    private val preferenceService: PreferenceService
) : RecyclerView.Adapter<ConferenceCallersAdapter.CallerViewHolder>() {

    /** Assigning a list does not notify the adapter. */
    var participants: ArrayList<ContactEntry> = ArrayList()

    /** Shows the participants of the conference's map, keyed by jid. */
    fun update(participantMap: Map<String, ContactEntry>) {
        val list = ArrayList<ContactEntry>()
        for (entry in participantMap.values) {
            if (entry.isMember && !entry.isRemoved && list.none(NameMatchFunction(entry))) {
                list.add(entry)
            }
        }
        list.sortWith(PriorityCompareFunction)
        participants = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = participants.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallerViewHolder =
        CallerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_contact, parent, false))

    override fun onBindViewHolder(holder: CallerViewHolder, position: Int) {
        val entry = participants[position]
        val own = mpopService.isMPopEnabled() && mpopService.getJids().contains(entry.jid)
        holder.titleView.text = if (own) context.getString(R.string.you) else entry.nickname ?: entry.jid
        if (own) holder.avatarView.showSelfAvatar()
        else holder.avatarView.setContact(Contact().apply { jid = entry.jid; name = entry.nickname })
        holder.itemView.alpha = if (entry.isConnected || own) 1f else .5f
    }

    class CallerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.row_title)
        val avatarView: AvatarViewGroup = itemView.findViewById(R.id.avatar)
    }
}
