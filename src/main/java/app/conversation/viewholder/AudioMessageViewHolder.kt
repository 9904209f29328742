package app.conversation.viewholder

import android.text.format.DateUtils
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import app.attachment.download.DownloadAttachmentTask
import calls.events.actions.ChatMessageInfo
import calls.events.actions.MessageCorrelation
import calls.events.actions.MessageRequests
import chat.helpers.MessageAdapterService
import com.cascade.secure.R
import com.fenvotor.saltim.db.Message2
import conversation.BaseMessageAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import utils.MessageLayoutUtils
import java.util.concurrent.TimeUnit

/**
 * A voice message row: play or pause, how far it has played, and its length. A voice message that
 * is not on the device yet shows a download button first.
 */
class AudioMessageViewHolder(
    view: View,
    private val adapter: BaseMessageAdapter,
    private val service: MessageAdapterService,
) : MessageViewHolder(
    view,
    service.timeService,
    service.ioScope,
    service.preferenceService,
    service.mpopService,
    service.textUtilsService,
    service.messageRepository,
    service.groupRepository,
    service.groupMemberRepository,
    service.contactRepository
) {
    private val playPauseButton: ImageButton = view.findViewById(R.id.play_pause_button)
    private val seekBar: SeekBar = view.findViewById(R.id.seek_bar)
    private val durationText: TextView = view.findViewById(R.id.duration)

    private val audioPlayer get() = adapter.audioPlayer

    override fun bind(
        message: Message2,
        grouped: Boolean,
        selecting: Boolean,
        animate: Boolean,
        showUnread: Boolean,
        showDate: Boolean,
    ) {
        super.bind(message, grouped, selecting, animate, showUnread, showDate)
        // A holder is bound many times; EventBus refuses a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        seekBar.progress = 0
        durationText.text = ""
        if (MessageLayoutUtils.isDownloaded(message)) {
            showPlayState(isPlayingThis())
            loadDuration()
        } else {
            playPauseButton.isEnabled = true
            playPauseButton.setImageResource(R.drawable.ic_download_dark)
        }
        playPauseButton.setOnClickListener(if (selecting) selectClickListener else View.OnClickListener { onPlayPauseClicked() })
    }

    private fun isPlayingThis() = audioPlayer.isPlaying() && audioPlayer.messageId == message.id

    private fun onPlayPauseClicked() {
        val message = message
        if (!MessageLayoutUtils.isDownloaded(message)) {
            playPauseButton.isEnabled = false
            DownloadAttachmentTask(message, service.fileService, service.preferenceService, service.messageRepository).execute()
            return
        }
        if (isPlayingThis()) {
            audioPlayer.pause(message)
            showPlayState(false)
            return
        }
        if (!adapter.canPlayAudio(bindingAdapterPosition)) return
        audioPlayer.prepare(true, message)
        audioPlayer.play(true, message)
        showPlayState(audioPlayer.isPlaying())
        // The other voice rows show their play button again.
        EventBus.getDefault().post(MessageRequests.ConversationOpen(message))
    }

    private fun showPlayState(playing: Boolean) {
        playPauseButton.isEnabled = true
        playPauseButton.setImageResource(if (playing) R.drawable.ic_pause_dark else R.drawable.ic_play_dark)
    }

    private fun loadDuration() {
        val attachment = message.attachment ?: return
        val boundId = message.id
        activityIOScope.launch {
            val duration = service.fileService.getAudioDuration(attachment)
            withContext(Dispatchers.Main) {
                // The holder may show another message by now.
                if (message.id == boundId) durationText.text = duration
            }
        }
    }

    /** The length of the playing audio, in milliseconds. */
    fun showDuration(durationMs: Long) {
        seekBar.max = 100
        durationText.text = DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(durationMs))
        showPlayState(true)
    }

    /** How far the audio has played, in milliseconds; 0 when it is back at the start. */
    fun showProgress(positionMs: Long) {
        val duration = audioPlayer.getDuration()
        seekBar.progress = if (duration > 0) (positionMs * 100 / duration).toInt() else 0
        if (positionMs == 0L) showPlayState(false)
    }

    /** The row leaves the screen: it no longer listens for its message's events. */
    fun unbind() {
        EventBus.getDefault().unregister(this)
    }

    /** Upload progress of a message being sent, in percent. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(progress: MessageCorrelation) {
        if (progress.msgCorrId != message.correlation_id) return
        seekBar.progress = progress.timestamp.toInt().coerceAtMost(100)
    }

    /** A download finished: recordName is the stored file of the message with correlation id recordId. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(download: ChatMessageInfo) {
        if (download.recordId != message.correlation_id) return
        if (download.isActive) {
            message.attachment?.local_path = download.recordName
            showPlayState(false)
            loadDuration()
        } else {
            playPauseButton.isEnabled = true
            playPauseButton.setImageResource(R.drawable.ic_download_dark)
        }
    }

    /** Another voice message started playing. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(started: MessageRequests.ConversationOpen) {
        if (started.conversation.id == message.id || !MessageLayoutUtils.isDownloaded(message)) return
        seekBar.progress = 0
        showPlayState(false)
    }
}
