/*
 * Builds and shows a selectable, sectioned list of chats. String and Char entries are shown as
 * section headers, and Contact and Group entries as rows with a checkbox. The list comes either
 * from a saved list passed to the constructor or from buildChatList, which queries the contact,
 * group and message repositories; setChats swaps it in and redraws. getItemViewType maps each
 * entry's runtime type to a view type, and onCreateViewHolder inflates either a header row or a
 * data-bound selectable row for it. A tap on a row toggles its jid in selectedJids and then
 * notifies listener.
 */
package app.broadcast

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.attachments2.MessageRepository
import config.PortalConfig
import com.cascade.secure.databinding.RowMessageSelectableBinding as DefaultDescriptionFactory
import app.groupsync.KeyBackupRecipientResolver
import repositories.ContactRepository
import repositories.GroupRepository
import com.cascade.secure.R
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.ContactDao
import com.fenvotor.saltim.db.Group2 as Group
import com.fenvotor.saltim.db.GroupDao
import timber.log.Timber
import java.util.HashSet

/**
 * savedInstanceState is read only in init; a non-empty list is shown as it is, and any entry in it
 * that is neither a Group nor a Contact is rendered as a header through toString.
 */
class ChatListAdapter(
    private val context: Context,
    savedInstanceState: ArrayList<Any>?,
    private val repository: ContactRepository,
    private val contactLookup: GroupRepository,
    private val preferences: MessageRepository,
    private val chatTypeHelper: KeyBackupRecipientResolver
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigned in init through setChats, so it is set before any RecyclerView callback reads it.
     */
    internal lateinit var chatList: List<Any>
    /**
     * Called after each tap changes the selection; when null, taps still change selectedJids but
     * no one is notified.
     */
    var listener: ChatListCallback? = null
    /**
     * Jids of checked rows, kept in the adapter so checks survive view recycling and are restored
     * in bind. Entries with the same jid, such as a contact listed under favourites and again
     * under its letter, share one check.
     */
    val selectedJids = HashSet<String>()

    interface ChatListCallback {
        fun onItemsChanged()
    }

    init {
        val groupId =
            if (isEnvestnetProfile()) R.drawable.ic_conversation_group_envestnet
            else if (PortalConfig.getProfileName() == "WABASH") R.drawable.ic_conversation_group_wabash
            else R.drawable.ic_conversation_group
        AppCompatResources.getDrawable(context, groupId)

        val singleId =
            if (isEnvestnetProfile()) R.drawable.ic_conversation_group_envestnet
            else if (PortalConfig.getProfileName() == "WABASH") R.drawable.ic_conversation_group_wabash
            else R.drawable.ic_conversation_group
        AppCompatResources.getDrawable(context, singleId)

        // A null or empty saved list falls back to a fresh query, so an empty list is never
        // restored as it is.
        val chatData = if (savedInstanceState != null && savedInstanceState.isNotEmpty()) {
            savedInstanceState
        } else {
            buildChatList()
        }
        setChats(chatData)
    }

    internal fun isEnvestnetProfile(): Boolean {
        return PortalConfig.getProfileName() == "ENVESTNET"
    }

    /**
     * Returns a flat list of up to three sections: favourites under the favourites string, only if
     * there are any; then recent chats under the recently-contacted string; then all non-broadcast
     * groups and all contacts, sorted by name, with a Char header before the first entry of each
     * initial letter.
     */
    internal fun buildChatList(): ArrayList<Any> {
        val chats = ArrayList<Any>()

        val favs = repository.getFavourites()
        if (favs.isNotEmpty()) {
            chats.add(context.resources.getString(R.string.favourites))
            // The header depends on the unfiltered favourites, so it is added even when the filter
            // drops every favourite.
            chats.addAll(favs.filter { it.hasMessagesCapability() })
        }

        // Unlike the favourites header, this header is added even when there are no recent chats.
        chats.add(context.resources.getString(R.string.recently_contacted))
        val recents = preferences.getRecentChats("")

        val hiddenJids = ArrayList<String>()

        // Hidden contacts are left out of the recent chats
        val hidden = repository.dao.queryBuilder()
            .where(ContactDao.Properties.Hidden.eq(true))
            .list()
        if (hidden.isNotEmpty()) {
            hiddenJids.addAll(hidden.map { it.jid })
        }

        // Only the keys of the recent-chats map are used, as jids, and hidden ones are dropped.
        val recentJids = ArrayList(recents.keys.filter { it !in hiddenJids })

        // Walks the kept jids in the reverse of the map's key order; reversed() returns a new list
        // and leaves recentJids unchanged.
        recentJids.reversed()
            .forEach { jid ->
                val chatItem: Any? = if (KeyBackupRecipientResolver.isGroupJid(jid)) {
                    // Lookup group
                    this.contactLookup.getGroup(jid)
                } else {
                    // Lookup contact
                    this.repository.getContact(jid)
                }

                if (chatItem != null) {
                    // Add groups, and contacts that can message
                    if (chatItem is Contact && chatItem.hasMessagesCapability() || chatItem is Group) {
                        chats.add(chatItem)
                    }
                } else {
                    // A jid with no stored group or contact is only logged and skipped.
                    Timber.d("Could not find chat for: $jid")
                }
            }

        // Add contacts/groups
        val contacts = AppDatabase.getGroupDao().queryBuilder()
            .where(GroupDao.Properties.Broadcast.eq(false))
            .list()
        val allEntries = ArrayList<Any>()
        allEntries.addAll(contacts)
        allEntries.addAll(repository.getContacts())

        // The list is sorted only when it holds at least two entries, and GroupNameComparator
        // compares them with case-sensitive String order.
        val bySorted = !allEntries.isEmpty() && allEntries.size > 1
        if (bySorted) {
            allEntries.sortWith(GroupNameComparator<Any>())
        }

        // Tracks letters that already have a header. For example, sorted entries Alex, Anna and
        // Ben produce 'A', Alex, Anna, 'B', Ben.
        val foundChars = ArrayList<Char>()
        for (item in allEntries) {
            if (item is Contact) {
                // A contact that cannot message is skipped here, so it never adds a letter to
                // foundChars.
                if (item.hasMessagesCapability()) {
                    // The header letter is taken from friendlyName, while the sort used name.
                    val c = item.friendlyName.first().uppercaseChar()
                    if (!foundChars.contains(c)) {
                        foundChars.add(c)
                        chats.add(c)
                    }
                    chats.add(item)
                }
            } else if (item is Group) {
                val c = item.name.first().uppercaseChar()
                if (!foundChars.contains(c)) {
                    foundChars.add(c)
                    chats.add(c)
                }
                chats.add(item)
            }
        }

        return chats
    }

    /**
     * Keeps the given list reference rather than a copy, then redraws every row with no per-item
     * animation.
     */
    internal fun setChats(newChatList: List<Any>) {
        this.chatList = newChatList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = chatList.size

    /**
     * The id is derived from the entry's hashCode, so two entries with equal hash codes get the
     * same id.
     */
    override fun getItemId(position: Int): Long {
        val item = chatList[position]
        return item.hashCode().toLong()
    }

    /**
     * Returns 0 for a Group, 1 for a Contact and 2 for anything else, which here means the String
     * and Char headers. The create and bind methods only tell 2 apart from the rest.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            chatList[position] is Group -> 0
            chatList[position] is Contact -> 1
            else -> 2
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            2 -> {
                val headerHolder = holder as HeaderViewHolder
                // Both kinds of header are shown through toString: the section string itself, or
                // the single letter.
                val header = chatList[position].toString()
                // Colors are set only for the two named profiles; any other profile keeps the
                // colors of its inflated layout.
                when {
                    isEnvestnetProfile() -> {
                        headerHolder.titleView.setTextColor(context.getColor(R.color.accent_envestnet))
                        headerHolder.titleView.setBackgroundColor(context.getColor(R.color.secondary_envestnet))
                    }
                    PortalConfig.getProfileName() == "WABASH" -> {
                        headerHolder.titleView.setTextColor(context.getColor(R.color.accent_wabash))
                        headerHolder.titleView.setBackgroundColor(context.getColor(R.color.secondary))
                    }
                }
                headerHolder.titleView.text = header
            }
            else -> {
                if (chatList[position] is Group) {
                    (holder as ContactViewHolder).bind(chatList[position])
                } else {
                    (holder as ContactViewHolder).bind(chatList[position])
                }
            }
        }
    }

    /**
     * Type 2 gets a header layout chosen by profile, while types 0 and 1 share the data-bound
     * selectable row, so groups and contacts both use ContactViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 2) {
            val layout = when {
                isEnvestnetProfile() -> R.layout.row_alpha_header_envestnet
                PortalConfig.getProfileName() == "WABASH" -> R.layout.row_alpha_header_wabash
                else -> R.layout.row_alpha_header
            }
            val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            HeaderViewHolder(v)
        } else {
            val inflater = LayoutInflater.from(parent.context)
            val binding = DataBindingUtil.inflate<DefaultDescriptionFactory>(
                inflater,
                R.layout.row_message_selectable,
                parent,
                false
            )
            ContactViewHolder(binding)
        }
    }

    /**
     * The class is inner so that bind can reach the adapter's selectedJids, listener and context.
     */
    inner class ContactViewHolder(val binding: DefaultDescriptionFactory) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Holds the jid of the entry bound most recently; every bind sets it before the click
         * listener can read it.
         */
        lateinit var jid: String

        init {
            // The checkbox only mirrors selectedJids, and a tap anywhere on the row does the
            // toggling.
            binding.checkBox.isClickable = false
            binding.viewModel = ChatRowViewModel()
        }

        fun bind(item: Any?) {
            if (item == null) return
            // Only this profile sets a white background, and other profiles leave the background
            // alone.
            if (isEnvestnetProfile()) {
                binding.root.setBackgroundColor(context.getColor(R.color.white))
            }
            if (item is Contact) {
                binding.title.text = item.friendlyName
                binding.viewModel?.bindContact(item)
                jid = item.jid
            } else {
                // Any entry that is not a Contact is cast to Group. getItemViewType routes the
                // headers elsewhere, so a header never reaches this cast.
                item as Group
                binding.title.text = item.name
                binding.viewModel?.bindGroup(item)
                jid = item.jid
            }
            // Each bind sets a new listener, which reads jid when clicked and so acts on the entry
            // bound most recently.
            itemView.setOnClickListener {
                // remove returns false when the jid was not selected, in which case it is added.
                // For example, the first tap on "x" selects it and a second tap unselects it.
                // Other rows with the same jid show the change only when they are bound again.
                if (!selectedJids.remove(jid)) selectedJids.add(jid)
                binding.checkBox.isChecked = selectedJids.contains(jid)
                listener?.onItemsChanged()
            }
            // Restores the check on a recycled holder, which may still show the previous entry's
            // state.
            binding.checkBox.isChecked = selectedJids.contains(jid)
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The title id comes from the androidx.media R class, so each header layout is searched
         * for a TextView with that id.
         */
        val titleView = itemView.findViewById<TextView>(androidx.media.R.id.title)
    }
}
