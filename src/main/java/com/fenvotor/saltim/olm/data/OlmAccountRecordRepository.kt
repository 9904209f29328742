/*
 * Keeps this device's OlmAccount as one serialized record in the database. myAccount reads the
 * record with the lowest id, or creates, stores and returns a new account when there is none. save
 * writes the account's current state back over that same record. Both are synchronized on the
 * repository, so two callers cannot both find no record and each insert one.
 */
package com.fenvotor.saltim.olm.data

import com.fenvotor.saltim.db.OlmAccountRecord
import com.fenvotor.saltim.db.OlmAccountRecordDao
import org.matrix.olm.OlmAccount
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import javax.inject.Inject

/**
 * This device's OLM account, stored serialized; created and stored on first use.
 */
class OlmAccountRecordRepository @Inject constructor(
    val dao: OlmAccountRecordDao
) {

    val myAccount: OlmAccount
        @Synchronized get() {
            // Ordering by id and taking the first keeps reads and saves on the same record if more
            // than one exists.
            dao.queryBuilder().orderAsc(OlmAccountRecordDao.Properties.Id).limit(1).unique()?.let { record ->
                return ObjectInputStream(ByteArrayInputStream(record.account)).use { it.readObject() as OlmAccount }
            }
            val account = OlmAccount()
            val bytes = ByteArrayOutputStream()
            ObjectOutputStream(bytes).use { it.writeObject(account) }
            dao.insert(OlmAccountRecord(null, bytes.toByteArray()))
            return account
        }

    /** Stores the account's current state (its one-time keys change as they are generated, published and used). */
    @Synchronized
    fun save(account: OlmAccount) {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(account) }
        val record = dao.queryBuilder().orderAsc(OlmAccountRecordDao.Properties.Id).limit(1).unique()
        if (record == null) {
            dao.insert(OlmAccountRecord(null, bytes.toByteArray()))
        } else {
            record.account = bytes.toByteArray()
            dao.update(record)
        }
    }
}
