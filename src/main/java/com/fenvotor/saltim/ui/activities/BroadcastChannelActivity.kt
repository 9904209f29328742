package com.fenvotor.saltim.ui.activities

import app.broadcast.BroadcastMessageAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.ScrollToInsertedRunnable
import base.ServiceBaseActivity
import com.cascade.secure.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.broadcast.BroadcastNotifier
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.ui.viewmodel.BroadcastChannelActivityViewModel
import com.cascade.secure.databinding.ActivityBroadcastChannelBinding
import calls.events.actions.ChannelUpdatedEvent
import calls.events.actions.ConversationEvent
import calls.events.actions.GroupEvent2
import calls.events.actions.MessageEvent
import calls.events.actions.MessageRequests
import app.attachments.FileService
import app.calls.conference.FabClickListener
import broadcast.BroadcastMessageService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import repositories.AttachmentRepository
import repositories.GroupRepository
import timber.log.Timber
import views.ViewUtils2
import java.util.Date
import javax.inject.Inject

/**
 * Shows one broadcast channel, chosen by the JID passed in the "EXTRA_JID" extra.
 */
class BroadcastChannelActivity : ServiceBaseActivity() {

    // ViewModels
    val viewModel: BroadcastChannelActivityViewModel by viewModels()

    // Services
    @Inject
    lateinit var fileService: FileService
    @Inject
    lateinit var groupRepository: GroupRepository
    @Inject
    lateinit var attachmentRepository: AttachmentRepository
    @Inject
    lateinit var broadcastMessageService: BroadcastMessageService

    // View
    lateinit var activityBroadcastChannelBinding: ActivityBroadcastChannelBinding
    lateinit var adapter: BroadcastMessageAdapter
    private lateinit var fab: FloatingActionButton

    // Data
    private var currentGroup: Group2? = null
    private var groupJid: String? = null

    override fun onBackPressed() {
        super.onBackPressed()
        // Stops any message audio that is still playing when the user leaves the screen.
        adapter.mediaPlayer?.stop()
        adapter.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        SaltIMApplication.instance
        setTheme(SaltIMApplication.getAppTheme())
        super.onCreate(savedInstanceState)

        activityBroadcastChannelBinding = ActivityBroadcastChannelBinding.inflate(layoutInflater)
        setContentView(activityBroadcastChannelBinding.root)

        // Retrieve intent extras
        val bundle = intent.extras
        // If the extra is missing, onResume loads no group and currentGroup stays null.
        groupJid = bundle?.getString("EXTRA_JID")

        // Right-to-left layout for a specific application id
        if ("com.cascade.secure".equals("com.dp.communicator", ignoreCase = true)) {
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        fab = findViewById(R.id.fab)
        fab.setOnClickListener(FabClickListener(this, 1))

        // Setup message list, adapter and scroll-to-bottom logic
        val canForwardPreference = viewModel.preferenceService.canForward()
        adapter = BroadcastMessageAdapter(fileService, viewModel.preferenceService, canForwardPreference, ArrayList(), lifecycle, false, attachmentRepository, groupRepository, broadcastMessageService)

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.stackFromEnd = true
        // With reverseLayout, position 0 is drawn at the bottom. DeferredTask scrolls to position
        // 0 for that reason.
        linearLayoutManager.reverseLayout = true

        activityBroadcastChannelBinding.broadcastRecycler.layoutManager = linearLayoutManager
        activityBroadcastChannelBinding.broadcastRecycler.adapter = adapter

        // Listeners for LiveData state
        viewModel.isLoading.observe(this, Observer { shouldCancel ->
            Timber.i("shouldCancelNotifications: $shouldCancel")
            // Notification id 0 is cancelled only when the observed value is true.
            if (shouldCancel) {
                NotificationHelper.cancelNotification(0, this)
            }
        })

        viewModel.loadBroadcasts()

        // Listener for local broadcast messages
        viewModel.messages.observe(this, Observer { newMessages ->

            // Update adapter messages and refresh view
            adapter.messages = ArrayList(newMessages)
            // The whole list is replaced, so no per-item change can be reported.
            adapter.notifyDataSetChanged()

            // Hide/Show 'no broadcasts' text
            val textView = activityBroadcastChannelBinding.noBroadcastsText
            if (adapter.messages.size > 0) {
                ViewUtils2.hide(textView)
            } else {
                ViewUtils2.show(textView)
            }

            // Mark received messages as read and send broadcast notification
            newMessages
                .filter { it.readAt == null && !it.outgoing }
                .forEach {
                    // Only unread incoming messages are stamped, stored and reported. A message
                    // observed again already has readAt set, so it is not reported twice.
                    it.readAt = Date()
                    it.update()
                    BroadcastNotifier.notifyRead(it)
                }
        })
    }

    /**
     * Add the incoming broadcast message to the view
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    fun onEvent(action: MessageRequests.ChatReactAction) {
        val message = action.chat
        if (message.groupJid == currentGroup?.jid) {
            Handler(mainLooper).post {
            // Add to the adapter if not contained yet
            if (!adapter.messages.contains(message)) {
                // contains() was false, so indexOf returns the new last index. With 5 messages
                // already in the list, the new one sits at 5.
                adapter.messages.add(message)
                val insertedPosition = adapter.messages.indexOf(message)
                val lastVisiblePosition = (activityBroadcastChannelBinding.broadcastRecycler.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // POSTING mode runs on the poster's thread, so the scroll is posted to the main
                // looper.
                Handler(mainLooper).post(ScrollToInsertedRunnable(this, insertedPosition, lastVisiblePosition))

                // Mark received messages as read and send broadcast notification
                val messageJid = message.groupJid
                // Marks the whole channel as read in the view model, on top of stamping this one
                // message.
                viewModel.markReadMessages(messageJid)
                if (message.readAt == null && !message.outgoing) {
                    message.readAt = Date()
                    message.update()
                    BroadcastNotifier.notifyRead(message)
                }
            } else {
                // An edit of a shown post: its row shows the post as it is stored now.
                val index = adapter.messages.indexOf(message)
                adapter.messages[index] = message
                Handler(mainLooper).post { adapter.notifyItemChanged(index) }
            }

            // Hide/Show 'no broadcasts' text
            activityBroadcastChannelBinding.noBroadcastsText.visibility = if (adapter.messages.isEmpty()) View.VISIBLE else View.GONE
            }
        }

        // Stop the event from reaching lower-priority subscribers unless it's an alert
        if (!message.isAlert && message.groupJid == currentGroup?.jid) {
            // EventBus only allows cancelEventDelivery from a POSTING subscriber during delivery.
            // That is why this handler uses POSTING. It runs for every non-alert message
            // of this channel.
            EventBus.getDefault().cancelEventDelivery(action)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChannelUpdatedEvent) {
        Timber.v("[BC-CHANNEL-ACT] Channel updated. Reloading group info")
        // Reads the group again from the repository so a stored rename reaches the title. With no
        // JID, the screen is left unchanged.
        currentGroup = if (groupJid != null) groupRepository.getGroup(groupJid!!) else null
        if (currentGroup != null) {

            // Update title
            activityBroadcastChannelBinding.toolbarTitle.text = currentGroup!!.name

            // Refresh options menu to show new icon
            invalidateOptionsMenu()
        }
    }

    override fun onPause() {
        super.onPause()

        // Temporary files are removed every time the screen leaves the foreground.
        FileService.deleteTempFiles()

        // Ask subscribers to clean up cached media
        EventBus.getDefault().post(AttachmentEvents.MediaCleanup())
    }

    override fun onResume() {
        super.onResume()

        // Load the current Group
        if (groupJid != null && groupJid!!.isNotEmpty()) {
            // The group is looked up on every resume, so changes made while paused are picked up.
            // An empty JID skips this step.
            currentGroup = groupRepository.getGroup(groupJid!!)

            // Mark received messages as read
            viewModel.markReadMessages(groupJid!!)

            // Finish if invalid JID
            if (currentGroup == null) {
                // The early return keeps the toolbar, title and scroll setup from running on a
                // finishing activity.
                finish()
                return
            }

            // Show FAB if user is admin
            ViewUtils2.setVisible(fab, currentGroup!!.getAdmin())
        }

        // Setup inner toolbar
        setSupportActionBar(activityBroadcastChannelBinding.toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        // Null when no group was loaded, which leaves the title empty.
        activityBroadcastChannelBinding.toolbarTitle.text = currentGroup?.name

        // Refresh options menu to show correct icon
        invalidateOptionsMenu()

        // Reload the group
        currentGroup?.let {
            viewModel.loadGroup(it.jid)
        }

        // Attempts to scroll to bottom of the recycler view
        activityBroadcastChannelBinding.broadcastRecycler.postDelayed(DeferredTask(this, activityBroadcastChannelBinding.broadcastRecycler), 100)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onConnectionEstablished() {
    }

    override fun onConnectionLost() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GroupEvent2) {
        Timber.v("[BC-CHANNEL-ACT] Channel updated. Reloading group info")

        // A missing current group, or one no longer in the repository, closes the screen.
        val group2 = if (currentGroup != null && currentGroup!!.jid != null) {
            groupRepository.getGroup(currentGroup!!.jid!!)
        } else null
        if (group2 == null) {
            finish()
        } else {
            activityBroadcastChannelBinding.toolbarTitle.text = group2.name
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ConversationEvent) {
        Timber.v("[BC-CHANNEL-ACT] Channel destroyed.")
        // Compares the loaded group object with the event's conversation by equality.
        if (currentGroup == event.conversation) {
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MessageEvent) {
        // The FAB follows the admin flag carried by the event's conversation, not a fresh
        // repository read.
        if (currentGroup?.jid == event.conversation.jid) {
            Timber.v("[BC-CHANNEL-ACT] Group Role Changed, updating FAB")
            val receivedTreeNode = event.conversation
            ViewUtils2.setVisible(fab, receivedTreeNode.getAdmin())
        }
    }

    /**
     * If the event's message belongs to this group, reload the group.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    fun onEvent(action: MessageRequests.ChatDeleteAction) {
        val message = action.chat
        // Only the group is reloaded here; the message list itself is left as is. The empty-text
        // update below runs for events from any channel.
        if (message.groupJid == currentGroup?.jid) {
            // Reload group info
            currentGroup?.let {
                viewModel.loadGroup(it.jid)
            }
        }

        // Hide/Show 'no broadcasts' text
        activityBroadcastChannelBinding.noBroadcastsText.visibility = if (adapter.messages.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * If the event's message belongs to this group, remove the message
     * and update the adapter.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    fun onEvent(action: MessageRequests.ChatMessageAction) {
        val message = action.chat
        if (message.groupJid == currentGroup?.jid) {
            // Remove from the adapter and update UI
            if (adapter.messages.contains(message)) {
                // The index is taken before removal because notifyItemRemoved needs the old
                // position. Removing index 2 of 5 reports 2.
                val index = adapter.messages.indexOf(message)
                adapter.messages.remove(message)
                adapter.notifyItemRemoved(index)
            }
        }

        // Hide/Show 'no broadcasts' text
        activityBroadcastChannelBinding.noBroadcastsText.visibility = if (adapter.messages.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Deferred execution to scroll to the bottom.
     */
    private class DeferredTask(private val context: BroadcastChannelActivity, private val recyclerView: RecyclerView) : Runnable {

        override fun run() {
            // Scroll to bottom to see the newest message
            if (context.adapter.itemCount > 0) {
                // Skipped on an empty list so there is no scroll to a position that does not
                // exist.
                recyclerView.smoothScrollToPosition(0)
            }
        }
    }

    object IntentFactory {
        /**
         * Utility to help set the group JID when creating the Intent.
         * @param roomJid The JID of the broadcast channel
         */
        @JvmStatic
        fun createIntent(context: Context, roomJid: String): Intent {
            // The key must match the one read in onCreate.
            return Intent(context, BroadcastChannelActivity::class.java).putExtra("EXTRA_JID", roomJid)
        }
    }
}
