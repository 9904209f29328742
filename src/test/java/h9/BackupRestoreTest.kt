package h9

import app.audio2.SecurePrefsHolder
import app.common.BackupBuildFailedEvent
import app.common.ErrorWrapper
import app.common.RestoreSuccessEvent
import app.common.StabilityMarker
import backup.BackupDetailsLoader
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import preferences.PreferenceService

/**
 * Backup and restore (J57, J58) through the replacement portal, as the signed-in device alice: a
 * backup built with the backup password is uploaded, and restored only with that password.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class BackupRestoreTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private val context get() = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Any>()

    inner class Events {
        @Subscribe fun on(e: StabilityMarker) { events.add(e) }
        @Subscribe fun on(e: BackupBuildFailedEvent) { events.add(e) }
        @Subscribe fun on(e: RestoreSuccessEvent) { events.add(e) }
        @Subscribe fun on(e: ErrorWrapper) { events.add(e) }
    }

    private val subscriber = Events()

    @Before
    fun signIn() {
        context.deleteDatabase(AppDatabase.DB_NAME)
        AppDatabase.setupDb(context, "alice")
        PortalDevice.signIn("111111")
        EventBus.getDefault().register(subscriber)
    }

    @After
    fun unregister() = EventBus.getDefault().unregister(subscriber)

    private fun history(): List<String> =
        AppDatabase.getContactDao().loadAll().map { it.jid } + AppDatabase.getMessageDao().loadAll().map { it.body }

    @Test
    fun backupIsRestoredWithItsPasswordAndRefusedWithAnother() {
        AppDatabase.getContactDao().insert(Contact().apply { jid = "bob@localhost"; name = "Bob Brown"; jids = emptyList() })
        AppDatabase.getMessageDao().insert(Message2().apply { packet_id = "p1"; body = "See you at noon"; related_jid = "bob@localhost" })
        SecurePrefsHolder.getPreferences(context).edit().putString("backup_password", "correct horse").commit()

        BackupTask(PreferenceService(context)).run()

        assertTrue(events.single() is StabilityMarker)
        val details = BackupDetailsLoader().loadDetails(context)
        assertTrue((details["Content-Length"] as Long) > 0)

        AppDatabase.getContactDao().deleteAll()
        AppDatabase.getMessageDao().deleteAll()
        RestoreTask().run("wrong password")
        assertTrue(events.last() is ErrorWrapper)
        assertEquals(emptyList<String>(), history())

        RestoreTask().run("correct horse")
        assertTrue(events.last() is RestoreSuccessEvent)
        assertEquals(listOf("bob@localhost", "See you at noon"), history())
    }

    @Test
    fun noBackupIsBuiltWithoutAPassword() {
        SecurePrefsHolder.getPreferences(context).edit().remove("backup_password").commit()

        BackupTask(PreferenceService(context)).run()

        assertTrue(events.single() is BackupBuildFailedEvent)
    }
}
