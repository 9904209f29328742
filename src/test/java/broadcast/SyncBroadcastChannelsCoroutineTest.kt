package broadcast

import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.ScreenHelpers.openMainTab
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.ScreenHelpers.withText
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.GroupDao
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Once connected, the app syncs the portal's broadcast channels of the user, with the user's role in each,
 * and the open Broadcasts tab shows them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class SyncBroadcastChannelsCoroutineTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private val app get() = SaltIMApplication.instance

    @After
    fun release() {
        app.stanzaSender?.disconnect(false, false) // as the process's end would: no session of this app lingers to take what is sent later
        app.stanzaSender?.release()
        app.stanzaSender = null
    }

    @Test
    fun connectingBringsTheUsersChannelsOntoTheOpenBroadcastsTab() {
        PortalDevice.signIn("222222")
        val main = openMainTab(R.id.tab_broadcasts)
        val root = main.findViewById<View>(R.id.content_frame)
        assertNull(root.withText("Acme News"))

        app.initStanzaSender()
        app.stanzaSender!!.connectAsync()

        assertTrue(settle(main, 20_000) { root.withText("Acme News") != null })
        val channel = AppDatabase.getGroupDao().queryBuilder().where(GroupDao.Properties.Jid.eq("acme-news")).unique()
        assertTrue(channel.broadcast)
        assertFalse(channel.admin)
    }
}
