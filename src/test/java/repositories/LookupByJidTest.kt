/*
 * Checks jid lookups over a freshly created app database. A contact is found by its main jid or by
 * any jid in its jids list, but not by a near-miss spelling. A group is found by its full jid or
 * by its local part, and groupJidFor turns a local part into the full room jid. A jid with another
 * domain finds no group.
 */
package repositories

import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Contacts and groups are found by any jid they go by, over the app's database on SQLite. */
@RunWith(RobolectricTestRunner::class)
class LookupByJidTest {

    @Before
    fun openDatabase() {
        val context = RuntimeEnvironment.getApplication()
        // Deleting and setting up the database before each test gives both tests an empty one.
        context.deleteDatabase(AppDatabase.DB_NAME)
        AppDatabase.setupDb(context, "device-1")
    }

    @Test
    fun contactIsFoundByItsJidOrAnyDeviceJid() {
        val contacts = ContactRepository(AppDatabase.getContactDao(), AppDatabase.getMessageDao())
        // Both contacts go in in one insertInTx call; "annie" shares a prefix with "ann", so the
        // lookups must match whole jids.
        AppDatabase.getContactDao().insertInTx(
            Contact().apply { jid = "ann@xmpp.test"; name = "Ann"; jids = listOf("ann@xmpp.test", "ann_2@xmpp.test") },
            Contact().apply { jid = "annie@xmpp.test"; name = "Annie"; jids = listOf("annie@xmpp.test") }
        )

        assertEquals("Ann", contacts.getContact("ann@xmpp.test")?.name)
        // ann_2 is only in Ann's jids list, so this lookup goes through the device jids.
        assertEquals("Ann", contacts.getContact("ann_2@xmpp.test")?.name)
        assertEquals("Annie", contacts.getContact("annie@xmpp.test")?.name)
        // ann2 differs from ann_2 by one character and matches neither contact.
        assertNull(contacts.getContact("ann2@xmpp.test"))
    }

    @Test
    fun groupIsFoundByItsJidOrItsLocalPart() {
        val groups = GroupRepository(AppDatabase.getGroupDao())
        AppDatabase.getGroupDao().insertInTx(
            Group2().apply { jid = "team@conference.xmpp.test"; name = "Team" },
            Group2().apply { jid = "team2@conference.xmpp.test"; name = "Team 2" }
        )

        assertEquals("Team", groups.getGroup("team@conference.xmpp.test")?.name)
        // The local part "team" finds the group whose jid starts with "team@", not "team2@".
        assertEquals("Team", groups.getGroup("team")?.name)
        assertEquals("team2@conference.xmpp.test", groups.groupJidFor("team2"))
        // Same local part but another domain, so nothing matches.
        assertNull(groups.getGroup("team@other.test"))
    }
}
