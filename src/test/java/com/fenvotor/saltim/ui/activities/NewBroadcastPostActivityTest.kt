package com.fenvotor.saltim.ui.activities

import android.app.AlertDialog
import android.content.Intent
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** J34: a channel admin's new post is kept here and published to the channel's members through the portal. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class NewBroadcastPostActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    @Test
    fun publishedPostReachesTheChannel() {
        PortalDevice.signIn("111111")
        SaltIMApplication.instance.initStanzaSender() // as the sign-in screen does
        val intent = Intent(RuntimeEnvironment.getApplication(), NewBroadcastPostActivity::class.java).putExtra("EXTRA_JID", "acme-news")
        val activity = Robolectric.buildActivity(NewBroadcastPostActivity::class.java, intent).setup().get()

        activity.etTitle.setText("Fire drill at 3")
        activity.etDescription.setText("Leave by the east stairs")
        activity.postButton.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        PortalDevice.awaitOnMain {
            AppDatabase.getDaoSession().clear()
            AppDatabase.getBroadcastMessageDao().loadAll().singleOrNull()?.state == "sent"
        }
        val post = AppDatabase.getBroadcastMessageDao().loadAll().single()
        assertEquals("Fire drill at 3", post.headline)
        val stats = JSONObject(ApiUtils.apiGetStatsFor("acme-news", post.correlationId).body!!.string())
        assertEquals(2, stats.getInt("sent_total"))
    }
}
