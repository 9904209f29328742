/*
 * Builds a bare activity with a TextView that a CallStatusUIReceiver drives, starting from
 * CONTACTING. It posts sticky call-state events and advances the paused main looper, checking the
 * text after each event. The activity must finish only about three seconds after the busy state,
 * not at once. Teardown unregisters the receiver and clears sticky events, so no call state
 * carries over to the next test.
 */
package callstate

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.cascade.secure.R
import com.fenvotor.saltim.calls.model.CallStatus
import ee.CallStateChangedEvent
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The call screen's status line follows the call, and the screen closes a moment after the call ended. */
@RunWith(RobolectricTestRunner::class)
class CallStatusUIReceiverTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val status = TextView(activity)
    private val receiver = CallStatusUIReceiver(activity, status, CallStatus.CONTACTING)

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(receiver)
        EventBus.getDefault().removeAllStickyEvents()
    }

    @Test
    fun theStatusFollowsTheCall_andTheScreenClosesOnlyOnceItEnded() {
        assertEquals(activity.getString(R.string.call_status_contacting), status.text.toString())
        // The receiver registers after the initial check, so the first text comes from the
        // constructor alone.
        EventBus.getDefault().register(receiver)

        EventBus.getDefault().postSticky(CallStateChangedEvent(CallStatus.ONGOING))
        // Three seconds pass with the call ongoing, which shows that this state does not close the
        // screen in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(activity.getString(R.string.call_status_ongoing), status.text.toString())
        assertFalse(activity.isFinishing)

        EventBus.getDefault().postSticky(CallStateChangedEvent(CallStatus.CONTACT_BUSY))
        // idle() runs only what is due now, so the text changes while the delayed close is still
        // pending.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.call_status_busy), status.text.toString())
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(activity.isFinishing)
    }
}
