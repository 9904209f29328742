package p9

import android.view.View
import android.widget.ImageView
import androidx.databinding.ObservableInt
import com.cascade.secure.R
import config.PortalConfig
import javax.inject.Inject

/**
 * Draws the call screen's action buttons (each a frame holding an action_button_image): their on/off state
 * (activated), whether they can be pressed, and the icons. The one-to-one screen sets [actionButtonStates]
 * from the call's status and then updates the buttons; the conference screen sets the states directly.
 */
class CallActionButtonService @Inject constructor() {

    /** Which buttons may be pressed in the current call status. */
    class ActionButtonStates {
        var muteEnabled = false
        var speakerEnabled = false
        var holdEnabled = false
        var videoEnabled = false
        var inviteEnabled = false
    }

    val actionButtonStates = ActionButtonStates()

    /** The video button's icon, which the call layouts bind. */
    val videoIcon = ObservableInt(if (useAlternateIcons()) R.drawable.ic_video_call_envestnet else R.drawable.ic_video_call)

    fun updateMuteButton(button: View, muted: Boolean) {
        setMuteState(button, muted)
        setEnabledState(button, actionButtonStates.muteEnabled)
    }

    fun updateSpeakerButton(button: View, speakerOn: Boolean) {
        setSpeakerState(button, speakerOn)
        setEnabledState(button, actionButtonStates.speakerEnabled)
    }

    fun updateHoldButton(button: View, onHold: Boolean) {
        button.isActivated = onHold
        setImage(button, if (onHold) R.drawable.ic_play_dark else R.drawable.ic_pause_dark)
        setEnabledState(button, actionButtonStates.holdEnabled)
    }

    fun updateVideoButton(button: View, enabled: Boolean) {
        setImage(button, videoIcon.get())
        setEnabledState(button, enabled)
    }

    fun updateInviteButton(button: View) {
        setEnabledState(button, actionButtonStates.inviteEnabled)
    }

    /** The button's label, read out by accessibility services. */
    fun setButtonLabel(label: Int, button: View) {
        button.contentDescription = button.context.getString(label)
    }

    fun setMuteState(button: View, muted: Boolean) {
        button.isActivated = muted
    }

    fun setSpeakerState(button: View, speakerOn: Boolean) {
        button.isActivated = speakerOn
    }

    /** A button that cannot be pressed is drawn faded. */
    fun setEnabledState(button: View, enabled: Boolean) {
        button.isEnabled = enabled
        button.alpha = if (enabled) 1f else .5f
    }

    /** Nothing may be pressed until a status says otherwise. */
    fun reset() {
        actionButtonStates.muteEnabled = false
        actionButtonStates.speakerEnabled = false
        actionButtonStates.holdEnabled = false
        actionButtonStates.videoEnabled = false
        actionButtonStates.inviteEnabled = false
    }

    /** Mute and speaker, which every call has. */
    fun showDefaultButtons() {
        actionButtonStates.muteEnabled = true
        actionButtonStates.speakerEnabled = true
    }

    /** A conference invites instead of holding or sending video. */
    fun showConferenceButtons() {
        actionButtonStates.holdEnabled = false
        actionButtonStates.videoEnabled = false
        actionButtonStates.inviteEnabled = true
    }

    fun setupInviteButton(button: View) {
        updateInviteButton(button)
    }

    private fun setImage(button: View, drawable: Int) {
        button.findViewById<ImageView>(R.id.action_button_image)?.setImageResource(drawable)
    }

    companion object {
        /** The Envestnet profile has its own icon set. */
        @JvmStatic
        fun useAlternateIcons(): Boolean = PortalConfig.getProfileName() == "ENVESTNET"
    }
}
