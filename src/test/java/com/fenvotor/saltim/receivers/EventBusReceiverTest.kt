/*
 * Builds the ongoing-call notification for a call, fires its mute and end-call action
 * PendingIntents, and records the EventBus events they post through this test's two subscriber
 * methods. The test registers itself on the default bus only around the sends and the main-looper
 * drain. Events land in one shared list in posting order, and the final assertion reads that list
 * by index.
 */
package com.fenvotor.saltim.receivers

import android.os.Looper
import calls.events.actions.HangupEvent
import calls.events.actions.MuteRequestEvent
import com.cascade.secure.R
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.TestSaltIMApplication
import je.PeerConnectionHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The buttons of the ongoing-call notification post their events through EventBusReceiver. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class EventBusReceiverTest {

    /**
     * Both subscribers share this list, and the assertion reads it by position. The mute event
     * must therefore arrive before the hangup event.
     */
    private val posted = ArrayList<Any>()

    @Subscribe fun on(event: HangupEvent) { posted.add(event) }
    @Subscribe fun on(event: MuteRequestEvent) { posted.add(event) }

    @Test
    fun theCallNotificationsButtonsPostHangupAndMute() {
        val app = RuntimeEnvironment.getApplication()
        val call = PeerConnectionHelper.CallInfo("call-1", "bob@localhost", 0L, false, null, false, true)
        // The actions are keyed by title so the lookups below can find them by their localised
        // strings. If two actions share a title, associateBy keeps the last one, and getValue
        // throws if a title is missing.
        val actions = NotificationHelper.createCallNotification(app, call).actions.associateBy { it.title.toString() }
        EventBus.getDefault().register(this)
        try {
            actions.getValue(app.getString(R.string.mute_on)).actionIntent.send()
            actions.getValue(app.getString(R.string.call_end)).actionIntent.send()
            // The sends only queue their work; idling the main looper runs it while the test is
            // still registered, so the subscribers see the events before unregister.
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            EventBus.getDefault().unregister(this)
        }
        // Both checks are packed into one list. The first event must be a MuteRequestEvent with
        // muted false, and the second must be a HangupEvent. Any other type at index 0 fails with
        // a ClassCastException rather than an assertion message.
        assertEquals(listOf(false, true), listOf((posted[0] as MuteRequestEvent).muted, posted[1] is HangupEvent))
    }
}
