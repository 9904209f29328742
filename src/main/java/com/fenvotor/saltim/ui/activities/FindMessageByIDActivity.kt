/*
 * Screen that looks up one message by packet ID and shows its details, status lists, receipts and
 * a playable preview of it. onCreate binds the layout views, then attaches three updater objects
 * to the view model's statusLists, packet and receipts LiveData, so the screen follows whatever
 * the view model loads. A Compose search bar keeps the typed text and hands it to
 * FindMessageSearchAction when the button is pressed. Audio player callbacks run a coroutine that
 * advances the preview's playback progress in 100 steps, and pause, stop or completion cancels it.
 * Between onStart and onStop the activity is registered on the default EventBus, where two
 * subscribers reload the info when an event names the packet currently shown.
 */
package com.fenvotor.saltim.ui.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.IconButton
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cascade.secure.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.viewmodels.MessageInfoViewModel

import app.broadcast.AudioMessageAdapter
import app.broadcast.MessageInfoAdapter
import app.audio.MessageAudioPlayer
import config.PortalConfig
import calls.events.actions.MessageRequests
import app.attachments.FileService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listeners.ConversationListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import repositories.GroupMemberRepository
import resources.ResourceService
import timber.log.Timber
import app.ui.callbacks.FindMessageByIdActivityBase
import app.ui.callbacks.FindMessageDetailsUpdater
import app.ui.callbacks.FindMessageDialogUpdater
import ui.FindMessageListUpdater
import app.ui.callbacks.SearchIconComposables

/**
 * A search activity for finding a message by its packet ID.
 */

class FindMessageByIDActivity : FindMessageByIdActivityBase(), ConversationListener {

    /**
     * Created lazily on first access and scoped to this activity, so it survives configuration
     * changes along with the LiveData it holds.
     */
    val messageInfoViewModel: MessageInfoViewModel by viewModels()

    var dialogBuilder: MaterialAlertDialogBuilder? = null

    /**
     * The coroutine that steps audio progress for the message being played; the pause, stop and
     * completion callbacks cancel it through this reference.
     */
    var pendingJob: Job? = null

    lateinit var messageInfoRecycler: RecyclerView
    lateinit var messagePreview: RecyclerView

    lateinit var toolbar: Toolbar

    lateinit var messageIdText: TextView
    lateinit var correlationIdText: TextView
    lateinit var unableToFindMessageIdText: TextView
    lateinit var messageDetailsLayout: LinearLayout
    lateinit var messageBurnDelayText: TextView
    lateinit var imageMetadataLayout: LinearLayout
    lateinit var mediaCapturedLayout: LinearLayout
    lateinit var mediaCapturedData: TextView
    lateinit var metadataFirstDivider: View
    lateinit var metadataSecondDivider: View
    lateinit var locationLayout: LinearLayout
    lateinit var locationData: TextView
    lateinit var sourceDeviceLayout: LinearLayout
    lateinit var sourceDeviceData: TextView

    lateinit var resourceService: ResourceService
    lateinit var fileService: FileService
    lateinit var conversationAudioProgressListener: MessageAudioPlayer
    lateinit var messageInfoAdapter: MessageInfoAdapter
    lateinit var conversationAdapter: AudioMessageAdapter

    lateinit var dataHolder: GroupMemberRepository

    override fun onCreate(bundle: Bundle?) {
        SaltIMApplication.isForeground    // touch the application state before setting the theme
        setTheme(SaltIMApplication.getAppTheme())

        super.onCreate(bundle)

        setContentView(R.layout.activity_find_message_by_id)

        messageDetailsLayout = findViewById(R.id.message_details)
        messageIdText = findViewById(R.id.message_id)
        correlationIdText = findViewById(R.id.correlation_id)
        messageBurnDelayText = findViewById(R.id.message_burn_delay)
        imageMetadataLayout = findViewById(R.id.image_metadata_layout)
        mediaCapturedLayout = findViewById(R.id.media_captured_layout)
        mediaCapturedData = findViewById(R.id.media_captured_data)
        metadataFirstDivider = findViewById(R.id.metadata_first_divider)
        metadataSecondDivider = findViewById(R.id.metadata_second_divider)
        locationLayout = findViewById(R.id.location_layout)
        locationData = findViewById(R.id.location_data)
        sourceDeviceLayout = findViewById(R.id.source_device_layout)
        sourceDeviceData = findViewById(R.id.source_device_data)
        unableToFindMessageIdText = findViewById(R.id.unable_to_find_message_id)
        toolbar = findViewById<Toolbar>(R.id.toolbar).apply {
            setTitleTextColor(ContextCompat.getColor(this@FindMessageByIDActivity, android.R.color.white))
        }
        // onCreate does not assign resourceService itself, so it has to be set before this point
        // or the access throws UninitializedPropertyAccessException; the same holds for the
        // adapters and audio player used below.
        toolbar.title = resourceService.getString(R.string.find_message_by_id)
        messagePreview = findViewById(R.id.message_preview)
        messageInfoRecycler = findViewById(R.id.message_info_recycler)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        messageInfoRecycler.layoutManager = LinearLayoutManager(this)
        // setHasStableIds throws if the adapter already has observers, so it is set inside apply
        // before the adapter is attached to the RecyclerView.
        messageInfoRecycler.adapter = messageInfoAdapter.apply {
            this.setHasStableIds(true)
        }


        // Observers are bound to this activity's lifecycle, so updates reach the views only while
        // it is started and stop when it is destroyed.
        messageInfoViewModel.statusLists.observe(this, FindMessageListUpdater(this))

        messagePreview.adapter = conversationAdapter
        messagePreview.layoutManager = LinearLayoutManager(this)

        messageInfoViewModel.packet.observe(this, FindMessageDetailsUpdater(this))

        messageInfoViewModel.receipts.observe(this, FindMessageDialogUpdater(this))

        Timber.i("RefreshMessages onCreate")

        // The callback reacts only when the started message matches the player's current messageId
        // or correlationId, so other previews are ignored.
        conversationAudioProgressListener.onStarted = { message: Message2 ->
            if(message.id.toLong() == conversationAudioProgressListener.messageId ||
                message.correlation_id == conversationAudioProgressListener.correlationId
            ) {
                val maxAudio = conversationAudioProgressListener.getDuration()
                // One hundredth of the duration, later passed to delay, which reads it as
                // milliseconds; for example a duration of 30000 gives 300, so each step waits 300
                // ms.
                val seconds = (maxAudio / 100).toLong()

                conversationAdapter.notifyAudioMaxChanged(maxAudio, message.id.toLong())

                 // Runs in lifecycleScope, so the ticker is cancelled automatically if the
                 // activity is destroyed mid-playback.
                 pendingJob = lifecycleScope.launch {
                     // advance the playback progress in hundredths of the duration
                     repeat(100) { step ->
                         delay(seconds)
                         // Reports the elapsed position after each step; with a step of 300 the
                         // values go 300, 600, and so on up to 30000 on step 100.
                         conversationAdapter.notifyAudioProgressChanged(((step + 1) * seconds).toInt(), message.id.toLong())
                     }
                 }
            }
        }

        conversationAudioProgressListener.onPaused = { _ ->
             pendingJob?.cancel()
        }

        // A stop cancels the ticker and rebinds every preview row so each audio row is redrawn.
        conversationAudioProgressListener.onStopped = {
             pendingJob?.cancel()

            conversationAdapter.notifyDataSetChanged()
        }

        // Completion first resets the played message's progress to 0, then cancels the ticker so a
        // late step cannot overwrite that reset.
        conversationAudioProgressListener.onCompleted = {
            conversationAdapter.notifyAudioProgressChanged(0, conversationAudioProgressListener.messageId)

             pendingJob?.cancel()

            messagePreview.post { conversationAdapter.notifyDataSetChanged() }
        }

        // The search bar is a ComposeView found in this layout; its text state and focus requester
        // are remembered across recompositions.
        findViewById<ComposeView>(androidx.appcompat.R.id.search_bar).setContent {
            val searchText = remember { mutableStateOf(TextFieldValue()) }
            val focusRequester = remember { FocusRequester() }

            // get accent color
            val accentColor = colorResource(when {
                // The cursor accent colour depends on the portal profile name: two specific names
                // each map to their own colour resource, and any other name uses the default
                // accent.
                PortalConfig.getProfileName() == "ENVESTNET" -> R.color.accent_envestnet
                PortalConfig.getProfileName() == "WABASH" -> R.color.accent_wabash
                else -> R.color.accent
            })

            Row(
                modifier = Modifier
                    .padding(16.dp)
                    .background(Color.White, RoundedCornerShape(30.dp))
                    .fillMaxWidth()
                    .height(52.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextField(
                    value = searchText.value,
                    onValueChange = { newText -> searchText.value = newText },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester)
                        .onGloballyPositioned { layoutCoordinates ->
                            if(layoutCoordinates.isAttached)
                                // Focus is requested each time the field is positioned while
                                // attached, so it takes focus as soon as it is first laid out.
                                focusRequester.requestFocus()
                        },
                    textStyle = LocalTextStyle.current.copy(fontSize = 16.sp),
                    placeholder = { FindMessageHintContent(this@FindMessageByIDActivity) },
                    singleLine = true,
                    colors = TextFieldDefaults.textFieldColors(
                        textColor = Color.Black,
                        backgroundColor = Color.Transparent,
                        cursorColor = accentColor,
                        focusedIndicatorColor = Color.Transparent
                    )
                )

                // The action gets the state holder rather than its current value, so it reads the
                // text that is in the field at the moment of the click.
                IconButton(
                    onClick = FindMessageSearchAction(this@FindMessageByIDActivity, searchText),
                    modifier = Modifier
                        .padding(end = 6.dp)
                        .background(color = colorResource(R.color.primary), CircleShape),
                    content = SearchIconComposables.searchIconLambda
                )
            }
        }
    }

    /**
     * ASYNC mode makes EventBus deliver this on a background thread, whatever the method name
     * suggests; it reloads only when the reaction's value equals the packet ID currently shown.
     */
    @Subscribe(priority = -1, threadMode = ThreadMode.ASYNC)
    fun onEventMainThread(e: MessageRequests.ReactionRequest) {
        // While nothing has loaded yet, packet.value is null, so the comparison is false and no
        // reload happens.
        if (messageInfoViewModel.packet.value?.packet_id == e.reaction) {
            // refresh message info.
            Timber.i("RefreshMessages on MessageReadReceipt")
            messageInfoViewModel.loadMessageInfo(e.reaction)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow, enabled in onCreate, closes this screen instead of
            // navigating to a parent activity.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Temporary files from FileService are cleared on every pause, not only when the screen is
        // closed.
        FileService.deleteTempFiles()
    }

    override fun onStart() {
        super.onStart()
        // register throws if the subscriber is already registered, so the check keeps repeated
        // onStart calls from failing.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        // Releases the preview adapter's resources whenever the screen leaves view; events stop
        // arriving after the unregister below.
        conversationAdapter.release()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    /**
     * Every ConversationListener callback in this activity is empty; changes reach this screen
     * through the EventBus subscribers and the LiveData observers instead.
     */
    override fun onConnectionEstablished() {
        /* Do nothing. */
    }

    override fun onConnectionLost() {
        /* Do nothing. */
    }

    /**
     * Delivered on the main thread; if the deleted conversation's packet ID is the one shown, the
     * info is loaded again for that same ID.
     */
    @Subscribe(priority = -1, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: MessageRequests.ConversationDelete) {
        if (messageInfoViewModel.packet.value?.packet_id == e.conversation.packet_id) {
            // refresh message info.
            Timber.i("RefreshMessages on MessageReadReceipt")
            messageInfoViewModel.loadMessageInfo(e.conversation.packet_id)
        }
    }

    override fun onMessageAdded(message: Message2) {
        /* Do nothing. */
    }

    override fun onMessageUpdated(message: Message2) {
        /* Do nothing. */
    }

    override fun onMessageDeleted(message: Message2) {
        /* Do nothing. */
    }

    override fun onMessageRemoved(message: Message2) {
        /* Do nothing. */
    }

    override fun onItemChanged(position: Int) {
        /* Do nothing. */
    }
}
