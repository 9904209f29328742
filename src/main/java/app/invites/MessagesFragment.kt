/*
 * Shows the conversation list in a RecyclerView backed by a ConversationListAdapter. It reloads
 * the list through MessageFragmentViewModel whenever one of many EventBus events arrives while the
 * fragment is resumed, and results come back through MessageResultObserver, bound in
 * onViewCreated. The toolbar search filters the adapter in place and swaps the list for a
 * no-results layout, while searchQuery holds the active query so refreshMessages can apply it
 * again. Swipes go through an ItemTouchHelper with a SwipeCallback given the repositories, and the
 * burn item asks for confirmation first. The lateinit adapter and repositories must be assigned
 * before onCreate and onCreateView read them.
 */
package app.invites

import android.graphics.PorterDuff
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cascade.secure.R
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.db.Group2 as Group
import com.fenvotor.saltim.ui.viewmodel.MessageFragmentViewModel

import app.attachments2.MessageRepository
import app.broadcast.ConversationListAdapter
import app.burn.BurnManager
import app.groupsync.KeyBackupRecipientResolver
import calls.events.actions.ChannelUpdatedEvent
import calls.events.actions.ConversationsSyncEvent as DataChangedEvent
import calls.events.actions.ThemeChangedEvent as GroupChatUpdatedEvent
import calls.events.actions.GroupUpdatedEvent
import calls.events.actions.JidEvent
import calls.events.actions.LongHolder
import calls.events.actions.MessageRequests
import calls.events.actions.StringHolder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import messageswipe.SwipeCallback
import messageswipe.SwipeListener
import repositories.ContactRepository
import repositories.GroupRepository
import ui.dialogs.ActionClickListener
import ui.dialogs.CancelClickListener
import ui.dialogs.PositiveNegativeColorListener

import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

/**
 * Serves as the adapter's item click listener, set in onCreate.
 */
class MessagesFragment : XmppConnectionService(),
    ConversationListAdapter.OnItemClickListener {
    lateinit var progressBar: ProgressBar
    lateinit var emptyMessagesView: TextView
    lateinit var messagesList: RecyclerView
    /**
     * Null or empty means no search, and refreshMessages filters again only when it is non-empty;
     * it is cleared on submit, on pause and by filterMessages("").
     */
    var searchQuery: String? = ""
    /**
     * Found in onCreateView; filterMessages and search collapse dereference it with !!, so neither
     * may run before the view exists.
     */
    var noResultsLayout: View? = null
    /**
     * Set in onCreate and read in onViewCreated to title the activity.
     */
    var title: String? = null

    /**
     * Must be assigned before onCreate sets its listener, or Kotlin throws
     * UninitializedPropertyAccessException there.
     */
    lateinit var adapter: ConversationListAdapter
    /**
     * Passed to the burn dialog's confirm button.
     */
    lateinit var messageHistory: BurnManager
    /**
     * This and the next two stores, with contactsManager, go to SwipeCallback in onCreateView;
     * contactsManager also maps event senders to contacts.
     */
    lateinit var rosterHelper: GroupRepository
    lateinit var contactsManager: ContactRepository
    lateinit var chatStore: MessageRepository
    lateinit var messageStore: KeyBackupRecipientResolver
    /**
     * Created in onCreate; every getMessages call in this class asks it to load the conversations
     * again.
     */
    lateinit var viewModel: MessageFragmentViewModel
    /**
     * Opens the group conversation for the tapped row's jid.
     */
    override fun onItemClick(group: Group) {
        val i = GroupConversationActivity.newIntent(
            requireActivity(), group.jid
        )
        requireActivity().startActivity(i)
    }

    /**
     * Filters the adapter and records the query. A null query leaves searchQuery null but filters
     * on an empty string. For example, "bob" with no matching rows hides the list and shows
     * no-results, while "" with no rows keeps the list shown.
     */
    fun filterMessages(newText: String?) {
        Timber.v("Filter messages on: $newText")
        this.searchQuery = newText
        Timber.d("CurrentSearchQuery updated: $searchQuery")
        val filterText = newText ?: ""
        getMessagesAdapter().filter(filterText)
        // The full refresh after filtering makes every row bind to the filtered data.
        getMessagesAdapter().notifyDataSetChanged()
        // Exactly one of the list and the no-results layout is visible after each filter; no results is for a
        // search only (an empty text, as the search field's restored state gives, shows the list).
        if (getMessagesAdapter().itemCount <= 0 && filterText.isNotEmpty()) {
            Timber.v("msgAdapter count is 0 or less. Showing no results")
            messagesList.visibility = View.GONE
            noResultsLayout!!.visibility = View.VISIBLE
        } else {
            Timber.v("We have results to show. Hiding no results")
            messagesList.visibility = View.VISIBLE
            noResultsLayout!!.visibility = View.GONE
        }
    }

    fun getMessagesAdapter(): ConversationListAdapter {
        return adapter
    }

    fun refreshMessages() {
        Timber.i("Showing progress in update()")
        // Progress shows only when the adapter holds no summaries and the empty view is hidden, so
        // a list that already has rows reloads without it.
        val summaries = getMessagesAdapter().summaries
        if ((summaries == null || summaries.size <= 0)
            && emptyMessagesView.visibility != View.VISIBLE
        ) {
            Timber.i("Showing progress")
            progressBar.visibility = View.VISIBLE
        }
        viewModel.getMessages()
        // The query is applied again right after the reload request, so an active search keeps
        // filtering the new data.
        if (!searchQuery.isNullOrEmpty()) {
            // We're currently searching messages, so refresh the search query so we update search results
            Timber.i("CurrentSearchQuery not empty. Re-running search as we have updated conversations")
            filterMessages(searchQuery)
        }
    }

    /**
     * Asks for a full reload, then marks one row with the UNREAD_COUNT payload so only that part
     * binds again. For example, jids [a, b, c] with updatedJid b gives position 1, while a jid not
     * in the list gives -1 and no row update.
     */
    fun refreshConversation(updatedJid: String) {
        Timber.i("Update for jid: $updatedJid")
        viewModel.getMessages()
        val conversationAdapter = getMessagesAdapter()
        val position = conversationAdapter.jids.indexOf(updatedJid)
        if (position != -1) {
            conversationAdapter.notifyItemChanged(position, ConversationListAdapter.PayloadType.UNREAD_COUNT)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment's own ViewModelStore.
        viewModel = ViewModelProvider(this)[MessageFragmentViewModel::class.java]
        setHasOptionsMenu(true)
        getMessagesAdapter().listener = this
        title = getString(R.string.messages)
    }

    /**
     * Inflates the messages menu and styles its search view, whose listener filters on every
     * keystroke.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_toolbar_messages, menu)

        val menuItem = menu.findItem(R.id.menu_search)
        menuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            // Collapse reloads the list and clears any filter: filterMessages("") sets searchQuery
            // to "" and shows the list.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                noResultsLayout!!.visibility = View.GONE
                // Reload conversations
                viewModel.getMessages()
                filterMessages("")
                messagesList.visibility = View.VISIBLE
                return true
            }
        })
        val searchView = menuItem.actionView as SearchView
        val searchEditText = searchView.findViewById<View>(androidx.biometric.R.id.search_src_text) as EditText
        searchEditText.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        //Set close button image
        val closeButton = searchView.findViewById<View>(androidx.biometric.R.id.search_close_btn) as ImageView
        closeButton.setImageResource(R.drawable.ic_clear)
        closeButton.setColorFilter(
            ContextCompat.getColor(
                requireActivity(),
                R.color.secondaryLight
            ), PorterDuff.Mode.SRC_IN
        )
        // A view keeps a single click listener, so this replaces the close button's own handling
        // with MessageSearchClearListener.
        closeButton.setOnClickListener(MessageSearchClearListener(this, searchEditText))

        val searchAutoCompleteWidget =
            (searchView.getChildAt(0) as LinearLayout).getChildAt(2) as LinearLayout
        // Walks SearchView's internal child layout by index; any cast throws ClassCastException if
        // that layout differs.
        val searchAutoCompleteLayout = searchAutoCompleteWidget.getChildAt(1) as LinearLayout
        val autoCompleteSearchView =
            searchAutoCompleteLayout.getChildAt(0) as SearchView.SearchAutoComplete

        //Set hint text
        autoCompleteSearchView.hint = getString(R.string.search) + "..."

        //Force keyboard
        searchEditText.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        // The keyboard's action key becomes a search key.
        searchEditText.imeOptions = EditorInfo.IME_ACTION_SEARCH

        //Listen to changes in the textfield
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submit clears searchQuery but keeps the filtered rows, so a later refreshMessages
            // does not filter again; true marks the submit as handled.
            override fun onQueryTextSubmit(query: String): Boolean {
                searchQuery = ""
                return true
            }

            // Each keystroke filters; returning false keeps the SearchView's default handling.
            override fun onQueryTextChange(newText: String): Boolean {
                filterMessages(newText)
                return false
            }
        })
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_messages, container, false)

        progressBar = view.findViewById(R.id.progress)
        emptyMessagesView = view.findViewById(R.id.emptyMessages)
        noResultsLayout = view.findViewById(R.id.no_results_layout)
        // Set adapter.
        messagesList = view.findViewById(R.id.messagesRecycler)
        messagesList.layoutManager = LinearLayoutManager(context)
        // The list shows the shared adapter itself, so filtering the adapter changes what is on
        // screen.
        messagesList.adapter = getMessagesAdapter()

        // Support swipe-to-delete.
        val swipeCallback = SwipeCallback(
            requireContext(),
            SwipeCallbackImpl(this),
            contactsManager,
            chatStore,
            rosterHelper,
            messageStore
        )
        val itemTouchHelper = ItemTouchHelper(swipeCallback)
        // Swipe gestures on rows are handled by SwipeCallback through this helper.
        itemTouchHelper.attachToRecyclerView(messagesList)

        // Performance optimisations
        messagesList.setHasFixedSize(true)
        // Keeps up to 100 off-screen rows bound, so scrolling back to them needs no new bind.
        messagesList.setItemViewCacheSize(100)
        messagesList.isDrawingCacheEnabled = true
        messagesList.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH

        // Disable Animator
        messagesList.itemAnimator = null
        return view
    }

    /**
     * Like most handlers here, this runs on the main thread and only asks the view model to
     * reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(action: MessageRequests.NamedAction?) {
        viewModel.getMessages()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChannelUpdatedEvent?) {
        Timber.d("roomsUpdated")
        refreshMessages()
    }

    /**
     * No thread mode is given, so this runs on the thread that posts the event. For a direct
     * message the sender contact is looked up by event.body, and that row refreshes only if a
     * contact is found; a group message refreshes the group_jid row.
     */
    @Subscribe
    fun onMPopMessageReceived(event: MessageRequests.ForwardRequest) {
        if (!event.conversation.isGroupMessage) {
            val sender = contactsManager.getContact(event.body)
            sender?.let { it ->
                refreshConversation(it.jid)
                viewModel.getMessages()
            }
        } else {
            refreshConversation(event.conversation.group_jid)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageReadEvent(event: MessageRequests.ReactionRequest?) {
        refreshMessages()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle presses on icons in the Toolbar.
        return if (item.itemId == R.id.burn_item) {
            // Create the custom alert dialog.
            val activity = activity
            // setCancelable(false) below means back or an outside touch cannot dismiss the dialog,
            // so only its buttons close it.
            val deleteAlert: AlertDialog.Builder =
                AlertDialog.Builder(activity!!, R.style.CustomAppCompatAlertDialog)
            deleteAlert.setTitle(R.string.dialog_burn_message_history)
            deleteAlert.setMessage(R.string.clear_message_logs_confirm_message)
            deleteAlert.setPositiveButton(R.string.confirm, ActionClickListener(messageHistory))
            deleteAlert.setNegativeButton(R.string.cancel, CancelClickListener())
            deleteAlert.setCancelable(false)
            val dialog = deleteAlert.create()
            // Button colours are applied once the dialog is shown, when its buttons exist.
            dialog.setOnShowListener(PositiveNegativeColorListener(dialog, activity!!))
            dialog.show()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // onResume registers again, and EventBus register throws if called twice without an
        // unregister, so the two calls must stay paired.
        EventBus.getDefault().unregister(this)
        searchQuery = "" // Reset last query when we leave fragment
        //Reload conversations
        viewModel.getMessages()
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
        // Events are not received while paused, so each resume reloads.
        refreshMessages()
    }

    /**
     * The observer is bound to viewLifecycleOwner, so it stops receiving results once the view is
     * destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set the correct title
        requireActivity().title = title

        // When we receive results from the repository, update the UI.
        viewModel.result.observe(viewLifecycleOwner, MessageResultObserver(this))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageRequests.ConversationDelete?) {
        viewModel.getMessages()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageRequests.ConversationArchive?) {
        viewModel.getMessages()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MessageRequests.MessageAction?) {
        // Acts only when messages are enabled and the action is a ConversationRead. A direct
        // conversation refreshes the row of the contact found from related_jid, a group
        // conversation refreshes its group_jid row, and a conversation may match both checks.
        if (viewModel.preferenceService.areMessagesEnabled()) {
            if (event is MessageRequests.ConversationRead) {
                Timber.d("messageEvent.Update : MessageReceived")
                val conversation = event.conversation
                val jid = conversation.related_jid
                val contact = contactsManager.getContact(jid)
                // Refresh the row to be able to show the updated unread count.
                if (conversation.isP2PMessage && contact != null) {
                    refreshConversation(contact.jid)
                }
                // Refresh the row to be able to show the updated unread count.
                if (conversation.isGroupMessage) {
                    refreshConversation(conversation.group_jid)
                }
                viewModel.getMessages()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageRequests.ConversationMute) {
        // An event with no conversation is ignored.
        if (event.conversation != null) {
            Timber.i("MessageEvent.MessageEdited received. event = $event")
            refreshMessages()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GroupUpdatedEvent?) {
        Timber.v("updateCalled rosterUpdated")
        refreshMessages()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GroupChatUpdatedEvent?) {
        Timber.d("GroupChatEvent.Update")
        Timber.v("updateCalled groupUpdated")
        refreshMessages()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LongHolder?) {
        refreshMessages()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: JidEvent?) {
        refreshMessages()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: StringHolder?) {
        refreshMessages()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MessageRequests.NoOpAction?) {
        refreshMessages()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DataChangedEvent?) {
        refreshMessages()
    }

    /**
     * Priority 2 delivers this ahead of lower-priority main-thread subscribers to the same event.
     */
    @Subscribe(
        priority = 2,
        threadMode = ThreadMode.MAIN
    )
    fun onEventMainThread(event: MessageRequests.ConversationRead?) {
        if (viewModel.preferenceService.areMessagesEnabled()) {
            refreshMessages()
        }
    }

    /** What the swipes on the list act on: this fragment (SwipeTouchListener reads its list and stores). */
    class SwipeCallbackImpl(val fragment: MessagesFragment) : SwipeListener
}
