/*
 * Drives the backup and restore screens end to end under Robolectric. A click on a screen starts a
 * service, which runStartedService takes from the shadow's started-service queue and runs until it
 * stops itself. Before each test the database is reset and alice signs in to the portal, and a bus
 * subscriber collects backup failures into events.
 */
package h9

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.audio2.SecurePrefsHolder
import app.common.BackupBuildFailedEvent
import app.xmpp.support.Device
import com.cascade.secure.R
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.ScreenHelpers
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.DaoMaster
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.services.backup.BackupService
import com.fenvotor.saltim.services.backup.RestoreBackupService
import com.fenvotor.saltim.ui.activities.backup.BackupActivity
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity
import com.fenvotor.saltim.ui.main.MainActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.greendao.identityscope.IdentityScopeType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import preferences.PreferenceService

/**
 * Backup and restore through the replacement portal, as the signed-in device alice: a
 * backup built with the backup password is uploaded, and restored only with that password; the
 * screens show the backup's progress and details, and a failed restore.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class BackupRestoreTest {

    companion object {
        /**
         * The portal servers start once for the class, before any test's sign-in.
         */
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    private val events = mutableListOf<Any>()

    inner class Events {
        @Subscribe fun on(e: BackupBuildFailedEvent) { events.add(e) }
    }

    private val subscriber = Events()

    @Before
    fun signIn() {
        context.deleteDatabase(AppDatabase.DB_NAME)
        AppDatabase.setupDb(context, "alice")
        PortalDevice.signIn("111111")
        // The subscriber is unregistered in unregister, so a finished test's subscriber cannot
        // collect the next test's events.
        EventBus.getDefault().register(subscriber)
    }

    @After
    fun unregister() = EventBus.getDefault().unregister(subscriber)

    private fun history(): List<String> =
        AppDatabase.getContactDao().loadAll().map { it.jid } + AppDatabase.getMessageDao().loadAll().map { it.body }

    /** Android's part: runs the service the screen started until it stops itself, then ends it. */
    private fun <T : Service> runStartedService(type: Class<T>) {
        // Services are taken from the queue one by one until one has the wanted class; earlier
        // ones are dropped. If the queue runs dry first, nextStartedService gives null, which ends
        // the sequence, and first throws NoSuchElementException.
        val intent = generateSequence { shadowOf(context).nextStartedService }.first { it.component!!.className == type.name }
        val controller = Robolectric.buildService(type, intent).create().startCommand(0, 1)
        // Waiting for the service's own stop means its work is done before destroy runs.
        PortalDevice.awaitOnMain { shadowOf(controller.get()).isStoppedBySelf }
        controller.destroy()
    }

    /** Restores with [password] on the restore screen: its button, the password screen's answer, the service it starts. */
    private fun restoreWith(restore: RestoreBackupActivity, password: String) {
        restore.findViewById<View>(R.id.restore_button).performClick()
        // The restore button starts the password screen for a result. The next line answers it
        // with RESULT_OK and a "password" extra, as that screen would.
        val request = shadowOf(restore).nextStartedActivityForResult
        shadowOf(restore).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("password", password))
        runStartedService(RestoreBackupService::class.java)
    }

    @Test
    fun theBackupScreenShowsItsProgressAndDetailsAndARestoreTheWrongPasswordThenTheData() {
        AppDatabase.getContactDao().insert(Contact().apply { jid = "bob@localhost"; name = "Bob Brown"; jids = emptyList() })
        AppDatabase.getMessageDao().insert(Message2().apply { packet_id = "p1"; body = "See you at noon"; related_jid = "bob@localhost" })
        // commit writes synchronously, so the backup service reads the password on its first try.
        SecurePrefsHolder.getPreferences(context).edit().putString("backup_password", "correct horse").commit()

        val backup = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        val lastBackup = backup.findViewById<TextView>(R.id.last_backup)
        backup.findViewById<View>(R.id.password_button).performClick()
        runStartedService(BackupService::class.java)
        // A non-empty last_backup text shows that the service's result has reached the screen.
        assertTrue(ScreenHelpers.settle(backup) { lastBackup.text.isNotEmpty() })
        assertTrue(backup.findViewById<TextView>(R.id.backup_message).text.startsWith("Uploading backup"))
        assertEquals(View.GONE, backup.findViewById<View>(R.id.backup_progress).visibility)
        assertTrue(backup.findViewById<TextView>(R.id.backup_size).text.endsWith("MB"))

        // Both tables are emptied so that only the restore can bring the rows back.
        AppDatabase.getContactDao().deleteAll()
        AppDatabase.getMessageDao().deleteAll()
        val restore = Robolectric.buildActivity(RestoreBackupActivity::class.java).setup().get()
        val error = restore.findViewById<View>(R.id.restore_error)
        restoreWith(restore, "wrong password")
        // After the wrong password the error view shows and the tables stay empty: nothing was
        // partly restored.
        assertTrue(ScreenHelpers.settle(restore) { error.isShown })
        assertEquals(emptyList<String>(), history())

        // The same screen is tried again; success hides the error, finishes the screen and opens
        // MainActivity.
        restoreWith(restore, "correct horse")
        assertTrue(ScreenHelpers.settle(restore) { restore.isFinishing })
        assertEquals(View.GONE, error.visibility)
        assertEquals(MainActivity::class.java.name, shadowOf(restore).nextStartedActivity.component!!.className)
        assertEquals(listOf("bob@localhost", "See you at noon"), history())
    }

    /** A restore ends the app's connection; afterwards it connects again, and a message to bob reaches him. */
    @Test
    fun aMessageSentAfterARestoreReachesBob() {
        // Bob's device keeps its own greenDAO database, "bob-db", with no identity scope, apart
        // from alice's AppDatabase.
        val bob = Device("bob", "222222", DaoMaster(DaoMaster.DevOpenHelper(context, "bob-db").writableDb).newSession(IdentityScopeType.None))
        bob.startReceiving()
        PortalDevice.signIn("111111")
        // The capabilities list marks bob as able to receive messages.
        AppDatabase.getContactDao().insert(Contact().apply { jid = bob.jid; name = "Bob"; jids = listOf(bob.jid); capabilities = listOf(Contact.CAPABILITY_MESSAGES) })
        PortalDevice.openConnected()
        SecurePrefsHolder.getPreferences(context).edit().putString("backup_password", "correct horse").commit()
        // The backup runs directly on the test thread, not through the backup screen's service.
        BackupTask(PreferenceService(context)).run()

        val restore = Robolectric.buildActivity(RestoreBackupActivity::class.java).setup().get()
        restoreWith(restore, "correct horse")
        assertTrue(ScreenHelpers.settle(restore) { restore.isFinishing })
        val chat = Robolectric.buildActivity(SingleConversationActivity::class.java, Intent(context, SingleConversationActivity::class.java)
            .putExtra(SingleConversationActivity.Launcher.EXTRA_JID, bob.jid)).setup().get()
        chat.composeText.setText("after the restore")
        chat.findViewById<View>(R.id.action_button_layout).performClick()

        // Bob's copy must be incoming, that is not outgoing, so a message stored locally on
        // alice's side alone would not pass.
        PortalDevice.awaitOnMain { bob.messageRepository.messageDao.loadAll().any { it.body == "after the restore" && !it.outgoing } }
    }

    @Test
    fun noBackupIsBuiltWithoutAPassword() {
        // With the key removed, the task has no password to build with.
        SecurePrefsHolder.getPreferences(context).edit().remove("backup_password").commit()

        BackupTask(PreferenceService(context)).run()

        // single() also fails if more than one event was posted.
        assertTrue(events.single() is BackupBuildFailedEvent)
    }
}
