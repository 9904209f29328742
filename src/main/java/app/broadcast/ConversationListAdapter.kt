package app.broadcast

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chats.ChatInfo
import com.cascade.secure.R
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupDao
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.ui.custom.AvatarViewGroup

/**
 * The conversations list: one row per conversation (keys, in the order of the summaries), with
 * the contact's or group's name and picture, the last message, its time and the number of unread
 * messages. A tap opens the conversation: a group's through the listener, a contact's here.
 */
open class ConversationListAdapter(protected val context: Context) : RecyclerView.Adapter<ConversationListAdapter.ContactViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(group: Group2)
    }

    /** What the rows of a partial update redraw. */
    enum class PayloadType {
        UNREAD_COUNT,
    }

    var listener: OnItemClickListener? = null

    /** The conversations, by jid, in list order. */
    var summaries: Map<String?, ChatInfo?> = emptyMap()

    /** The jids of the rows shown (all, or the filtered ones). */
    var keys: ArrayList<String?> = ArrayList()

    /** The jids of the rows shown. */
    val jids: List<String?>
        get() = keys

    /** Shows the conversations whose name or jid contains text; empty text shows them all. */
    fun filter(text: String) {
        keys = if (text.isEmpty()) ArrayList(summaries.keys)
        else ArrayList(summaries.keys.filter { jid -> jid != null && (jid.contains(text, true) || nameOf(jid).contains(text, true)) })
    }

    override fun getItemCount(): Int = keys.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder =
        ContactViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_conversation, parent, false))

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        holder.jid = keys[position]
        holder.refresh()
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.contains(PayloadType.UNREAD_COUNT)) {
            holder.jid = keys[position]
            holder.showUnread()
        } else {
            onBindViewHolder(holder, position)
        }
    }

    private fun groupOf(jid: String): Group2? =
        AppDatabase.getGroupDao().queryBuilder().where(GroupDao.Properties.Jid.eq(jid)).limit(1).unique()

    private fun nameOf(jid: String): String =
        groupOf(jid)?.name ?: Contact.findByAnyJid(AppDatabase.getContactDao(), jid)?.friendlyName ?: jid

    inner class ContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var jid: String? = null
        private val avatar: AvatarViewGroup = view.findViewById(R.id.avatar)
        private val name: TextView = view.findViewById(R.id.conversation_name)
        private val lastMessage: TextView = view.findViewById(R.id.conversation_last_message)
        private val time: TextView = view.findViewById(R.id.conversation_time)
        private val unread: TextView = view.findViewById(R.id.conversation_unread)

        /** Draws the row of [jid] again from what is stored. */
        fun refresh() {
            val jid = jid ?: return
            val group = groupOf(jid)
            if (group != null) {
                avatar.setGroup(group)
                name.text = group.name
            } else {
                val contact = Contact.findByAnyJid(AppDatabase.getContactDao(), jid)
                avatar.setContact(contact)
                name.text = contact?.friendlyName ?: jid
            }
            val last = conversation(jid, group != null).orderDesc(MessageDao.Properties.Id).limit(1).unique()
            lastMessage.text = last?.body.orEmpty()
            time.text = last?.created_time?.let { DateUtils.getRelativeTimeSpanString(it.time) } ?: ""
            showUnread()
            itemView.setOnClickListener {
                if (group != null) listener?.onItemClick(group)
                else SingleConversationActivity.Launcher.start(context, jid)
            }
        }

        fun showUnread() {
            val jid = jid ?: return
            val count = conversation(jid, groupOf(jid) != null)
                .where(MessageDao.Properties.Outgoing.eq(false))
                .where(MessageDao.Properties.Group_event.eq(false))
                .where(MessageDao.Properties.Read_time.isNull)
                .count()
            unread.text = count.toString()
            unread.visibility = if (count > 0) View.VISIBLE else View.GONE
        }

        private fun conversation(jid: String, isGroup: Boolean) = AppDatabase.getMessageDao().queryBuilder().apply {
            if (isGroup) where(MessageDao.Properties.Group_jid.eq(jid))
            else {
                whereOr(MessageDao.Properties.Related_jid.eq(jid), MessageDao.Properties.Handle.eq(jid))
                where(MessageDao.Properties.Group_jid.isNull)
            }
        }
    }
}
