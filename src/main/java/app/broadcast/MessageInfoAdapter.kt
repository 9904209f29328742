/*
 * Shows message receipts as a sectioned list. setReceipts flattens a map keyed by status name into
 * items, where each String label is a header followed by StatusItem rows. getItemViewType picks
 * the holder by item class, and onBindViewHolder fills in header icons and margins, or a row's
 * name, time and avatar. Group rows can expand to show every status time, and long presses show a
 * toast about the stored session. Until setReceipts runs, the list is empty.
 */
package app.broadcast

import android.app.Activity
import android.content.res.Resources
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.cascade.secure.R
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import messaging.sendErrors
import preferences.PreferenceService
import app.messages.MessageInfo
import repositories.GroupMemberRepository
import timber.log.Timber
import utils.formatTime
import java.util.Collections

class MessageInfoAdapter(
    private val context: Activity,
    private val preferenceService: PreferenceService,
    private val sessionRepository: OlmSessionRecordRepository,
    private val groupMemberRepository: GroupMemberRepository
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Header
    private val sentLabel = context.getString(R.string.msg_status_sent)
    /**
     * Headers are later matched against these strings by equality, so the header icon depends on
     * the label text.
     */
    private val deliveredLabel = context.getString(R.string.msg_status_delivered)
    private val readLabel = context.getString(R.string.msg_status_read)
    private val queuedLabel = context.getString(R.string.msg_status_queued)

    /**
     * This list mixes Strings (headers) and StatusItems (rows). It is replaced wholesale, never
     * edited in place.
     */
    private var items: ArrayList<Any> = arrayListOf()

    /**
     * Sections always come out in the order Read, Delivered, Sent, Queued, and other keys are
     * ignored. Read is skipped when hide_read_delivery_receipts is true. For example, {"Sent": [a,
     * b], "Read": [c]} gives [readLabel, Read c, sentLabel, Sent a, Sent b]. A key that maps to an
     * empty or null list still adds its header.
     */
    fun setReceipts(statuses: HashMap<String, List<MessageInfo>>) {

        val receiptHeaderList: ArrayList<Any> = arrayListOf()
        // The wrapper reads the same map the caller passed and takes its lock for each lookup.
        val statusMap = Collections.synchronizedMap(statuses)

        if (statusMap.containsKey("Read") && !preferenceService.getBoolean("hide_read_delivery_receipts", false)) {
            receiptHeaderList.add(readLabel)
            statusMap["Read"]?.forEach { receipt ->
                receiptHeaderList.add(StatusItem("Read", receipt))
            }
        }

        if (statusMap.containsKey("Delivered")) {
            receiptHeaderList.add(deliveredLabel)
            statusMap["Delivered"]?.forEach { receipt ->
                receiptHeaderList.add(StatusItem("Delivered", receipt))
            }
        }

        if (statusMap.containsKey("Sent")) {
            receiptHeaderList.add(sentLabel)
            statusMap["Sent"]?.forEach { receipt ->
                receiptHeaderList.add(StatusItem("Sent", receipt))
            }
        }

        if (statusMap.containsKey("Queued")) {
            receiptHeaderList.add(queuedLabel)
            statusMap["Queued"]?.forEach { receipt ->
                receiptHeaderList.add(StatusItem("Queued", receipt))
            }
        }

        items = receiptHeaderList
        // Forces a full rebind, since the item positions may all have shifted.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    override fun getItemViewType(position: Int): Int {
        // Any String counts as a header, which is why onBindViewHolder can cast by holder type.
        return if (items[position] is String) HEADER_VIEW_TYPE else REGULAR_VIEW_TYPE
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is HeaderViewHolder) {
            val text = item as String
            val firstItem = position == 0
            holder.titleView.text = text
            // Queued and any unknown label fall back to the sent icon.
            val iconId = when (text) {
                readLabel -> R.drawable.ic_status_read
                deliveredLabel -> R.drawable.ic_status_delivered
                sentLabel -> R.drawable.ic_status_sent
                else -> R.drawable.ic_status_sent
            }
            holder.iconView.setImageResource(iconId)
            // The holder's own params object is changed and reassigned on each bind. Both branches
            // set the margin because holders are recycled between first and later positions.
            val params = holder.marginParams
            if (firstItem) {
                params.setMargins(0, 0, 0, 0)
            } else {
                // Converts 10 dp to pixels with the system density; for example, at density 2.0 it
                // is 20 px.
                params.setMargins(0, (10 * Resources.getSystem().displayMetrics.density).toInt(), 0, 0)
            }
            holder.headerLayout.layoutParams = params
        }
        else if (holder is MessageInfoViewHolder) {
            val statusItem = item as StatusItem
            val messageInfo = statusItem.message
            val group = messageInfo.group
            val readAt = messageInfo.readAt
            val deliveredAt = messageInfo.deliveredAt
            val sentAt = messageInfo.sentAt

            // Only show all the receipt information for group messages
            val timeView = holder.timeView
            // For one-to-one rows, the click listener is cleared and the per-status layout is
            // hidden, which undoes anything a recycled group row left behind. Long-pressing the
            // whole row shows session info.
            if (group == null) {
                timeView.gravity = Gravity.START
                timeView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                holder.groupTextLayout.visibility = View.GONE
                holder.itemView.setOnClickListener(null)
                holder.itemView.setOnLongClickListener {
                    holder.showSessionInfo(statusItem.message)
                    true
                }
            }
            else {
                holder.nameView.visibility = View.VISIBLE
                holder.bindSenderName(messageInfo)

                timeView.gravity = Gravity.END
                timeView.textAlignment = View.TEXT_ALIGNMENT_VIEW_END

                // A missing timestamp shows as "-".
                holder.sentTimeView.text = sentAt?.let { formatTime(sentAt.time) } ?: "-"
                holder.deliveredTimeView.text = deliveredAt?.let { formatTime(deliveredAt.time) } ?: "-"
                holder.readTimeView.text = readAt?.let { formatTime(readAt.time) } ?: "-"

                // Tapping the row shows or hides the per-status times
                holder.itemView.setOnClickListener {
                    holder.groupTextLayout.visibility =
                        if (holder.groupTextLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                }
                // In group rows only the name reacts to a long press, so a tap on the rest of the
                // row still toggles the times.
                holder.nameView.setOnLongClickListener {
                    holder.showSessionInfo(messageInfo)
                    true
                }
            }

            // Extract and format the time to be displayed
            val time = when (statusItem.type) {
                "Read" -> readAt?.time
                "Delivered" -> deliveredAt?.time
                "Sent" -> sentAt?.time
                "Queued" -> messageInfo.queuedAt?.time
                else -> null
            }
            timeView.text = time?.let { formatTime(time) } ?: ""

            // Load an avatar for the message: our own for incoming messages, otherwise the contact's or their group member's
            val messageIsIncoming = messageInfo.isIncoming
            val avatarView = holder.avatarView

            // If neither a contact nor a group member is found, avatarView keeps whatever it last
            // showed.
            if (messageIsIncoming) {
                Timber.i("ALEX-QT -> Message is incoming, displaying my own avatar")
                avatarView.showSelfAvatar()
            } else {
                val loadedContact = messageInfo.contact
                if(loadedContact != null) {
                    Timber.i("ALEX-QT -> Message is outgoing. Found contact and will show their avatar")
                    avatarView.setContact(loadedContact)
                }
                else {
                    // if we can't find their contact record, check for their group member record
                    Timber.i("ALEX-QT -> Message is outgoing. Cannot find their contact. Checking for GroupMember record")
                    // The member lookup uses the group jid, which is null for one-to-one rows,
                    // together with the sender's jid.
                    val loadedMember = groupMemberRepository.findMember(messageInfo.group?.jid, messageInfo.jid)
                    if(loadedMember != null){
                        Timber.i("ALEX-QT -> Message is outgoing. Found GroupMember record, will try to load avatar from it")
                        avatarView.showMemberAvatar(loadedMember)
                    }
                }
            }

            // This sets the name for every row, including one-to-one rows that skip the group
            // branch.
            holder.bindSenderName(messageInfo)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType comes from getItemViewType, so header holders only ever receive String items.
        return when (viewType) {
            HEADER_VIEW_TYPE -> HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.row_msg_info_header, parent, false))
            else -> MessageInfoViewHolder(LayoutInflater.from(context).inflate(R.layout.row_message_info, parent, false))
        }
    }

    /* View Holders */

    inner class HeaderViewHolder(
        itemView: View
    ): RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.header_title)
        val iconView: ImageView = itemView.findViewById(R.id.header_image)
        val headerLayout: ConstraintLayout = itemView.findViewById(R.id.header_layout)
        /**
         * The cast requires header_layout's parent to supply margin params. It is taken once and
         * reused on every bind.
         */
        val marginParams: ViewGroup.MarginLayoutParams = headerLayout.layoutParams as ViewGroup.MarginLayoutParams
    }

    inner class MessageInfoViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val messageInfoLayout: ConstraintLayout = itemView.findViewById(R.id.message_info_layout)
        val nameView: TextView = itemView.findViewById(R.id.name)
        val timeView: TextView = itemView.findViewById(R.id.time)
        val groupTextLayout: RelativeLayout = itemView.findViewById(R.id.group_text_info_layout)
        val sentTimeView: TextView = itemView.findViewById(R.id.sent_time_text)
        val deliveredTimeView: TextView = itemView.findViewById(R.id.delivered_time_text)
        val readTimeView: TextView = itemView.findViewById(R.id.read_time_text)
        val avatarView: AvatarViewGroup = itemView.findViewById(R.id.avatar)

        /**
         * Incoming messages are labeled "you". Otherwise the name is the contact's name, or
         * failing that the group member's nickname. If neither exists, the text is left as it was.
         */
        fun bindSenderName(messageInfo: MessageInfo) {
            if (messageInfo.isIncoming) {
                nameView.text = context.getString(R.string.you)
            } else {
                val contact = messageInfo.contact

                if (contact != null) {
                    nameView.text = contact.name
                } else {
                    val groupMember = groupMemberRepository.findMember(messageInfo.group?.jid, messageInfo.jid)
                    if (groupMember != null) {
                        nameView.text = groupMember.nickname
                    }
                }
            }
        }

        /**
         * Shows one of three toasts: no session for the jid, a session with no entry in
         * sendErrors, or a session with an entry. Any exception is logged and no toast is shown.
         */
        fun showSessionInfo(messageInfo: MessageInfo) {
            try {
                val session = sessionRepository.getSessionByJid(messageInfo.jid)
                val hasOlmSession = session != null
                // The short-circuit means sendErrors is only queried when a session exists. It is
                // keyed by the session's identifier.
                val hasSentErrorMessage = hasOlmSession && sendErrors.containsKey(session?.sessionIdentifier())

                if (!hasOlmSession) {
                    Toast.makeText(itemView.context, "No session with this user", Toast.LENGTH_SHORT).show()
                } else {
                    if (hasOlmSession && !hasSentErrorMessage) {
                        Toast.makeText(itemView.context, "Session and have not sent error", Toast.LENGTH_SHORT).show()
                    } else if (hasOlmSession){
                        Toast.makeText(itemView.context, "Session and have sent error", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch(e: Exception) {
                Timber.e("Failed to lookup session info for contact")
            }
        }
    }

    /**
     * Pairs a receipt with the status key it was listed under, which picks the timestamp shown in
     * its row.
     */
    inner class StatusItem(
        val type: String,
        val message: MessageInfo)

    /**
     * These are the two view types, returned by getItemViewType and switched on in
     * onCreateViewHolder.
     */
    companion object {
        private const val HEADER_VIEW_TYPE: Int = 0
        private const val REGULAR_VIEW_TYPE: Int = 1
    }
}
