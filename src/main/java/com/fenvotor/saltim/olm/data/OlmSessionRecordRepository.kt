package com.fenvotor.saltim.olm.data

import com.fenvotor.saltim.db.OlmSessionRecord
import com.fenvotor.saltim.db.OlmSessionRecordDao
import org.matrix.olm.OlmMessage
import org.matrix.olm.OlmSession
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import javax.inject.Inject

/**
 * The OLM sessions with other devices, one a jid, stored serialized.
 */
class OlmSessionRecordRepository @Inject constructor(
    val dao: OlmSessionRecordDao
) {

    fun loadByJid(jid: String?): OlmSessionRecord? =
        if (jid == null) null else dao.queryBuilder()
            .where(OlmSessionRecordDao.Properties.Jid.eq(jid))
            .orderDesc(OlmSessionRecordDao.Properties.Id)
            .limit(1)
            .unique()

    fun getSessionByJid(jid: String?): OlmSession? = loadByJid(jid)?.let { read(it.session) }

    /** Stores the session as the one for jid, replacing any earlier one. */
    fun addSession(jid: String, session: OlmSession) {
        val earlier = dao.queryBuilder().where(OlmSessionRecordDao.Properties.Jid.eq(jid)).list()
        dao.deleteInTx(earlier)
        dao.insert(OlmSessionRecord(null, jid, session.sessionIdentifier(), write(session)))
    }

    fun delete(record: OlmSessionRecord) = dao.delete(record)

    /** Encrypts text and stores the session's new state, since every message moves its ratchet on. */
    fun encrypt(session: OlmSession, text: String?): OlmMessage {
        val message = session.encryptMessage(text)
        val records = dao.queryBuilder()
            .where(OlmSessionRecordDao.Properties.Session_id.eq(session.sessionIdentifier()))
            .list()
        val state = write(session)
        records.forEach { it.session = state }
        dao.updateInTx(records)
        return message
    }

    /** Decrypts message and stores the session's new state, as encrypt does. */
    fun decrypt(session: OlmSession, message: OlmMessage): String {
        val text = session.decryptMessage(message)
        val records = dao.queryBuilder()
            .where(OlmSessionRecordDao.Properties.Session_id.eq(session.sessionIdentifier()))
            .list()
        val state = write(session)
        records.forEach { it.session = state }
        dao.updateInTx(records)
        return text
    }

    private fun write(session: OlmSession): ByteArray =
        ByteArrayOutputStream().also { bytes -> ObjectOutputStream(bytes).use { it.writeObject(session) } }.toByteArray()

    private fun read(bytes: ByteArray): OlmSession =
        ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() as OlmSession }
}
