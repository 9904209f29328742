/*
 * Stores outgoing stanzas as their id and XML text in the unsent stanza table, reads them back for
 * resending, and deletes them by id. getAllValidUnsentStanzas checks each stored row against a
 * server retention length read from settings, through a static call on RetentionPolicy2. It
 * deletes every row it finds too old while filtering, so a read also changes the table.
 */
package app.db.stanza

import app.xmpp.support.RetentionPolicy2
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.UnsentStanza
import com.fenvotor.saltim.db.UnsentStanzaDao
import org.jivesoftware.smack.packet.Stanza
import preferences.PreferenceService
import timber.log.Timber
import org.joda.time.Days
import org.joda.time.LocalDate

/**
 * Abstracts database access for unsent stanzas
 */
class UnsentStanzaRepository(
    val staleMessageChecker: RetentionPolicy2,
    val preferenceService: PreferenceService
) {
    fun addStanza(
        stanza: Stanza
    ) {
        // add to the database
        val unsentStanza = UnsentStanza().apply {
            // Only the id and the serialized XML are kept; the filter below later reads the
            // composition date back out of this text.
            stanza_id = stanza.stanzaId
            stanza_xml = stanza.toXML().toString()
        }

        AppDatabase.getUnsentStanzaDao().insert(unsentStanza)
    }

    /**
     * Returns all of the unsent stanzas that are valid to send (i.e. not too old to be
     * dropped by the server)
     */
    fun getAllValidUnsentStanzas(): List<UnsentStanza> {
        // Loads every stored row with no condition, so this list still holds stanzas of any age.
        val nonExpiredStanzas = AppDatabase.getUnsentStanzaDao().queryBuilder().list()

        // Only resend stanzas if they are within the server's drop TTL.
        val serverRetentionDays = SettingsStore.getInt(
            "message_drop_ttl",
            -1
        )
        // -1 is the default when the setting is absent, and then every row is returned with no
        // date checks and no deletions.
        if (serverRetentionDays == -1) {
            return nonExpiredStanzas
        }

        return nonExpiredStanzas.filter {
            var validStanza = true
            try {
                // Takes the text between the first at=' and the next quote, then the part before
                // T, so at='YYYY-MM-DDThh:mm' yields YYYY-MM-DD for LocalDate to parse; without
                // at=' substringAfter returns the whole XML and parsing throws.
                val stanzaTimeString = it.stanza_xml.substringAfter("at='").substringBefore("'")
                    .substringBefore("T")
                val stanzaDate = LocalDate(stanzaTimeString)
                if (!RetentionPolicy2.isWithinRetentionPeriod(
                        stanzaDate,
                        serverRetentionDays
                    )
                ) {
                    Timber.i(
                        "%s days ago.",
                        "we are dropping unsent Stanza ${it.stanza_id} as it was composed $stanzaTimeString - ${
                            Days.daysBetween(stanzaDate, LocalDate()).days
                        }"
                    )
                    validStanza = false
                }

            } catch (e: Exception) {
                // an unreadable timestamp keeps the stanza
            }

            if (!validStanza) {
                Timber.i(
                    "UNSENT STANZA REPOSITORY - Stanza is older than server drop TTL, not resending. Stanza ID: %s",
                    it.stanza_id
                )
                // Deletion runs inside the filter lambda, so each expired row leaves the database
                // as a side effect of this read, and the caller receives only the kept rows.
                removeStanza(it.stanza_id)
            }

            validStanza
        }
    }

    /**
     * Queries all rows whose stanza_id equals the given id and deletes them in one transaction;
     * duplicates of that id are all removed, and an unknown id deletes nothing.
     */
    fun removeStanza(
        stanzaId: String
    ) {
        val queryBuilder = AppDatabase.getUnsentStanzaDao().queryBuilder()
        queryBuilder.where(UnsentStanzaDao.Properties.Stanza_id.eq(stanzaId))
        queryBuilder.list()
            .run { AppDatabase.getUnsentStanzaDao().deleteInTx(this) }
    }
}
