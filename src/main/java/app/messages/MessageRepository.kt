package app.messages

import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import preferences.PreferenceService
import app.messaging.MpopService

class MessageRepository(
    val components: app.attachments2.MessageRepository,
    val preferenceService: PreferenceService,
    val mpopService: MpopService
) {
    /**
     * With MPoP enabled, only messages whose related JID is one of the MPoP JIDs match the cid.
     * Otherwise every message with that cid is returned.
     */
    fun findMessages(cid: String): List<Message2> {
        val isMPopEnabled: Boolean = preferenceService.isMPopEnabled()
        return if (isMPopEnabled) {
            // JIDs the messages are restricted to
            val mpopJids = mpopService.getJids().toTypedArray()

            // See if we have any messages with a matching cid from one of these JIDs
            components.messageDao.queryBuilder()
                .where(MessageDao.Properties.Correlation_id.eq(cid))
                .where(MessageDao.Properties.Related_jid.`in`(*mpopJids))
                .list()
        } else {
            // Just return the messages with the given cid
            components.getMessagesByCorrelationId(cid)
        }
    }
}
