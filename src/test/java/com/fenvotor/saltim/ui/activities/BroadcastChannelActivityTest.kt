/*
 * Drives one broadcast post through the portal and into the receiving app, checking the stored
 * row, the notification, the portal's delivered and read counters and the channel screen. Each
 * test publishes while one account is signed in, then signs in as the other and connects its
 * stanza sender so the waiting post arrives. awaitOnMain then polls the portal stats or the local
 * database until the app catches up. The same post object is changed and republished under its
 * correlation id to act as an edit and then a cancel, and every lookup keys on that id.
 */
package com.fenvotor.saltim.ui.activities

import android.app.NotificationManager
import android.content.Context
import android.view.View
import androidx.core.app.NotificationCompat
import broadcast.BroadcastMessageService.Companion.toAlertData
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.ScreenHelpers.withText
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.BroadcastMessageDao
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

/**
 * Alice's post reaches bob, a member: his app stores it, notifies him and tells the portal it was delivered;
 * opening the channel shows it (its id out of sight) and reports it read. Her edit and her burn of it reach him too.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class BroadcastChannelActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private val app get() = SaltIMApplication.instance
    /**
     * A fresh UUID per test instance keeps each test's post, stats and stored row apart from the
     * others on the shared servers.
     */
    private val corr = UUID.randomUUID().toString()
    private val post = BroadcastMessage().apply {
        correlationId = corr; groupJid = "acme-news"; headline = "Fire drill at 3"; description = "Leave by the east stairs"
        severity = 1; sender = "alice@localhost"; sender_name = "Alice Adams"; type = "Alert"
    }

    /** Alice's app publishes the post as it is now (its alert, through the portal). */
    private fun alicePublishes() {
        PortalDevice.signIn("111111")
        // The body is JSON carrying the alert as XML under "alert" and the correlation id under
        // "id". check throws IllegalStateException if the portal refuses, so the test fails before
        // any wait.
        check(ApiUtils.apiSendBroadcast("acme-news", JSONObject().put("alert", post.toAlertData().toXml()).put("id", corr).toString()).isSuccessful)
    }

    private fun bobConnects() {
        PortalDevice.signIn("222222")
        app.initStanzaSender()
        // This relies on initStanzaSender having set stanzaSender; if it is still null, the !!
        // throws.
        app.stanzaSender!!.connectAsync()
        // The channel's screen opens once his app knows the channel (its details are fetched after the connection).
        PortalDevice.awaitOnMain { app.groupRepository.getGroup("acme-news") != null }
    }

    /**
     * Each call issues a new request and parses the reply afresh, so polling sees the current
     * counts. A reply with no body throws.
     */
    private fun stats() = JSONObject(ApiUtils.apiGetStatsFor("acme-news", corr).body!!.string())

    private fun received(): BroadcastMessage? {
        // Clearing the DAO session drops cached entities, so the query below reads the row as the
        // database holds it now.
        AppDatabase.getDaoSession().clear()
        // unique returns null while no row matches and throws if more than one does. An edit must
        // therefore replace the row rather than add a second one.
        return AppDatabase.getBroadcastMessageDao().queryBuilder().where(BroadcastMessageDao.Properties.CorrelationId.eq(corr)).unique()
    }

    @Test
    fun aPostReachesTheMemberWhoIsNotifiedAndReadsItInTheChannel() {
        alicePublishes()
        bobConnects() // the post waited on the server for bob's device

        // The stored row is read only after the portal counts exactly one delivery.
        PortalDevice.awaitOnMain { stats().getInt("delivered_total") == 1 }
        val stored = received()!!
        assertEquals("Fire drill at 3", stored.headline)
        assertFalse(stored.outgoing)
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // The notification is matched by a title equal to the post's sender_name, not its sender
        // jid.
        assertTrue(notifications.any { it.extras.getString(NotificationCompat.EXTRA_TITLE) == "Alice Adams" })

        val activity = Robolectric.buildActivity(BroadcastChannelActivity::class.java,
            BroadcastChannelActivity.IntentFactory.createIntent(RuntimeEnvironment.getApplication(), "acme-news")).setup().get()

        // Read is expected only once the channel screen is open, and the count must reach exactly
        // one.
        PortalDevice.awaitOnMain { stats().getInt("read_total") == 1 }
        val root = activity.window.decorView
        assertTrue(settle(activity) { root.withText("Fire drill at 3") != null })
        assertNull("the row keeps the post's id out of sight", root.withText(corr))
        // The floating button must not be visible to this member; both INVISIBLE and GONE pass.
        assertTrue(activity.findViewById<View>(com.cascade.secure.R.id.fab).visibility != View.VISIBLE)
    }

    @Test
    fun theOpenChannelReplacesAnEditedPostAndDropsABurnedOne() {
        alicePublishes()
        bobConnects()
        PortalDevice.awaitOnMain { received() != null }
        val intent = BroadcastChannelActivity.IntentFactory.createIntent(RuntimeEnvironment.getApplication(), "acme-news")
        val activity = Robolectric.buildActivity(BroadcastChannelActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        assertTrue(settle(activity) { root.withText("Fire drill at 3") != null })

        // Changing the shared post and republishing it under the same correlation id acts as the
        // edit, with type "Update".
        post.headline = "Fire drill moved to 4"
        post.type = "Update"
        alicePublishes()
        // This uses a 20 s wait because the edit must reach the already open screen. It passes
        // only when the new headline is shown and the old one has gone.
        assertTrue(settle(activity, 20_000) { root.withText("Fire drill moved to 4") != null && root.withText("Fire drill at 3") == null })
        // Exactly one row means the edit replaced the post instead of appearing beside it.
        assertEquals(1, activity.adapter.itemCount)

        post.type = "Cancel"
        alicePublishes()
        // Republishing with type "Cancel" must empty the open list.
        assertTrue(settle(activity, 20_000) { activity.adapter.itemCount == 0 })
        val reloaded = Robolectric.buildActivity(BroadcastChannelActivity::class.java, intent).setup().get()
        // A fresh screen reloads from storage. settle must stay false for its whole wait, so the
        // burned post must not come back from the database either.
        assertFalse(settle(reloaded) { reloaded.adapter.itemCount > 0 })
    }
}
