/*
 * Shows details for one message, identified by the PACKET_ID intent extra, using a message preview
 * list, a status list and the text and layout views found by id. onCreate binds the views, wires
 * the adapters, attaches the LiveData updaters to MessageInfoViewModel and starts the first load.
 * The EventBus handlers reload the same packet when their events arrive, which can only happen
 * between onStart and onStop. onCreate also drives the preview's audio progress from the player's
 * callbacks, using a coroutine ticker kept in activeJob that pause, stop and completion cancel.
 */
package com.fenvotor.saltim.ui.activities

import app.broadcast.AudioMessageAdapter
import app.broadcast.MessageInfoAdapter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attachments.FileService
import app.audio.MessageAudioPlayer
import app.ui.callbacks.MessageInfoActivityBase
import app.ui.callbacks.PacketIdDialogUpdater
import callbacks.PacketUpdater
import callbacks.StatusListUpdater
import com.cascade.secure.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.viewmodels.MessageInfoViewModel
import repositories.GroupMemberRepository
import calls.events.actions.MessageRequests
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listeners.ConversationListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import resources.ResourceService
import timber.log.Timber
import app.conversation.viewholder.CopyLongClickListener

class MessageInfoActivity : MessageInfoActivityBase(), ConversationListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the views inflated below pick it up.
        setTheme(SaltIMApplication.getAppTheme())
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_message_info)

        messageId = findViewById(R.id.message_id)
        correlationId = findViewById(R.id.correlation_id)
        messageBurnDelay = findViewById(R.id.message_burn_delay)
        imageMetadataLayout = findViewById(R.id.image_metadata_layout)
        mediaCapturedLayout = findViewById(R.id.media_captured_layout)
        mediaCapturedData = findViewById(R.id.media_captured_data)
        metadataFirstDivider = findViewById(R.id.metadata_first_divider)
        metadataSecondDivider = findViewById(R.id.metadata_second_divider)
        locationLayout = findViewById(R.id.location_layout)
        locationData = findViewById(R.id.location_data)
        sourceDeviceLayout = findViewById(R.id.source_device_layout)
        sourceDeviceData = findViewById(R.id.source_device_data)

        toolbar = findViewById(R.id.toolbar)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white))
        toolbar.setTitle(resourceService.getString(R.string.message_info))

        messagePreview = findViewById(R.id.message_preview)
        messageInfoRecycler = findViewById(R.id.message_info_recycler)

        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        // A missing extra gives an empty id rather than null, so loadMessageInfo is still called,
        // with that empty string.
        msgPacketId = intent.getStringExtra("PACKET_ID") ?: ""

        messageInfoRecycler.layoutManager = LinearLayoutManager(this)
        // Stable ids must be enabled before the adapter is attached, because RecyclerView rejects
        // the change once the adapter has observers, which is why this precedes the next line.
        messageInfoAdapter.setHasStableIds(true)
        messageInfoRecycler.adapter = messageInfoAdapter

        // These observers are lifecycle-bound: LiveData delivers to them only while the activity
        // is started and drops them on destroy, so they need no manual removal.
        viewModel.statusLists.observe(this, StatusListUpdater(this))
        messagePreview.adapter = conversationAdapter
        messagePreview.layoutManager = LinearLayoutManager(this)
        viewModel.packet.observe(this, PacketUpdater(this))
        viewModel.receipts.observe(this, PacketIdDialogUpdater(this))


        messageId.setOnLongClickListener(CopyLongClickListener(this, 1))

        Timber.i("RefreshMessages onCreate")
        // This is the first load; later reloads come from the two EventBus handlers below.
        viewModel.loadMessageInfo(msgPacketId)

        // Only the message the player is currently handling gets progress updates
        conversationAudioProgressListener.onStarted = { msg ->
            if (msg.id == conversationAudioProgressListener.messageId ||
                msg.correlation_id == conversationAudioProgressListener.correlationId
            ) {
                val duration = conversationAudioProgressListener.getDuration()
                // Progress advances in 100 equal steps. For example, a duration of 5000 gives an
                // interval of 50, so the bar reports 50, 100, up to 5000 over about five seconds.
                val interval = (duration / 100).toLong()

                conversationAdapter.notifyAudioMaxChanged(duration, msg.id)
                // The ticker runs in lifecycleScope, so it also stops when the activity is
                // destroyed. activeJob keeps a handle on it so pause, stop and completion can
                // cancel it early.
                activeJob = lifecycleScope.launch {
                    repeat(100) { step ->
                        delay(interval)
                        conversationAdapter.notifyAudioProgressChanged(((step + 1) * interval).toInt(), msg.id)
                    }
                }
            }
        }

        // Pausing cancels the ticker and leaves the bar where it stopped.
        conversationAudioProgressListener.onPaused = {
            activeJob?.cancel()
        }

        // Stopping cancels the ticker and redraws every preview row.
        conversationAudioProgressListener.onStopped = {
            activeJob?.cancel()
            conversationAdapter.notifyDataSetChanged()
        }

        // On completion, the bar for the player's message is reset to 0 before the ticker is
        // cancelled.
        conversationAudioProgressListener.onCompleted = {

            conversationAdapter.notifyAudioProgressChanged(
                0,
                conversationAudioProgressListener.messageId
            )

            activeJob?.cancel()
            Runnable {
                conversationAdapter.notifyDataSetChanged()
            }.also {
                // The full refresh is posted to the preview list's queue, so it runs after this
                // callback returns rather than inside it.
                messagePreview.post(it)
            }
        }
    }

    /**
     * Conversation callbacks are ignored here; this screen refreshes only through the EventBus
     * handlers.
     */
    override fun onMessageAdded(message: Message2) {}
    override fun onMessageUpdated(message: Message2) {}
    override fun onMessageRemoved(message: Message2) {}
    override fun onCountChanged(totalUnread: Int) {}
    override fun onMessageSelected(message: Message2) {}

    /**
     * ThreadMode.ASYNC delivers this on a background thread despite the method name. Priority -1
     * lets subscribers with the default priority in the same thread mode receive the event first.
     */
    @Subscribe(priority = -1, threadMode = ThreadMode.ASYNC)
    fun onEventMainThread(e: MessageRequests.ReactionRequest) {
        Timber.i("RefreshMessages on MessageReadReceipt")
        viewModel.loadMessageInfo(msgPacketId)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Temporary files are deleted each time the activity leaves the foreground.
        FileService.deleteTempFiles()
    }

    override fun onStart() {
        super.onStart()

        // The guard is needed because EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()

        // The preview adapter is released on every stop, and unregistering here means no reload
        // events are handled while the activity is not visible.
        conversationAdapter.release()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onConnectionLost() {
        //No reaction needed
    }

    override fun onConnectionEstablished() {
        //No reaction needed
    }

    /**
     * Runs on the main thread and, like the reaction handler, reloads the info for the same packet
     * id.
     */
    @Subscribe(priority = -1, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: MessageRequests.ConversationDelete) {
        Timber.i("RefreshMessages on MessageDelivered")
        viewModel.loadMessageInfo(msgPacketId)
    }

    lateinit var messageInfoRecycler: RecyclerView
    lateinit var messagePreview: RecyclerView
    lateinit var toolbar: Toolbar

    lateinit var metadataFirstDivider: View
    lateinit var metadataSecondDivider: View

    lateinit var messageId: TextView
    lateinit var correlationId: TextView
    lateinit var messageBurnDelay: TextView

    lateinit var imageMetadataLayout: LinearLayout

    lateinit var mediaCapturedLayout: LinearLayout
    lateinit var mediaCapturedData: TextView

    lateinit var locationLayout: LinearLayout
    lateinit var locationData: TextView

    lateinit var sourceDeviceLayout: LinearLayout
    lateinit var sourceDeviceData: TextView

    lateinit var resourceService: ResourceService
    lateinit var fileService: FileService

    lateinit var conversationAudioProgressListener: MessageAudioPlayer
    lateinit var messageInfoAdapter: MessageInfoAdapter

    lateinit var conversationAdapter: AudioMessageAdapter
    /**
     * Created lazily and scoped to this activity, so it survives configuration changes, and its
     * LiveData replays the latest values to the new observers.
     */
    val viewModel by viewModels<MessageInfoViewModel>()

    /**
     * Holds the running audio progress coroutine, or null before any playback has started.
     */
    private var activeJob: Job? = null
    lateinit var recipientRepository: GroupMemberRepository

    var dialogBuilder: MaterialAlertDialogBuilder? = null

    /**
     * Assigned in onCreate before any use; every reload, including those from the event handlers,
     * reads it.
     */
    lateinit var msgPacketId: String
}
