/*
 * Displays a list of broadcast messages in a RecyclerView and picks a row layout for each message
 * from its text and attachment type: plain text, map location, image or video, generic file, or
 * audio. Every row holder extends BaseViewHolder, which binds the shared text fields and builds
 * the long-press menu, and each subclass adds its own map, thumbnail, download or playback state.
 * The attachment holders subscribe to EventBus events and read the companion's shared
 * pendingAttachmentIds and downloadTasks to decide which transfer controls to show. A single
 * audioController owns the one MediaPlayer and the audio focus, and reports to the holder that
 * started playback. The adapter observes the lifecycle, so playback stops on pause and holders are
 * unregistered on destroy.
 */
package app.broadcast

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.preference.PreferenceManager
import android.text.util.Linkify
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cascade.secure.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.jackandphantom.circularprogressbar.CircleProgressbar
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivity
import app.attachments.FileService
import app.audio.AudioFocusListener
import app.conversation.listeners.DownloadClickListener
import app.conversation.listeners.SecondaryClickListener
import app.conversation.listeners.ViewActionClickListener
import app.dimens.pxToSp
import app.attachment.download.DownloadBroadcastAttachmentTask as DownloadTask
import calls.events.actions.DownloadCompleteEvent
import calls.events.actions.EmptyMarker
import calls.events.actions.MessageRequests
import app.misc.AttachmentClickListener
import app.misc.CountryLoaderRunnable as PlayingStateRunnable
import preferences.PreferenceService
import repositories.AttachmentRepository
import repositories.GroupRepository
import broadcast.BroadcastMessageService
import broadcast.BroadcastMessageService.Companion.severityIconRes
import app.messaging.MpopService
import app.style.DateFormatter
import app.audio2.MessageStyle
import app.text.TextFormatter
import app.ui.callbacks.AvatarClickListener
import app.ui.callbacks.BroadcastAttachmentClickListener
import app.ui.callbacks.ImageClickListener
import app.ui.callbacks.TapForInfoClickListener
import util.SizeFormatter
import views.ViewUtils2 as ViewUtils
import app.xmpp.support.LocalUserIdentity
import java.io.File
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * The adapter keeps a reference to the list it is given, and passes clickable and canForward
 * unchanged into every holder. It registers itself as a lifecycle observer in init, so the
 * lifecycle passed in decides when playback is released and when holders are unregistered.
 */
class BroadcastMessageAdapter(private val fileService: FileService,
                  private val preferenceService: PreferenceService,
                  private val canForward: Boolean,
                  var messages : ArrayList<BroadcastMessage>,
                  lifecycle: Lifecycle,
                  private val clickable: Boolean,
                  private val attachmentRepository: AttachmentRepository,
                  private val groupRepository: GroupRepository,
                  private val broadcastMessageService: BroadcastMessageService) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), LifecycleObserver {
    /**
     * These are callbacks from audioController to the holder that started playback. The id
     * arguments are attachment ids, so a listener can ignore events about other attachments.
     * onMediaCompleted and onPlayerReleased carry no id.
     */
    interface PlayerListener {
        fun onMediaStarted(id: Long)
        fun onMediaPaused(id: Long)
        fun onMediaStopped(id: Long)
        fun onMediaCompleted()
        fun onPlayerReleased()
    }

    /**
     * This is the playback interface handed to AudioViewHolder. audioController is its only
     * implementation here, so all audio rows share one player.
     */
    interface AudioPlayer {
        fun play(context: Context, attachment: Attachment, listener: AudioViewHolder.AudioPlaybackListener)
        fun isPlayingAttachment(attachment: Attachment): Boolean
        fun pause()
        fun seekTo(time: Int)
        fun getCurrentPosition(): Int
        fun getDuration(): Int
    }

    /**
     * This is the one player shared by all audio rows, and it is null when nothing is loaded.
     * audioController creates it in prepare and sets it back to null in stopAndRelease.
     */
    var mediaPlayer: MediaPlayer? = null

    /**
     * Every holder made by onCreateViewHolder is added here so that onDestroy can unregister the
     * ones that subscribed to EventBus. The list is only cleared in onDestroy.
     */
    private val createdHolders = ArrayList<RecyclerView.ViewHolder>()

    override fun getItemCount() = messages.size

    /**
     * This object owns audio focus and playback for the whole adapter. It stores only one
     * listener, the one from the latest play call, so callbacks reach only the holder that started
     * the current attachment.
     */
    private val audioController = object : AudioPlayer {
        private var playerListener: PlayerListener? = null
        // Holds the id of the attachment last passed to prepare. It is set even when that
        // attachment's file is missing, and it is sent with every start, pause and stop callback.
        private var attachmentId: Long = 0
        // Both lateinit fields are first set in prepare, and only once a file exists. For this
        // reason, pause and stopAndRelease check audioFocusRequest.isInitialized before using
        // them.
        private lateinit var audioManager: AudioManager
        private lateinit var audioFocusRequest: AudioFocusRequestCompat

        // The old player is released with notify true before playerListener is replaced. As a
        // result, the previous listener receives onMediaStopped, onPlayerReleased and
        // onMediaCompleted. For example, tapping play on row B while row A plays resets A's seek
        // bar to 0 and its play icon before B starts.
        override fun play(context: Context, attachment: Attachment, listener: AudioViewHolder.AudioPlaybackListener) {
            if (mediaPlayer != null) {
                stopAndRelease(true)
            }

            playerListener = listener
            prepare(context, attachment)
        }

        // Returns true only when the given attachment is the loaded one and the player is running.
        // A paused or released player gives false.
        override fun isPlayingAttachment(attachment: Attachment): Boolean {
            return attachment.id == attachmentId && (mediaPlayer?.isPlaying ?: false)
        }

        // Focus is abandoned and the player paused only when it is actually playing. onMediaPaused
        // is sent in every case, so the listener's seek polling stops even after completion.
        override fun pause() {
            if (mediaPlayer?.isPlaying == true) {
                if (::audioFocusRequest.isInitialized) {
                    AudioManagerCompat.abandonAudioFocusRequest(audioManager, audioFocusRequest)
                }

                mediaPlayer?.pause()
            }

            playerListener?.onMediaPaused(attachmentId)
        }

        // Pauses, moves to the new position, then restarts through startPlayback, which asks for
        // audio focus again. If focus is refused, the player stays paused at the new position.
        // Nothing happens when no player is loaded.
        override fun seekTo(time: Int) {
            if (mediaPlayer != null) {
                pause()
                mediaPlayer?.seekTo(time)
                startPlayback()
            }
        }

        // getCurrentPosition and getDuration both return 0 when no player exists. Seek-bar polling
        // after a release therefore reads 0 instead of failing.
        override fun getCurrentPosition(): Int {
            return mediaPlayer?.currentPosition ?: 0
        }

        override fun getDuration(): Int {
            return mediaPlayer?.duration ?: 0
        }

        // Looks up the attachment file through fileService under the name audio.3gpp. When that
        // file does not exist, nothing is created or started and no callback fires. Otherwise it
        // builds an AUDIOFOCUS_GAIN request with media usage and music content, then starts
        // playback.
        private fun prepare(context: Context, attachment: Attachment) {
            val f = fileService.getAttachmentFile(attachment, "audio.3gpp")
            attachmentId = attachment.id.toLong()

            if (f?.exists() == true) {
                mediaPlayer = MediaPlayer.create(context, Uri.fromFile(f))
                audioManager =  context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioFocusRequest = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(AudioAttributesCompat.Builder()
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA).build())
                    .setOnAudioFocusChangeListener(AudioFocusListener())
                    .build()

                startPlayback()
            }
        }

        // Playback and the started callback happen only when focus is granted. On completion, the
        // listener gives focus back and calls pause. pause skips the actual pause because the
        // player is no longer playing, but it still sends onMediaPaused, so the row shows the play
        // icon again.
        private fun startPlayback() {
            if (AudioManagerCompat.requestAudioFocus(audioManager, audioFocusRequest)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            ) {
                mediaPlayer?.start()

                mediaPlayer?.setOnCompletionListener {
                    AudioManagerCompat.abandonAudioFocusRequest(audioManager, audioFocusRequest)
                    pause()
                }

                playerListener?.onMediaStarted(attachmentId)
            }
        }

        // Does nothing, not even callbacks, when no player exists. stop and onMediaStopped happen
        // only if the player was playing, while release always runs. Exceptions from stop or
        // release are logged, so onPlayerReleased is still sent. With notify true it also sends
        // onMediaCompleted; play passes true and onPause passes false.
        fun stopAndRelease(notify: Boolean) {
            mediaPlayer?.let { mp ->
                try {
                    if (mp.isPlaying) {
                        if (::audioFocusRequest.isInitialized) {
                            AudioManagerCompat.abandonAudioFocusRequest(audioManager, audioFocusRequest)
                        }

                        mediaPlayer?.stop()

                        playerListener?.onMediaStopped(attachmentId)
                    }

                    mediaPlayer?.release()
                    mediaPlayer = null
                } catch (e: Exception) {
                    Timber.e(e)
                }

                playerListener?.onPlayerReleased()

                if (notify) {
                    playerListener?.onMediaCompleted()
                }
            }
        }


    }

    /**
     * Adding the observer here is what makes onPause and onDestroy below run for the given
     * lifecycle.
     */
    init {
        lifecycle.addObserver(this)
        
        this.messages = messages

        notifyDataSetChanged()
        notifyDataSetChanged()
    }

    /**
     * Stops and releases playback when the lifecycle pauses. Because notify is false,
     * onMediaCompleted is not sent, so the seek bar is not reset to 0.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        audioController.stopAndRelease(false)
    }

    /**
     * Unregisters every created holder that is currently registered. The isRegistered check covers
     * holders that never subscribe, such as BaseViewHolder and LocationViewHolder.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        createdHolders.forEach {
            if (EventBus.getDefault().isRegistered(it)) {
                EventBus.getDefault().unregister(it)
            }
        }
        createdHolders.clear()
    }

    /**
     * The view types are: 1 for plain text, 2 for a message with no attachment whose description
     * contains maps?q=, 3 for an image that fileService can decode, 4 for video, 6 for audio, and
     * 5 for any other attachment. An attachment id with no database row falls back to 1. The
     * decodable-image check comes before the mime checks, so such an attachment is 3 whatever its
     * mime. Each call loads the attachment from the database.
     */
    override fun getItemViewType(i: Int): Int {
        val msg = messages[i]
        val hasAttachment = msg.hasAttachment()

        val viewType = if (!hasAttachment &&
            !msg.description.isNullOrEmpty() && msg.description.contains("maps?q=")) {
            2
        } else if (hasAttachment) {
            val a = AppDatabase.getAttachmentDao().load(msg.attachment_id) ?: return 1
            val mime = a.mime

            if (fileService.isDecodableImage(a)) {
                3
            } else if (FileService.isVideoMime(mime)) {
                4
            } else if (FileService.isAudioMime(mime)) {
                6
            } else {
                5
            }
        } else {
            1
        }

        return viewType
    }

    /**
     * Maps each view type from getItemViewType to a holder. Types 3 and 4 share
     * ImageVideoViewHolder, and any other value gets the plain BaseViewHolder. Only the audio
     * holder receives audioController.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val holder = when (i) {
            1 -> BaseViewHolder(inflater.inflate(R.layout.row_msg_broadcast, parent, false), clickable, canForward, preferenceService, attachmentRepository, groupRepository, broadcastMessageService)
            2 -> LocationViewHolder(inflater.inflate(R.layout.row_msg_location_broadcast, parent, false), clickable, canForward, preferenceService, attachmentRepository, groupRepository, broadcastMessageService)
            3, 4 -> ImageVideoViewHolder(inflater.inflate(R.layout.row_msg_img_broadcast, parent, false), fileService, clickable, canForward, preferenceService, attachmentRepository, groupRepository, broadcastMessageService)
            5 -> FileViewHolder(inflater.inflate(R.layout.row_msg_file_broadcast, parent, false), fileService, clickable, canForward, preferenceService, attachmentRepository, groupRepository, broadcastMessageService)
            6 -> AudioViewHolder(inflater.inflate(R.layout.row_msg_audio_broadcast, parent, false), audioController, fileService, clickable, canForward, preferenceService, attachmentRepository, groupRepository, broadcastMessageService)
            else -> BaseViewHolder(inflater.inflate(R.layout.row_msg_broadcast, parent, false), clickable, canForward, preferenceService, attachmentRepository, groupRepository, broadcastMessageService)
        }

        // The holder is recorded so that onDestroy can unregister it from EventBus.
        createdHolders.add(holder)
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val msg = messages[position]

        // Every holder class here extends BaseViewHolder, so this cast holds and bind dispatches
        // to the subclass override.
        val f = holder as BaseViewHolder
        f.bind(msg)
    }

    /**
     * Binds the fields shared by all rows and builds the long-press menu. Each subclass calls
     * super.bind first and then adjusts its own views.
     */
    open class BaseViewHolder(view: View, private val clickable: Boolean, private val canForward: Boolean,
                              private val preferenceService: PreferenceService,
                              val attachmentRepository: AttachmentRepository,
                              private val groupRepository: GroupRepository,
                              private val broadcastMessageService: BroadcastMessageService)
        : RecyclerView.ViewHolder(view) {
        /**
         * These views are looked up once per holder. bind uses senderNameView and severityIcon
         * with safe calls, so a layout without those views still binds.
         */
        protected val titleView = view.findViewById<TextView>(R.id.post_title)
        protected val bodyView = view.findViewById<TextView>(R.id.post_body)
        protected val timestampView = view.findViewById<TextView>(R.id.timestamp)
        protected val severityIcon = view.findViewById<ImageView>(R.id.severity_icon)
        protected val senderNameView = view.findViewById<TextView>(R.id.sender_name)
        protected val correlationIdView = view.findViewById<TextView>(R.id.broadcast_id)

        open fun bind(msg: BroadcastMessage) {
            titleView.text = msg.headline
            // Title and body get the same style size, converted from pixels to sp because textSize
            // is set in sp.
            titleView.textSize = pxToSp(MessageStyle.MessageStyleHelper.getTextSize())

            bodyView.text = msg.description
            bodyView.autoLinkMask = Linkify.ALL
            bodyView.textSize = pxToSp(MessageStyle.MessageStyleHelper.getTextSize())

            timestampView.text = DateFormatter.formatTime(msg.createdAt.time)

            // The title colour is reset on every bind, because a recycled view may still carry the
            // red or yellow of a previous message's severity.
            titleView.setTextColor(ContextCompat.getColor(itemView.context, R.color.mainText))

            correlationIdView.text = msg.correlationId

            // With no sender name, the line is emptied and its padding removed.
            if (msg.sender_name == null) {
                senderNameView?.text = ""
                senderNameView?.setPadding(0, 0, 0, 0)
            } else {
                // The sender is shown as "you" when it is the local identity, or one of the
                // user's other devices (MPOP).
                if (msg.sender == LocalUserIdentity.jid || MpopService(preferenceService, SaltIMApplication.instance.contactRepository).getJids().contains(msg.sender)) {
                    senderNameView?.text = itemView.context.getString(R.string.by) + " " + itemView.context.getString(R.string.you)
                } else {
                    senderNameView?.text = itemView.context.getString(R.string.by) + " " + msg.sender_name
                }

            }

            // clickable is fixed for the whole adapter, so a row gets either the forward
            // long-press or the action click, never both.
            if (!clickable) {
                itemView.setOnLongClickListener(ForwardLongClickListener(this, msg))
            }

            if (clickable) {
                itemView.setOnClickListener(ViewActionClickListener(this, 2))
            }

            // The body is hidden when the description is empty. LocationViewHolder may hide it
            // again after stripping out the location text.
            bodyView.visibility = if (msg.description.isNotEmpty()) View.VISIBLE else View.GONE

            // set severity icon
            msg.severity?.let {
                severityIcon?.setImageResource(it.severityIconRes())
                if (msg.severity == 2) {
                    titleView.setTextColor(ContextCompat.getColor(itemView.context, R.color.negative))
                } else if (msg.severity == 1) {
                    titleView.setTextColor(ContextCompat.getColor(itemView.context, R.color.yellow))
                }

            } ?: run {
                severityIcon?.setImageResource(R.drawable.ic_severity_info)
            }
        }

        /**
         * Opens the forward selector with this single message id and the group jid.
         */
        fun forwardMessage(msg: BroadcastMessage, group: Group2) {
            ForwardContactSelectorActivity.Launcher.start(itemView.context, longArrayOf(msg.id.toLong()), group.jid)
        }

        /**
         * The group must exist in groupRepository, or the !! throws. Forwarding needs both the
         * group's permission and the adapter's canForward. Copy needs a message without an
         * attachment and the allow_text_copy_paste preference (default false). Copy is also only
         * added when forwarding is allowed. For example, an admin of a forwarding group viewing a
         * text message with copy allowed sees five items: burn, edit, info, forward and copy.
         */
        fun showMenu(view: View, msg: BroadcastMessage) {
            // determine forward permission
            val group = groupRepository.getGroup(msg.groupJid)!!
            val isAdmin = group.admin
            val hasForwardPermission = group.has_forward_permission
            val canForward = hasForwardPermission && this.canForward

            val copyPaste = !msg.hasAttachment() && PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.instance.applicationContext).getBoolean("allow_text_copy_paste", false)

            var options = arrayOf(view.context.getString(R.string.bc_burn), view.context.getString(R.string.bc_edit), view.context.getString(R.string.info))
            if (canForward) {
                options += view.context.getString(R.string.forward)
                if (copyPaste) {
                    options += view.context.getString(R.string.bc_copy)
                }
            }

            // Admins get the full list. Other users get only forward and copy, and see no dialog
            // at all when forwarding is not allowed.
            if (isAdmin) {
                AlertDialog.Builder(view.context, R.style.CustomAppCompatAlertDialog)
                    .setItems(options, MessageOptionsClickListener(view, msg, group, this))
                    .show()
            } else {
                if (canForward) {
                    var attachmentOptions = arrayOf(view.context.getString(R.string.forward))

                    if (copyPaste) {
                        attachmentOptions += view.context.getString(R.string.bc_copy)
                    }

                    AlertDialog.Builder(view.context, R.style.CustomAppCompatAlertDialog)
                        .setItems(attachmentOptions, AttachmentActionClickListener(view, msg, group, this))
                        .show()
                }
            }
        }

        companion object {
            /**
             * Returns true only when local_path is set, non-empty and names an existing file. The
             * holders use it to choose between download controls and the local content.
             */
            fun isFileLocal(a: Attachment): Boolean {
                return a.local_path != null && a.local_path.isNotEmpty() && File(a.local_path).exists()
            }
        }
    }

    /**
     * Shows a map for the coordinates in the description. bind stores latitude and longitude, and
     * onMapReady reads them later, so the map uses the values from the latest bind.
     */
    class LocationViewHolder(view: View, clickable: Boolean, canForward: Boolean,
                    preferenceService: PreferenceService,
                    attachmentRepository: AttachmentRepository,
                    groupRepository: GroupRepository,
                    broadcastMessageService: BroadcastMessageService) : BaseViewHolder(view, clickable, canForward, preferenceService, attachmentRepository, groupRepository, broadcastMessageService), OnMapReadyCallback {
        private val mapView = view.findViewById<MapView>(R.id.locationMap)!!
        /**
         * This is the same post_body view as bodyView, read after super.bind has filled it.
         */
        private val body = view.findViewById<TextView>(R.id.post_body)

        private var latitude: Double = 0.0
        private var longitude: Double = 0.0

        override fun bind(msg: BroadcastMessage) {
            super.bind(msg)

            //set text of body to remove any location tags
            val strippedText = TextFormatter.stripLocation(body.text.toString())
            body.text = strippedText
            if (body.text.isEmpty()) {
                body.visibility = View.GONE
            }

            //set location data
            if (msg.description.contains("?q=")){
                // Captures "lat,lng" right after ?q=. Each part is a decimal number with a
                // required fraction and optional leading minus signs. For example,
                // maps?q=52.5,-13.4 gives latitude 52.5 and longitude -13.4. ?q=52,13 has no
                // fraction, does not match, and the map is not set up.
                val regex = "(?:\\?q=)(-*\\d+\\.\\d+,-*\\d+\\.\\d+)"
                val numPattern = Pattern.compile(regex)
                val numMatch = numPattern.matcher(msg.description)
                if (numMatch.find()) {
                    val coords = numMatch.group(1).split(",")
                    latitude = coords[0].toDouble()
                    longitude = coords[1].toDouble()

                    // onCreate must run before getMapAsync, and passing null restores no saved
                    // state. The map then calls back into onMapReady on this holder.
                    mapView.onCreate(null)
                    mapView.getMapAsync(this)
                }
            }

        }

        /**
         * Clears markers left from an earlier bind of this recycled map. It then places one marker
         * at the stored coordinates and centres the camera on it.
         */
        override fun onMapReady(map: GoogleMap) {
            MapsInitializer.initialize(itemView.context, MapsInitializer.Renderer.LATEST) { }

            val location = LatLng(latitude, longitude)
            map.clear()
            val marker = map.addMarker(MarkerOptions().position(location))
            map.moveCamera(CameraUpdateFactory.newLatLng(location))
            marker?.showInfoWindow()
        }
    }

    /**
     * Row for a generic file attachment, showing its name, size, an optional PDF preview and
     * download or upload state. That state comes from downloadTasks, pendingAttachmentIds and
     * EventBus events.
     */
    class FileViewHolder(view: View, val fileService: FileService,
                    clickable: Boolean,
                    canForward: Boolean,
                    preferenceService: PreferenceService,
                    attachmentRepository: AttachmentRepository,
                    groupRepository: GroupRepository,
                    broadcastMessageService: BroadcastMessageService) : BaseViewHolder(view, clickable, canForward, preferenceService, attachmentRepository, groupRepository, broadcastMessageService) {

        lateinit var attachment: Attachment
        private lateinit var message: BroadcastMessage

        private val fileLayout = view.findViewById<View>(R.id.file_layout)
        private val actionsLayout = fileLayout.findViewById<LinearLayout>(R.id.actions_layout)
        val downloadButton = fileLayout.findViewById<ImageButton>(R.id.download_attachment)
        val downloadProgress = fileLayout.findViewById<CircleProgressbar>(R.id.download_progress)
        private val uploadProgress = fileLayout.findViewById<ProgressBar>(R.id.upload_progress)

        private val pdfPreview = fileLayout.findViewById<ImageView>(R.id.pdf_preview)
        private val pdfPreviewLayout = fileLayout.findViewById<View>(R.id.pdf_preview_layout)

        override fun bind(msg: BroadcastMessage) {
            super.bind(msg)

            // Registration happens in bind, and the check prevents registering again when the
            // holder is rebound.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }

            this.message = msg
            // load the attachment
            attachment = AppDatabase.getAttachmentDao().loadByRowId(msg.attachment_id.toLong())

            // initialise visibilities
            downloadButton?.visibility = View.GONE
            // On every bind, the transfer views start hidden and the download icon gets a fixed
            // tint. A recycled holder may still be showing another attachment's state.
            downloadButton?.setColorFilter(Color.parseColor("#434C58"))
            downloadProgress?.visibility = View.GONE
            uploadProgress?.visibility = View.GONE

            actionsLayout?.visibility = View.GONE

            val fileName = fileLayout.findViewById<TextView>(R.id.attachment_name)
            fileName.text = attachment.display_name
            fileName.textSize = pxToSp(MessageStyle.MessageStyleHelper.getTextSize())

            val closeButton = fileLayout.findViewById<View>(R.id.remove_attachment)
            closeButton.visibility = View.GONE

            // Glide refuses to start loads for a destroyed activity, so the preview is only set up
            // while the activity is alive. The cast requires the item view's context to be an
            // Activity.
            if (!(this.itemView.context as Activity).isDestroyed) {
                val mime = this.attachment.mime
                if (FileService.isPdfMime(mime)) {
                    // A preview is shown only for PDFs with more than 3 bytes of thumbnail data.
                    // The small thumbnail is drawn at once, and a full one is loaded on the IO
                    // dispatcher.
                    if (attachment.thumbnail_data != null && attachment.thumbnail_data.size > 3) {
                        Glide.with(this.itemView.context)
                            .load(this.attachment.thumbnail_data)
                            .centerCrop()
                            .into(pdfPreview)

                        // replace the small thumbnail with a full preview once it is ready
                        val loading = attachment
                        GlobalScope.launch(Dispatchers.IO) {
                            val preview = fileService.getFullThumbnail(loading)
                            launch(Dispatchers.Main) {
                                // The holder may have been rebound while the full thumbnail was
                                // loading. The result is applied only if this holder still shows
                                // the same attachment.
                                if (attachment.id == loading.id) pdfPreview.setImageBitmap(preview)
                            }
                        }

                        ViewUtils.show(pdfPreviewLayout)
                    } else {
                        ViewUtils.hide(pdfPreviewLayout)
                    }
                } else {
                    ViewUtils.hide(pdfPreviewLayout)
                }
            }

            val fileSize = fileLayout.findViewById<TextView>(R.id.attachment_size)
            // The size line uses the standard text size, not the message style size used for the
            // name.
            fileSize.text = SizeFormatter.formatSize(attachment.size)
            fileSize.textSize = pxToSp(MessageStyle.MessageStyleHelper.getStandardTextSize())

            // display buttons according to the local_path
            if (!isFileLocal(attachment) && downloadTasks.get(attachment.id.toInt()) == null) {
                // display the download button
                downloadButton!!.visibility = View.VISIBLE
                actionsLayout!!.visibility = View.VISIBLE
                downloadButton.setOnClickListener(AttachmentClickListener(this, 2))
            } else if (!isFileLocal(attachment) && downloadTasks.get(attachment.id.toInt()) != null) {
                // display the progress bar
                actionsLayout!!.visibility = View.VISIBLE
                // A download task for this id means a transfer is running, so the progress ring
                // replaces the download button.
                downloadProgress!!.visibility = View.VISIBLE
                downloadButton!!.visibility = View.GONE
            } else if (!msg.outgoing && attachment.local_path != null || msg.outgoing && msg.sentAt != null) {
                // a received file that is stored locally, or an outgoing file that was sent
                // no buttons are displayed
                downloadProgress!!.visibility = View.GONE
                downloadButton!!.visibility = View.GONE
                actionsLayout!!.visibility = View.GONE
                // Only in this branch does a tap open the info action and a long press forward. In
                // the condition above, && binds tighter than ||, so it reads as (received with
                // local_path set) or (outgoing with sentAt set). A file that fits none of the
                // three cases keeps the hidden state from the reset.
                fileLayout.setOnClickListener(TapForInfoClickListener(this, 1))
                fileLayout.setOnLongClickListener(ForwardLongClickListener(this, msg))
            }

            // handle pending outgoing
            if (msg.outgoing && isFileLocal(attachment)) {
                // An outgoing local file whose id is still pending shows the upload bar. This
                // check runs after the download branches and can override their actionsLayout
                // visibility.
                if (pendingAttachmentIds.contains(attachment.id)) {
                    actionsLayout!!.visibility = View.VISIBLE
                    uploadProgress!!.visibility = View.VISIBLE
                } else {
                    actionsLayout!!.visibility = View.GONE
                    uploadProgress!!.visibility = View.GONE
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(e: EmptyMarker) {
            // Acts only while the bound attachment's id is 0. In that case it shows the download
            // ring at zero progress in place of the button.
            if (attachment.id == 0L) {
                downloadProgress!!.visibility = View.VISIBLE
                downloadButton!!.visibility = View.GONE
                downloadProgress.setProgress(0)
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(event: DownloadCompleteEvent) {

            // Every registered file holder receives each event, so the id check limits the change
            // to the row showing that attachment. On success, it hides the controls, removes the
            // id from pendingAttachmentIds and posts a ChatDeleteAction for the message. On
            // failure, it brings the download button back.
            if (attachment.id == event.attachmentId) {
                if (event.success) {
                    downloadProgress!!.visibility = View.GONE
                    downloadButton!!.visibility = View.GONE
                    pendingAttachmentIds.remove(attachment.id)

                    EventBus.getDefault().post(MessageRequests.ChatDeleteAction(message))
                } else {
                    downloadProgress!!.visibility = View.GONE
                    downloadButton!!.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Row for images and videos. It draws a thumbnail, then shows download, progress, play or
     * upload controls from the same shared state as the file row.
     */
    class ImageVideoViewHolder(view: View, val fileService: FileService,
                    clickable: Boolean,
                    canForward: Boolean,
                    preferenceService: PreferenceService,
                    attachmentRepository: AttachmentRepository,
                    groupRepository: GroupRepository,
                    broadcastMessageService: BroadcastMessageService) : BaseViewHolder(view, clickable, canForward, preferenceService, attachmentRepository, groupRepository, broadcastMessageService) {
        lateinit var attachment: Attachment
        lateinit var message: BroadcastMessage

        private val image = view.findViewById<ImageView>(R.id.image)!!
        val downloadProgress = view.findViewById<CircleProgressbar>(R.id.download_progress)
        val download = view.findViewById<ImageView>(R.id.download)
        private val uploadProgress = view.findViewById<ProgressBar>(R.id.imageUploadProgress)
        private val videoPlay = view.findViewById<ImageView>(R.id.video_play)

        init {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
        }

        override fun bind(msg: BroadcastMessage) {
            super.bind(msg)

            // EventBus throws when a subscriber registers twice, and init has already registered
            // this holder, so this check is required.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }

            this.message = msg
            // load the attachment
            attachment = AppDatabase.getAttachmentDao().loadByRowId(msg.attachment_id.toLong()) ?: return

            // If the attachment row is missing, bind has already returned with only the base text
            // bound. Otherwise, all overlays start hidden for the recycled view.
            ViewUtils.hide(downloadProgress)
            ViewUtils.hide(download)
            ViewUtils.hide(uploadProgress)
            ViewUtils.hide(videoPlay)

            // These are the same three states as the file row: download offered, download running,
            // or file local. Only the local case wires the image tap and the forward long-press,
            // and only a local video shows the play overlay.
            if (!isFileLocal(attachment) && downloadTasks.get(attachment.id.toInt()) == null) {
                showThumbnail()
                ViewUtils.show(download)
                download.setOnClickListener(AvatarClickListener(this, 2))
            } else if (!isFileLocal(attachment) && downloadTasks.get(attachment.id.toInt()) != null) {
                showThumbnail()
                ViewUtils.show(downloadProgress)
                ViewUtils.hide(download)
            } else if (isFileLocal(attachment)) {
                ViewUtils.hide(download)
                ViewUtils.hide(downloadProgress)
                showThumbnail()

                if (isVideo()) {
                    if (isFileLocal(attachment)) {
                        ViewUtils.show(videoPlay)
                        videoPlay.setOnClickListener(BroadcastAttachmentClickListener(this, 1))
                    }
                }

                image.setOnClickListener(ImageClickListener(this, 1))
                image.setOnLongClickListener(ForwardLongClickListener(this, msg))
            }

            // Runs after the states above. While an outgoing upload is pending, the upload bar
            // shows and the play overlay is hidden. After the upload, a local video gets its
            // overlay back.
            if (message.outgoing) {
                if (pendingAttachmentIds.contains(attachment.id)) {
                    ViewUtils.show(uploadProgress)
                    videoPlay.visibility = View.GONE
                } else {
                    ViewUtils.hide(uploadProgress)
                    if (isVideo() && isFileLocal(attachment)) {
                        videoPlay.visibility = View.VISIBLE
                    }
                }
            }
        }

        /**
         * Reads the mime of the current attachment, so it must only be called after bind has set
         * attachment.
         */
        fun isVideo(): Boolean {
            return FileService.isVideoMime(attachment.mime)
        }

        /**
         * Draws the stored thumbnail bytes at once. It then builds a full thumbnail on the IO
         * dispatcher and swaps it in on the main thread, but only if the holder still shows the
         * same attachment.
         */
        private fun showThumbnail() {
            Glide.with(itemView.context)
                .load(attachment.thumbnail_data)
                .centerCrop()
                .into(image)
            val loading = attachment
            GlobalScope.launch(Dispatchers.IO) {
                val thumbnail = fileService.getFullThumbnail(loading)
                val drawable = BitmapDrawable(itemView.context.resources, thumbnail)
                launch(Dispatchers.Main) {
                    if (attachment.id == loading.id && image.drawable != drawable) {
                        image.setImageDrawable(drawable)
                    }
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(e: EmptyMarker) {
            if (attachment.id == 0L) {
                downloadProgress!!.visibility = View.VISIBLE
                download.visibility = View.GONE
                downloadProgress.setProgress(0)
            }
        }

        /**
         * No thread mode is given, so this runs on the posting thread. It only removes the failed
         * id from the shared pending list, so the upload bar is gone on the next bind. Every
         * registered holder removes the same id, and removing an id that is absent changes
         * nothing.
         */
        @Subscribe
        fun onEventAttachmentUploadFailed(fail: AttachmentEvents.AttachmentUploadFail) {
            pendingAttachmentIds.remove(fail.attachmentId)
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(event: DownloadCompleteEvent) {
            // The holder registers in init, so an event can arrive before its first bind.
            // isInitialized avoids reading the lateinit attachment in that case. On success, the
            // entry in downloadTasks is removed as well.
            if (::attachment.isInitialized && attachment.id == event.attachmentId) {
                if (event.success) {
                    downloadProgress?.visibility = View.GONE
                    download.visibility = View.GONE
                    pendingAttachmentIds.remove(attachment.id)
                    downloadTasks.remove(attachment.id.toInt())

                    EventBus.getDefault().post(MessageRequests.ChatDeleteAction(message))
                } else {
                    downloadProgress?.visibility = View.GONE
                    download.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Row for audio attachments. It has the same transfer controls as the other rows, plus a play
     * button, duration text and a seek bar driven by the shared AudioPlayer passed as
     * audioListener.
     */
    class AudioViewHolder(
        view: View,
        val audioListener: AudioPlayer,
        val fileService: FileService,
        clickable: Boolean,
        canForward: Boolean,
        preferenceService: PreferenceService,
        attachmentRepository: AttachmentRepository,
        groupRepository: GroupRepository,
        broadcastMessageService: BroadcastMessageService)
        : BaseViewHolder(view, clickable, canForward, preferenceService, attachmentRepository, groupRepository, broadcastMessageService)
    {
        lateinit var attachment: Attachment
        private lateinit var message: BroadcastMessage

        val downloadButton = view.findViewById<ImageView>(R.id.download)!!
        val playPauseButton = view.findViewById<ImageButton>(R.id.play_pause_button)!!
        val transferProgress = view.findViewById<CircleProgressbar>(R.id.upload_download_progress)!!
        private val uploadProgress = view.findViewById<ProgressBar>(R.id.upload_progress)!!
        private val durationText = view.findViewById<TextView>(R.id.duration)!!
        private val seekBar = view.findViewById<AppCompatSeekBar>(R.id.seek_bar)!!
        /**
         * The Handler is bound to the thread that creates the holder, which is the UI thread in
         * onCreateViewHolder, so seekRunnable may update the seek bar.
         */
        private val handler = Handler()
        /**
         * While posted, this polls the player every 100 ms by reposting itself. It keeps running
         * until a removeCallbacks in AudioPlaybackListener stops it.
         */
        private val seekRunnable: Runnable = object : Runnable {
            override fun run() {
                seekBar.progress = audioListener.getCurrentPosition()
                handler.postDelayed(this, 100)
            }
        }

        private var autoPlay: Boolean = false
        /**
         * A new listener is made on every bind. The instance passed to audioController.play
         * decides which holder receives callbacks.
         */
        var playerListener: AudioPlaybackListener? = null

        override fun bind(msg: BroadcastMessage) {
            super.bind(msg)

            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }

            this.message = msg
            attachment = AppDatabase.getAttachmentDao().loadByRowId(msg.attachment_id.toLong())

            transferProgress.visibility = View.GONE
            playPauseButton.visibility = View.GONE
            downloadButton.visibility = View.GONE
            uploadProgress.visibility = View.GONE
            durationText.text = ""

            playerListener = AudioPlaybackListener()

            // The download button appears only when the file is not local, no download is running,
            // and the attachment is not an outgoing one still uploading. A running download shows
            // the progress ring instead, and a local file shows the play button.
            if (!isFileLocal(attachment) && downloadTasks.get(attachment.id.toInt()) == null && !(msg.outgoing && pendingAttachmentIds.contains(attachment.id))) {
                downloadButton.visibility = View.VISIBLE
                downloadButton.setOnClickListener(DownloadClickListener(this, 3))
            } else if (!isFileLocal(attachment) && downloadTasks.get(attachment.id.toInt()) != null) {
                transferProgress.visibility = View.VISIBLE
                downloadButton.visibility = View.GONE
            } else if (isFileLocal(attachment)) {
                downloadButton.visibility = View.GONE
                transferProgress.visibility = View.GONE
                playPauseButton.visibility = View.VISIBLE
                playPauseButton.setOnClickListener(SecondaryClickListener(this, 1))

                // A pending outgoing upload hides every control except the upload bar. Sent
                // outgoing audio and received audio load their duration instead.
                if (msg.outgoing) {
                    if (pendingAttachmentIds.contains(attachment.id)) {
                        uploadProgress.visibility = View.VISIBLE
                        transferProgress.visibility = View.GONE
                        playPauseButton.visibility = View.GONE
                        downloadButton.visibility = View.GONE
                    } else {
                        transferProgress.visibility = View.GONE
                        playPauseButton.visibility = View.VISIBLE
                        downloadButton.visibility = View.GONE
                        loadDuration()
                    }
                } else {
                    // incoming
                    loadDuration()
                }
            }
        }

        /**
         * Reads the duration on a new background thread and posts the text back to the view.
         * quitSafely lets already-queued messages finish before the looper stops, so the posted
         * lookup still runs and the thread ends after it.
         */
        fun loadDuration() {
            var handlerThread = HandlerThread("pop-duration")
            handlerThread.start()
            var handler = Handler(handlerThread.looper)
            handler.post {
                val duration = fileService.getAudioDuration(attachment)
                itemView.post { durationText.text = duration }
            }
            handlerThread.quitSafely()
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(e: EmptyMarker) {
            if (attachment.id == 0L) {
                transferProgress.visibility = View.VISIBLE
                downloadButton.visibility = View.GONE
                transferProgress.setProgress(0)
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(event: DownloadCompleteEvent) {

            // This uses the same matching as the file row. On success, it hides both transfer
            // views, drops the pending id and posts a ChatDeleteAction. On failure, it shows the
            // download button again.
            if (attachment.id == event.attachmentId) {
                if (event.success) {
                    transferProgress.visibility = View.GONE
                    downloadButton.visibility = View.GONE

                    pendingAttachmentIds.remove(attachment.id)

                    EventBus.getDefault().post(MessageRequests.ChatDeleteAction(message))
                } else {
                    transferProgress.visibility = View.GONE
                    downloadButton.visibility = View.VISIBLE
                }
            }
        }

        /**
         * This is an inner class, so callbacks from audioController can reach this holder's views.
         * The id checks keep events about other attachments from changing this row.
         */
        inner class AudioPlaybackListener : PlayerListener {
            override fun onMediaStarted(id: Long) {
                Timber.d("mediaStarted id:${id}. My id = ${attachment.id}")
                if (attachment.id == id) {
                    // The seek bar works in milliseconds: max is the player's duration and
                    // progress is the polled position. For example, a 30000 ms clip at 15000 ms is
                    // drawn half full.
                    seekBar.max = audioListener.getDuration()
                    seekBar.setOnSeekBarChangeListener(SeekBarListener(this@AudioViewHolder))
                    handler.post(seekRunnable)
                    itemView.post(PlayingStateRunnable(this@AudioViewHolder, 1))
                }
            }

            override fun onMediaPaused(id: Long) {
                if (attachment.id == id) {
                    handler.removeCallbacks(seekRunnable)
                    itemView.post { playPauseButton.setImageResource(R.drawable.ic_play_dark) }
                }
            }

            override fun onMediaStopped(id: Long) {
                if (attachment.id == id) {
                    handler.removeCallbacks(seekRunnable)
                    itemView.post { playPauseButton.setImageResource(R.drawable.ic_play_dark) }
                }
            }

            /**
             * This callback has no id, so it resets whichever holder's listener is stored. play
             * sends it to the previous row when another attachment starts.
             */
            override fun onMediaCompleted() {
                seekBar.progress = 0
                itemView.post { playPauseButton.setImageResource(R.drawable.ic_play_dark) }
            }

            /**
             * Sent on every release, even when nothing was playing, so no seek polling outlives
             * the player.
             */
            override fun onPlayerReleased() {
                Timber.d("Removing seekRunnable callbacks")
                handler.removeCallbacks(seekRunnable)
            }
        }

        /**
         * Only the end of a drag seeks, so moving the thumb does not restart playback at each
         * step. The seek goes through audioListener, which pauses, moves and restarts.
         */
        class SeekBarListener(private val holder: AudioViewHolder) : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(bar: SeekBar?) {

            }

            override fun onStopTrackingTouch(bar: SeekBar?) {
                bar?.progress?.let { this.holder.audioListener.seekTo(it) }
            }
        }
    }

    companion object {
        /**
         * Holds the ids of outgoing attachments that are still uploading, shared by all adapters
         * and holders. While an id is present, its row shows an upload bar. Holders remove the id
         * on download success or upload failure.
         */
        val pendingAttachmentIds = ArrayList<Long>()
        /**
         * Holds running downloads keyed by attachment id as an Int. When an entry exists, the row
         * shows progress instead of the download button.
         */
        val downloadTasks = SparseArray<DownloadTask>()
    }
}
