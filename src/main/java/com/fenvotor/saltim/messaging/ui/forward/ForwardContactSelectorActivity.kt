/*
 * Lets the user pick chats to forward messages to. onCreate reads the message ids and current chat
 * jid from the intent, themes the screen by portal profile, and fills a ChatListAdapter with the
 * mixed list from buildContactList: heading strings interleaved with Contact and Group rows. The
 * adapter reports selection changes through onItemsChanged, which drives the send button and the
 * selected-count label. The search field rebuilds and filters that list on each keystroke. While
 * resumed, the activity listens on the default EventBus for MessageSendEvent and closes itself
 * when any selected message no longer exists.
 */
package com.fenvotor.saltim.messaging.ui.forward

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextSwitcher
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.broadcast.ChatListAdapter
import com.cascade.secure.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2 as Group
import com.fenvotor.saltim.db.MessageDao
import config.PortalConfig
import calls.events.actions.LongHolder as MessageSendEvent
import app.forward.ActivityClickListener
import com.fenvotor.saltim.ui.activities.BaseActivity
import app.forward.ForwardTextViewFactory
import app.forward.LocaleNameComparator
import app.groupsync.KeyBackupRecipientResolver
import javax.inject.Inject
import app.attachments2.MessageRepository
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import repositories.ContactRepository
import repositories.GroupRepository
import util.setVisible

class ForwardContactSelectorActivity : BaseActivity(), ChatListAdapter.ChatListCallback {

    lateinit var chatsRecycler: RecyclerView
    lateinit var sendFab: FloatingActionButton

    val viewModel: ForwardContactSelectorActivityViewModel by viewModels()

    private lateinit var selectedParticipantsTextSwitcher: TextSwitcher
    private lateinit var toolbarSearchButton: View
    private lateinit var selectedParticipantsString: String
    lateinit var noResultsLayout: View
    lateinit var searchEditText: EditText
    /**
     * Ids of the messages being forwarded, replaced in onCreate from EXTRA_MSG_IDS; onEvent
     * compares their count against the database.
     */
    var messageIds: LongArray = LongArray(0)

    private var currentJid: String? = null
    lateinit var chatAdapter: ChatListAdapter

    /**
     * Set in onCreate only when the current jid names a group flagged as broadcast; stays false
     * for contacts and for empty or missing jids.
     */
    var isBroadcast: Boolean = false

    @Inject
    lateinit var groupRepository: GroupRepository
    @Inject
    lateinit var contactRepository: ContactRepository
    @Inject
    lateinit var messageRepository: MessageRepository
    @Inject
    lateinit var groupChatService: KeyBackupRecipientResolver

    override fun onCreate(savedInstanceState: Bundle?) {

        // Profile-specific background theme
        val isEnvestnet = PortalConfig.getProfileName() == "ENVESTNET"
        val isWabash = PortalConfig.getProfileName() == "WABASH"
        // The theme is set before super.onCreate and setContentView so that the inflated views
        // pick up the profile background; ENVESTNET is checked before WABASH.
        setTheme(
            when {
                isEnvestnet -> R.style.ForwardSelectorBackgroundEnvestnet
                isWabash -> R.style.ForwardSelectorBackgroundWabash
                else -> R.style.AppThemeNoActionBar
            }
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forward_contact_selector)
        // Launcher stores the ids as a long array, which is Serializable, so reading them back
        // through getSerializableExtra yields the same LongArray.
        messageIds = intent.getSerializableExtra("EXTRA_MSG_IDS") as LongArray
        currentJid = intent.getStringExtra("EXTRA_CURRENT_JID")
        // An empty jid is treated like a missing one and skips the group lookup.
        currentJid?.takeIf { it.isNotEmpty() }?.let {
            groupRepository.getGroup(it)?.let { group ->
                if (group.broadcast) {
                    isBroadcast = true
                }
            }
        }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        toolbarSearchButton = findViewById(R.id.toolbarSearchButton)
        selectedParticipantsTextSwitcher = findViewById(R.id.selected_participants_text_switcher)
        selectedParticipantsString = getString(R.string.selected_participants)
        sendFab = findViewById(R.id.sendFab)
        noResultsLayout = findViewById(R.id.no_results_layout)
        chatsRecycler = findViewById(R.id.groupChatRecyclerView)
        chatsRecycler.layoutManager = LinearLayoutManager(this)
        // Keeps up to 100 off-screen row views instead of rebinding them while scrolling.
        chatsRecycler.setItemViewCacheSize(100)
        // The adapter receives heading Strings mixed with Contact and Group objects in display
        // order.
        val contacts = buildContactList()
        chatAdapter = ChatListAdapter(
            this,
            contacts,
            contactRepository,
            groupRepository,
            messageRepository,
            groupChatService
        )
        // Stable ids let RecyclerView keep rows matched to the same items across later setChats
        // calls.
        chatAdapter.setHasStableIds(true)
        chatAdapter.listener = this
        chatsRecycler.adapter = chatAdapter
        sendFab.setOnClickListener(ActivityClickListener(this, 0))
        // searchEditText is assigned a few lines below; the click can only run after onCreate
        // returns, so the field is set by then.
        toolbarSearchButton.setOnClickListener {
            findViewById<View>(R.id.toolbarLayout).setVisible(false)
            searchEditText.setVisible(true)
            searchEditText.requestFocus()
        }

        selectedParticipantsTextSwitcher.setFactory(ForwardTextViewFactory(this))
        // The counter starts at (0) until onItemsChanged updates it.
        selectedParticipantsTextSwitcher.setText("$selectedParticipantsString (0)")
        searchEditText = findViewById(R.id.searchEditText)
        searchEditText.visibility = View.GONE
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(searchTerm: CharSequence, start: Int, before: Int, count: Int) {
                // Clearing the field restores the full list, rebuilt fresh from the repositories,
                // and the length check below then ends the callback.
                if (searchTerm.isEmpty()) {
                    chatAdapter.setChats(buildContactList())
                    noResultsLayout.setVisible(false)
                    chatsRecycler.setVisible(true)
                }
                // One-character terms leave whatever the list last showed; for example, deleting
                // "ab" back to "a" keeps the results for "ab", while typing "a" into an empty
                // field keeps the full list.
                if (searchTerm.length < 2) return
                // Only Contact and Group rows are matched, so heading strings drop out of results,
                // and results show in set iteration order rather than list order.
                val resultContacts = HashSet<Any>()
                // This searches the full list, rebuilt for each term.
                for (contact in buildContactList()) {
                    if (contact is Contact) {
                        // Case-insensitive substring match on name; for example "an" matches both
                        // "Dana" and "ANNA".
                        if (contact.name.contains(searchTerm, true))
                            resultContacts.add(contact)
                    } else if (contact is Group) {
                        if (contact.name.contains(searchTerm, true))
                            resultContacts.add(contact)
                    }
                }
                if (resultContacts.isEmpty()) {
                    // When nothing matches, the no-results view replaces the list, and the adapter
                    // keeps its previous contents.
                    noResultsLayout.setVisible(true)
                    chatsRecycler.setVisible(false)
                } else {
                    chatAdapter.setChats(resultContacts.toMutableList() as ArrayList<Any>)
                    noResultsLayout.setVisible(false)
                    chatsRecycler.setVisible(true)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

    }

    /**
     * Rebuilt from the repositories on every call. Favourites come first under their heading, only
     * if any exist. The recently-contacted heading is always added. Only when EXTRA_CURRENT_JID is
     * present and getRecentChats returns a map do the recent chats, the Groups section and the
     * alphabetical contacts follow. Without a jid the list ends at the recent heading.
     */
    fun buildContactList(): ArrayList<Any> {
        val list = ArrayList<Any>()
        val favContacts = contactRepository.getFavourites()
        if (favContacts.isNotEmpty()) {
            list.add(getString(R.string.favourites))
            for (contact in favContacts) {
                if (contact.hasMessagesCapability()) {
                    list.add(contact)
                }
            }
        }
        list.add(getString(R.string.recently_contacted)) //recent heading.
        // Unlike onCreate, an empty jid is not filtered out here; only null skips the recent,
        // group and alphabetical sections.
        val lastConversationJid = intent.getStringExtra("EXTRA_CURRENT_JID")
        lastConversationJid?.let {
            val chatThreads = messageRepository.getRecentChats(lastConversationJid)
            chatThreads?.let {
                val senderJidList = ArrayList(it.keys)
                val jidContactsList = contactRepository.getContacts() // try to resolve jids with contacts.
                for (jid in senderJidList) {
                    // Group jids resolve through the group repository; other jids resolve only if
                    // they appear in the full contact list and are otherwise dropped.
                    val isGroup = KeyBackupRecipientResolver.isGroupJid(jid)
                    val chatObject: Any? = when {
                        isGroup -> {
                            groupRepository.getGroup(jid)
                        }
                        else -> {
                            val isContact = jidContactsList.any { it.jid == jid }
                            if (!isContact) {
                                null
                            } else {
                                contactRepository.getContact(jid)
                            }
                        }
                    }
                    // Contacts must have messaging capability, while any group found counts,
                    // including broadcast, disbanded or unjoined groups that the Groups section
                    // below leaves out.
                    val valid = when (chatObject) {
                        is Contact -> {
                            if (chatObject.hasMessagesCapability()) {
                                true
                            } else {
                                false
                            }
                        }
                        is Group -> {
                            true
                        }
                        else -> false
                    }
                    if (valid && chatObject != null)
                        list.add(chatObject)
                }
                val contacts = contactRepository.getContacts()
                // first letters that already have a section heading
                val letters = ArrayList<Char>()
                val groups = groupRepository.getGroups()
                if (groups.isNotEmpty()) {
                    //add all groups tag only if there are groups in the db.
                    val filteredGroups = groups.filter {
                        // A group is listed only if it is not broadcast, not disbanded and joined;
                        // the Groups heading appears only when at least one group passes.
                        !it.broadcast && !it.disbanded && it.joined
                    }
                    if (filteredGroups.isNotEmpty()) {
                        list.add(getString(R.string.groups))
                        list.addAll(
                            filteredGroups.sortedWith(
                                LocaleNameComparator<Group>()
                            )
                        )
                    }
                }
                // For contacts Amy, ann and Bob this yields "A", Amy, ann, "B", Bob. A heading is
                // added only the first time its letter appears, so an Alex arriving after Bob
                // would sit under the B heading; sections group correctly only when getContacts
                // returns contacts ordered by friendlyName.
                contacts.forEach { contact ->
                    if (contact.hasMessagesCapability()) {
                        val letter = contact.friendlyName.first().uppercaseChar()
                        if (!letters.contains(letter)) {
                            letters.add(letter)
                            list.add(letter.toString())
                        }
                        list.add(contact)
                    }
                }
            }
        }
        return list
    }

    override fun onItemsChanged() {
        // The send button shows only with at least one selected jid; with two selected, the label
        // ends in "(2)".
        sendFab.setVisible(chatAdapter.selectedJids.isNotEmpty())
        selectedParticipantsTextSwitcher.setText("$selectedParticipantsString (${chatAdapter.selectedJids.size})")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageSendEvent) {
        // Counts the stored message rows whose Id is among messageIds.
        val appDb = AppDatabase.getMessageDao().queryBuilder()
            .where(MessageDao.Properties.Id.`in`(*messageIds.toTypedArray()))
        // Fewer rows than ids means a selected message is gone; for example, 3 ids but a count of
        // 2 shows the toast and closes the screen.
        if (appDb.count() != messageIds.size.toLong()) {
            Toast.makeText(this, "Unable to forward selected message(s).", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow closes the screen; any other item is reported as unhandled.
            android.R.id.home -> finish().let { return true }
            else -> return false
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, so events are delivered only while the screen is in the
        // foreground.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // The check avoids registering the same subscriber twice if onResume runs again without a
        // matching onPause.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    object Launcher {
        /**
         * jid may be null; buildContactList then shows only favourites and the recently-contacted
         * heading.
         */
        fun start(context: Context, messageIds: LongArray, jid: String?)  {
            val intent =
                Intent(context, ForwardContactSelectorActivity::class.java)
            val bundle = Bundle()
            bundle.putLongArray("EXTRA_MSG_IDS", messageIds)
            bundle.putString("EXTRA_CURRENT_JID", jid)
            context.startActivity(intent.putExtras(bundle))
        }
    }

    companion object {
        const val NO_FLAGS = 0x0
    }
}
