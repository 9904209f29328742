package broadcast

import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.GroupDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J75: the channel sync keeps the portal's broadcast channels of the user here, with the user's role in each. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class SyncBroadcastChannelsCoroutineTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    @Test
    fun syncStoresTheChannelsOfTheUserWithTheirRole() {
        PortalDevice.signIn("222222")

        syncBroadcastChannelsCoroutine(SaltIMApplication.instance.channelRepository)

        val channel = AppDatabase.getGroupDao().queryBuilder().where(GroupDao.Properties.Jid.eq("acme-news")).unique()
        assertEquals("Acme News", channel.name)
        assertTrue(channel.broadcast)
        assertFalse(channel.admin)
    }
}
