/*
 * Checks a sent post's info screen against the portal's receipt counts. The sending account stores
 * an outgoing row locally and publishes the alert, and a second account marks the post read. The
 * sender signs back in before the screen opens, so the screen's request runs under the sender's
 * account. A second test opens the screen for a post that was never published and checks that Back
 * finishes it once the view model stops updating.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.viewmodels.BroadcastInfoViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Date
import java.util.UUID

/** The post's info screen shows how many members it was sent to, got it and read it, as the portal counts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class BroadcastInfoActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    @Test
    fun showsTheReceiptsOfThePost() {
        val corr = UUID.randomUUID().toString()
        PortalDevice.signIn("111111")
        // insert returns the new row's key, and the screen receives that key as EXTRA_BC_ID.
        val id = store(corr)
        // The alert XML is quoted into a JSON string under "alert". The correlation id travels
        // inside the XML only, with no separate "id" field.
        check(ApiUtils.apiSendBroadcast("acme-news", """{"alert":${org.json.JSONObject.quote(
            app.xmpp.support.AlertData(app.xmpp.support.AlertContent("Fire drill at 3", null, null, "ANNOUNCEMENT", "Alert", null),
                "alice@localhost", corr, "acme-news", false).toXml())}}""").isSuccessful)
        PortalDevice.signIn("222222")
        // The post is marked read under the second account, with an empty JSON object as the body.
        check(ApiUtils.apiMarkBroadcastAs("acme-news", corr, "read", "{}").isSuccessful)
        // Switching back matters because the screen fetches the stats under whichever account
        // signed in last.
        PortalDevice.signIn("111111")

        val intent = Intent(RuntimeEnvironment.getApplication(), BroadcastInfoActivity::class.java).putExtra("EXTRA_BC_ID", id)
        val activity = Robolectric.buildActivity(BroadcastInfoActivity::class.java, intent).setup().get()
        val stats = activity.findViewById<TextView>(R.id.stats_text)

        // The text stays empty until the stats reply has been shown, so this waits for that reply.
        PortalDevice.awaitOnMain { stats.text.isNotEmpty() }
        // The whole string is compared, so the wording and the order of the three counts are part
        // of the check.
        assertEquals("Sent: 2, delivered: 1, read: 1", stats.text.toString())
    }

    /** Back before any receipts came (the portal has none for a post it was never sent) closes the screen. */
    @Test
    fun backWithoutReceiptsClosesTheScreen() {
        PortalDevice.signIn("111111")
        val intent = Intent(RuntimeEnvironment.getApplication(), BroadcastInfoActivity::class.java)
            .putExtra("EXTRA_BC_ID", store(UUID.randomUUID().toString()))
        val activity = Robolectric.buildActivity(BroadcastInfoActivity::class.java, intent).setup().get()
        val viewModel = ViewModelProvider(activity)[BroadcastInfoViewModel::class.java]
        // isUpdating turning false marks the end of the fetch. Pressing Back earlier would test a
        // screen that is still loading.
        PortalDevice.awaitOnMain { viewModel.isUpdating.value == false }

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * The packetId and correlationId are both set to the given id, and outgoing is true. The
     * function returns the inserted row's key.
     */
    private fun store(corr: String) = AppDatabase.getBroadcastMessageDao().insert(BroadcastMessage().apply {
        packetId = corr; correlationId = corr; groupJid = "acme-news"; headline = "Fire drill at 3"; description = ""; severity = 0
        sender = "alice@localhost"; outgoing = true; createdAt = Date()
    })
}
