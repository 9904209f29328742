/*
 * Tests of OlmService decrypting incoming OLM messages. Each test starts from a deleted database
 * and builds the account and session repositories, the network and pre-key helpers, and the
 * service, then calls init. aliceSession generates two one-time keys on this device's account and
 * opens an outbound session from a fresh account against one of them. The tests check that a
 * second pre-key message is opened through the session the first one stored, how many keys and how
 * much stock remain, and that a bad or altered body yields null.
 */
package com.fenvotor.saltim.olm.service

import app.attachments2.MessageRepository
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.olm.api.OlmNetworkUtils
import com.fenvotor.saltim.olm.api.OlmPreKeyManager
import com.fenvotor.saltim.olm.data.OlmAccountRecordRepository
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import olmutils.serialize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.olm.OlmAccount
import org.matrix.olm.OlmSession
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import preferences.PreferenceService
import repositories.ContactRepository
import repositories.GroupRepository

/** Receiving OLM messages: the inbound session a pre-key message starts, and what is kept of it. */
@RunWith(RobolectricTestRunner::class)
class OlmServiceTest {

    private lateinit var service: OlmService
    private lateinit var accounts: OlmAccountRecordRepository
    private lateinit var preferences: PreferenceService
    private val alice = "alice@localhost"

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        // Deleting the database file gives each test an empty store before setupDb opens it again.
        context.deleteDatabase(AppDatabase.DB_NAME)
        AppDatabase.setupDb(context, "bob")
        accounts = OlmAccountRecordRepository(AppDatabase.getOlmAccountRecordDao())
        val sessions = OlmSessionRecordRepository(AppDatabase.getOlmSessionRecordDao())
        preferences = PreferenceService(context)
        // Enough keys on the portal: receiving starts no upload here.
        preferences.setInt(OlmService.KEY_STOCK, 100)
        val messages = MessageRepository(AppDatabase.getMessageDao(), AppDatabase.getAttachmentDao(),
            AppDatabase.getBroadcastMessageDao(), GroupRepository(AppDatabase.getGroupDao()),
            ContactRepository(AppDatabase.getContactDao(), AppDatabase.getMessageDao()))
        // The network helper and the service share the same account and session repositories, so
        // what the service stores is what the tests read back.
        service = OlmService(accounts, sessions, OlmNetworkUtils(sessions, accounts), OlmPreKeyManager(messages), preferences)
        service.init()
    }

    /** Alice's outbound session to this device, over one of this device's (stored) one-time keys. */
    private fun aliceSession(): OlmSession {
        // Two one-time keys are generated and saved, so the service finds them when the first
        // pre-key message arrives.
        val bob = accounts.myAccount
        bob.generateOneTimeKeys(2)
        accounts.save(bob)
        val session = OlmSession()
        // Alice has a fresh account. Her session uses this device's identity key and the first of
        // its one-time keys.
        session.initOutboundSession(OlmAccount(), bob.identityKeys()[OlmAccount.JSON_KEY_IDENTITY_KEY],
            bob.oneTimeKeys()[OlmAccount.JSON_KEY_ONE_TIME_KEY]!!.values.first())
        return session
    }

    @Test
    fun laterPreKeyMessagesUseTheSessionTheFirstStarted() {
        val alicesSession = aliceSession()
        // Both messages are encrypted before any reply, so both travel as pre-key messages naming
        // the same one-time key.
        val first = String(alicesSession.encryptMessage("one").serialize())
        val second = String(alicesSession.encryptMessage("two").serialize())

        assertEquals("one", service.decrypt(alice, first))
        // The one-time key is used up: only the stored session can open the second one.
        assertEquals("two", service.decrypt(alice, second))
        // Of the two keys generated, one was used by the first message, which leaves 1.
        assertEquals(1, accounts.myAccount.oneTimeKeys()[OlmAccount.JSON_KEY_ONE_TIME_KEY]!!.size)
        // The stock set to 100 falls by one for the key that was spent.
        assertEquals(99, preferences.getInt(OlmService.KEY_STOCK, 0))
    }

    @Test
    fun aMessageFromAStrangerOrTamperedWithIsNotOpened() {
        // A body that does not form a valid message yields null rather than an exception.
        assertNull(service.decrypt(alice, "?OLM:1:AAAA"))
        val body = String(aliceSession().encryptMessage("secret").serialize())
        // Replacing the last four characters of a valid body alters the ciphertext, and decrypt
        // must return null.
        assertNull(service.decrypt(alice, body.dropLast(4) + "AAAA"))
    }
}
