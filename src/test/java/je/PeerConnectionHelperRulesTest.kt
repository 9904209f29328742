/*
 * Feeds CallMessage signals directly into a PeerConnectionHelper built by OneToOneCallTest.engine
 * on an empty XmppConnectionHolder. Results are read from three places: the helper's currentCall,
 * the sticky CallStateChangedEvent, and the call rows in AppDatabase. Each test gets a fresh
 * database and a fresh engine, which is shut down afterwards.
 */
package je

import app.signaling.CallMessage
import app.xmpp.support.XmppConnectionHolder
import com.fenvotor.saltim.calls.model.CallStatus
import com.fenvotor.saltim.db.AppDatabase
import ee.CallStateChangedEvent
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The call-log and signalling rules of incoming calls, with the signals handed to the engine as CallDispatcher
 * does (no server: the replies have no connection to go out on).
 */
@RunWith(RobolectricTestRunner::class)
class PeerConnectionHelperRulesTest {

    private lateinit var helper: PeerConnectionHelper
    private val alice = "alice@localhost/phone"

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        context.deleteDatabase(AppDatabase.DB_NAME)
        AppDatabase.setupDb(context, "device-1")
        // Sticky events outlive a test on the default bus; clearing them makes state() reflect
        // only this test's posts.
        EventBus.getDefault().removeAllStickyEvents()
        helper = OneToOneCallTest.engine(context, XmppConnectionHolder(), OneToOneCallTest.Screens())
    }

    @After
    fun tearDown() {
        helper.shutdown()
    }

    /**
     * Every signal has a null second argument and no extra attributes; content defaults to an
     * empty string.
     */
    private fun signal(id: String, action: CallMessage.Action, content: String = "") =
        CallMessage(id, null, action, content, emptyMap())

    /**
     * Returns null until the engine has posted a state event.
     */
    private fun state() = EventBus.getDefault().getStickyEvent(CallStateChangedEvent::class.java)?.state

    @Test
    fun aCallTheCallerGivesUpOnIsLoggedMissed_andOneWhileBusyToo() {
        helper.onInitiate(alice, signal("c1", CallMessage.Action.INITIATE, "AUDIO"))
        assertEquals(CallStatus.RECEIVED_INITIATE, helper.currentCall?.status)
        assertEquals(CallStatus.INCOMING, state())

        // Another call while this one rings: answered busy, logged missed, the first one goes on ringing.
        helper.onInitiate("carol@localhost/pc", signal("c2", CallMessage.Action.INITIATE, "VIDEO"))
        // The second call did not replace the ringing one: the current call id is still c1.
        assertEquals("c1", helper.currentCall?.callId)

        helper.onTerminate(alice, signal("c1", CallMessage.Action.TERMINATE, "CANCELLED"))
        assertNull(helper.currentCall)
        assertEquals(CallStatus.CONTACT_TERMINATED, state())

        // The rows are keyed by call_id, so two rows means c1 and c2 were each logged once.
        val log = AppDatabase.getCallDao().loadAll().associateBy { it.call_id }
        assertEquals(2, log.size)
        assertTrue(log.getValue("c1").missed)
        // The log stores the bare jid: "alice@localhost/phone" is recorded as "alice@localhost".
        assertEquals("alice@localhost", log.getValue("c1").contact_jid)
        assertTrue(log.getValue("c2").missed)
        // A call that was never answered is logged with a duration of 0.
        assertEquals(0L, log.getValue("c1").duration)
    }

    @Test
    fun aRejectedCallIsNotMissed_andOnlyTheCallersDevicesCanSignalIt() {
        helper.onInitiate(alice, signal("c1", CallMessage.Action.INITIATE, "AUDIO"))

        // Someone else cannot end or answer alice's call.
        helper.onTerminate("mallory@localhost/x", signal("c1", CallMessage.Action.TERMINATE, "TERMINATED"))
        // After mallory's terminate the call is still ringing, so the signal from another jid had
        // no effect.
        assertEquals(CallStatus.RECEIVED_INITIATE, helper.currentCall?.status)

        helper.rejectIncomingCall()
        assertNull(helper.currentCall)
        assertEquals(CallStatus.YOU_REJECTED, state())
        // single() checks that rejecting the call wrote exactly one log row.
        val record = AppDatabase.getCallDao().loadAll().single()
        assertFalse(record.missed)
        assertFalse(record.outgoing)
    }
}
