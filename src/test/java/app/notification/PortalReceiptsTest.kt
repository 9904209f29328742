/*
 * Checks that handling a received message reports to the portal. The test signs in, stores a
 * message row from bob, posts a ConversationRead event for that row on the EventBus, and then
 * polls the portal stub's state file until it holds a "notified" event for alice carrying the
 * row's packet id.
 */
package app.notification

import calls.events.actions.MessageRequests
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Message2
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.Date
import java.util.UUID

/** Raising the notification of a received message tells the portal (its "notified" ping). */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class PortalReceiptsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    /**
     * An event matches only when its kind, its packet id and its user alice all agree; optString
     * returns an empty string for a missing field, so an event without one of them never matches.
     */
    private fun pinged(kind: String, packetId: String): Boolean {
        val events = JSONObject(File("target/servers/portal-state.json").readText()).getJSONArray("events")
        return (0 until events.length()).map { events.getJSONObject(it) }
            .any { it.optString("kind") == kind && it.optString("packet_id") == packetId && it.optString("user") == "alice" }
    }

    @Test
    fun aMessageNotificationIsReportedToThePortal() {
        PortalDevice.signIn("111111")
        val row = Message2().apply {
            // A random packet id keeps events left in the shared state file by earlier runs from
            // satisfying the check.
            packet_id = "p-" + UUID.randomUUID(); correlation_id = "c-1"; body = "hi alice"
            related_jid = "bob@localhost"; handle = "bob@localhost"; created_time = Date(); sent_time = Date(); delivered_time = Date()
        }
        // The row is stored before the event is posted, so the code handling the event can find it
        // in the database.
        AppDatabase.getMessageDao().insert(row)

        // What the mailbox posts once it stored a received message.
        EventBus.getDefault().post(MessageRequests.ConversationRead(row))

        PortalDevice.awaitOnMain { pinged("notified", row.packet_id) }
    }
}
