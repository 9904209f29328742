/*
 * Maps each call state string to a status text through the TEXTS table and closes the hosting
 * activity after a fixed delay once the state is an ending one. The constructor shows the initial
 * status right away. After that, each sticky CallStateChangedEvent goes through the same lookup,
 * and ending states also queue a finish on a main-looper handler.
 */
package callstate

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.cascade.secure.R
import com.fenvotor.saltim.calls.model.CallStatus
import ee.CallStateChangedEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shows the call's status on the call screen's status line and closes the screen a moment after the call has
 * ended. The screen registers it on the default EventBus; [initialStatus] is shown until the first state
 * arrives.
 */
class CallStatusUIReceiver(
    private val activity: Activity,
    private val statusView: TextView,
    initialStatus: String
) {

    /**
     * Delayed closes are queued here, one for each ending event received. Nothing in this class
     * removes them, so the guard in the posted block is what keeps repeated closes harmless.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Runs at construction, so an initial status missing from TEXTS leaves the view's existing
     * text in place.
     */
    init {
        show(initialStatus)
    }

    /**
     * Being sticky, registration immediately delivers the last posted state, so a screen opened
     * mid-call replaces the initial status at once.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(callStateChanged: CallStateChangedEvent) {
        // A null state is dropped entirely: the text stays and no close is scheduled.
        val state = callStateChanged.state ?: return
        show(state)
        // For example, CONTACT_BUSY shows the busy text and closes 2000 ms later, while ONGOING
        // only changes the text.
        if (state in ENDED_STATES) {
            handler.postDelayed({
                // Skips finishing when the screen is already closing, for example when the user
                // left during the delay or an earlier queued close ran.
                if (!activity.isFinishing) activity.finish()
            }, CLOSE_DELAY_MS)
        }
    }

    private fun show(state: String) {
        // An unmapped state keeps the previous text.
        val text = TEXTS[state] ?: return
        statusView.setText(text)
    }

    companion object {
        /**
         * Milliseconds the final status stays on screen before the activity closes.
         */
        private const val CLOSE_DELAY_MS = 2000L

        /**
         * Every ending state also has an entry in TEXTS, so its text is shown before the close.
         */
        private val ENDED_STATES = setOf(
            CallStatus.CONTACT_TERMINATED, CallStatus.YOU_TERMINATED, CallStatus.CONTACT_REJECTED,
            CallStatus.YOU_REJECTED, CallStatus.CONTACT_BUSY, CallStatus.CONNECTION_DOWN, CallStatus.RUNGOUT
        )

        /**
         * Both terminated states share one text, and so do both rejected states.
         */
        private val TEXTS = mapOf(
            CallStatus.CONTACTING to R.string.call_status_contacting,
            CallStatus.RINGING to R.string.call_status_ringing,
            CallStatus.INCOMING to R.string.call_status_incoming,
            CallStatus.ONGOING to R.string.call_status_ongoing,
            CallStatus.RECONNECTING to R.string.call_status_reconnecting,
            CallStatus.RECONNECTED to R.string.call_status_reconnected,
            CallStatus.YOU_HELD to R.string.call_status_you_held,
            CallStatus.CONTACT_HELD to R.string.call_status_contact_held,
            CallStatus.CONTACT_TERMINATED to R.string.call_status_terminated,
            CallStatus.YOU_TERMINATED to R.string.call_status_terminated,
            CallStatus.CONTACT_REJECTED to R.string.call_status_rejected,
            CallStatus.YOU_REJECTED to R.string.call_status_rejected,
            CallStatus.CONTACT_BUSY to R.string.call_status_busy,
            CallStatus.CONNECTION_DOWN to R.string.call_status_connection_down,
            CallStatus.RUNGOUT to R.string.call_status_rungout
        )
    }
}
