package com.fenvotor.saltim.ui.activities

import android.view.View
import broadcast.syncBroadcastChannelsCoroutine
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.BroadcastMessage
import org.json.JSONObject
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

/** J33: a member opening a channel sees its posts, and the portal learns they were read. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class BroadcastChannelActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    @Test
    fun openingTheChannelShowsItsPostsAndReportsThemRead() {
        val corr = UUID.randomUUID().toString()
        PortalDevice.signIn("111111")
        val alert = """<alert xmlns=\"urn:oasis:names:tc:emergency:cap1.2\"><identifier>$corr</identifier><msgType>Alert</msgType></alert>"""
        check(ApiUtils.apiSendBroadcast("acme-news", """{"alert":"$alert"}""").isSuccessful)

        PortalDevice.signIn("222222")
        syncBroadcastChannelsCoroutine(SaltIMApplication.instance.channelRepository)
        AppDatabase.getBroadcastMessageDao().insert(BroadcastMessage().apply { // as it was received
            packetId = corr; correlationId = corr; groupJid = "acme-news"; headline = "Fire drill at 3"; description = "Leave by the east stairs"; severity = 1
            sender = "alice@localhost"; outgoing = false; createdAt = Date()
        })
        val activity = Robolectric.buildActivity(BroadcastChannelActivity::class.java,
            BroadcastChannelActivity.IntentFactory.createIntent(RuntimeEnvironment.getApplication(), "acme-news")).setup().get()

        PortalDevice.awaitOnMain {
            JSONObject(ApiUtils.apiGetStatsFor("acme-news", corr).body!!.string()).getInt("read_total") == 1
        }
        assertEquals(listOf("Fire drill at 3"), activity.adapter.messages.map { it.headline })
        assertTrue(activity.findViewById<View>(com.cascade.secure.R.id.fab).visibility != View.VISIBLE)
    }
}
