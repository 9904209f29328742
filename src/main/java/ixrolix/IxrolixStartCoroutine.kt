/*
 * Re-homes local data in one synchronous pass. It first rewrites the local JID, then loads
 * contacts, messages, group members, groups and conference participants, rewrites their JIDs with
 * replaceJidDomain and writes each set back as a batch. After that it clears unsent stanzas and
 * all stored Olm key material, refetches the broker config and posts a broker reset event followed
 * by a rehome-complete event. Despite its name, invokeSuspend is a plain function that
 * IxrolixService runs inside a launched coroutine.
 */
package ixrolix

import broker.BrokerResetEvent
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import eventbus.RehomeCompleteEvent
import app.xmpp.support.LocalUserIdentity
import ixrolix.IxrolixService.Companion.replaceJidDomain
import timber.log.Timber
import util.ListUtils

class IxrolixStartCoroutine(public val service: IxrolixService, private val newDomain: String, private val newHost: String) {

    fun invokeSuspend() {

        Timber.i("Rehoming with new domain: $newDomain and new host: $newHost")

        // The local JID moves to newDomain (PortalConfig already holds the new details here, so the
        // old domain is the JID's own). The '!!' throws if no local JID is set.
        LocalUserIdentity.jid = replaceJidDomain(LocalUserIdentity.jid!!, newDomain)

        // Stored JIDs below are moved to newDomain, like the local JID above.
        val contacts = service.contactRepo.dao.loadAll().onEach {
            with(it) {
                jid = replaceJidDomain(jid, newDomain)
            }
        }.apply {
            Timber.i("Re-homing ${this.size} contacts")
        }.toTypedArray()
        service.contactRepo.dao.updateInTx(*contacts)

        val messages = service.messageRepo.messageDao.loadAll().onEach {
            with(it) {
                related_jid = replaceJidDomain(related_jid, newDomain)

                // A message with a sent time but no delivered time is requeued on its own here,
                // before updateAll writes the rewritten batch.
                if(it.sent_time != null && it.delivered_time == null) {
                    service.messageRepo.requeueMessages(ListUtils.asArrayList(it))
                }

                // This comparison sees the local JID already rewritten above, so a message whose
                // rewritten related_jid equals the local user's JID is flagged outgoing.
                if(it.related_jid == LocalUserIdentity.jid)
                    it.outgoing = true
            }
        }.apply {
            Timber.i("Re-homing ${this.size} messages")
        }.toTypedArray()
        service.messageRepo.updateAll(*messages)

        val groupMembers = service.groupMemberRepo.dao.loadAll().map {
            it.also {
                it.jid = replaceJidDomain(it.jid, newDomain)
            }
        }.apply {
            Timber.i("Re-homing ${this.size} group members")
        }.toTypedArray()
        service.groupMemberRepo.dao.updateInTx(*groupMembers)

        val groups = service.groupRepo.getGroups().map {
            it.apply {
                creatorJid = replaceJidDomain(it.creatorJid, newDomain)
                resetMembers()
            }
        }.apply {
            Timber.i("Re-homing ${this.size} groups")
        }.toTypedArray()
        service.groupRepo.dao.updateInTx(*groups)

        val conferenceParticipants = service.conferenceRepo.dao.loadAll().map {
            it.apply {
                jid = replaceJidDomain(it.jid, newDomain)
            }
        }.apply {
            Timber.i("Re-homing ${this.size} conference participants")
        }.toTypedArray()
        service.conferenceRepo.dao.updateInTx(*conferenceParticipants)

        // Clear stanzas waiting to be sent and all stored Olm keys, sessions and account
        AppDatabase.getUnsentStanzaDao().deleteAll()
        AppDatabase.getDbPreKeyDao().deleteAll()
        AppDatabase.getDbSignedPreKeyDao().deleteAll()
        AppDatabase.getOlmSessionRecordDao().deleteAll()
        AppDatabase.getOlmAccountRecordDao().deleteAll()

        (service.context as SaltIMApplication).fetchBrokerConfig()
        // Both events are posted only after every table has been rewritten and the key stores
        // cleared.
        service.eventBusService.postEvent(BrokerResetEvent())
        service.eventBusService.postEvent(RehomeCompleteEvent())

    }
}
