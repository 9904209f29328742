/*
 * Checks the backup archive against a Robolectric database seeded with one contact and one
 * message. BackupArchive.build makes a backup, open decrypts it with a password, and apply writes
 * its rows back. Each test builds the backup first and only then changes the database, so the
 * assertions can tell restored rows from rows written later.
 */
package h9

import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.OlmAccountRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import javax.crypto.AEADBadTagException

/**
 * The backup file the backup and restore jobs rest on: it opens only with its password, replaces
 * the history tables with its rows, leaves the device's own keys alone, and a cancelled restore
 * changes nothing.
 */
@RunWith(RobolectricTestRunner::class)
class BackupArchiveTest {

    @Before
    fun database() {
        val context = RuntimeEnvironment.getApplication()
        // Removing the database file before setupDb means each test starts with only the two
        // seeded rows.
        context.deleteDatabase(AppDatabase.DB_NAME)
        AppDatabase.setupDb(context, "alice")
        AppDatabase.getContactDao().insert(Contact().apply { jid = "bob@localhost"; name = "Bob"; jids = emptyList() })
        AppDatabase.getMessageDao().insert(Message2().apply { packet_id = "p1"; body = "Hello"; related_jid = "bob@localhost" })
    }

    /**
     * Contact jids come first, then message bodies, so one list equality checks both tables at
     * once.
     */
    private fun history() = AppDatabase.getContactDao().loadAll().map { it.jid } + AppDatabase.getMessageDao().loadAll().map { it.body }

    @Test
    fun aBackupOpensOnlyWithItsPasswordAndRestoresTheHistory() {
        val backup = BackupArchive.build("s3cret") { _, _ -> }
        // This message and the account record are added after the build, so the backup lacks them.
        // After apply, "After the backup" is gone but the record count stays 1.
        AppDatabase.getMessageDao().insert(Message2().apply { packet_id = "p2"; body = "After the backup" })
        AppDatabase.getOlmAccountRecordDao().insert(OlmAccountRecord())

        // A wrong password fails authenticated decryption with a tag error; no partial contents
        // come back.
        assertThrows(AEADBadTagException::class.java) { BackupArchive.open(backup, "guess") }
        BackupArchive.apply(BackupArchive.open(backup, "s3cret"), { _, _ -> }, { false })

        assertEquals(listOf("bob@localhost", "Hello"), history())
        assertEquals(1, AppDatabase.getOlmAccountRecordDao().count())
    }

    @Test
    fun aCancelledRestoreChangesNothing() {
        val backup = BackupArchive.build("s3cret") { _, _ -> }
        AppDatabase.getMessageDao().deleteAll()

        // With the third lambda answering true, apply returns false and the deleted message stays
        // deleted.
        assertFalse(BackupArchive.apply(BackupArchive.open(backup, "s3cret"), { _, _ -> }, { true }))

        assertEquals(listOf("bob@localhost"), history())
    }
}
