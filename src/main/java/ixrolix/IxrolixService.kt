/*
 * Holds the repositories and event poster that re-homing needs, and starts that work on the given
 * coroutine scope. ixrolixWithNewDetails sets rehoming, launches IxrolixStartCoroutine, and clears
 * the flag in a finally block, so the flag drops whether the work finishes or throws. The
 * companion's replaceJidDomain is the rewrite applied to each stored JID.
 */
package ixrolix

import android.content.Context
import coroutines.MainScope
import kotlinx.coroutines.launch
import timber.log.Timber
import calls.events.actions.EventBusPoster
import app.attachments2.MessageRepository
import repositories.ContactGroupIndex
import repositories.ContactRepository
import repositories.GroupMemberRepository
import repositories.GroupRepository

class IxrolixService(val context: Context, val appIOScope: MainScope, val contactRepo: ContactRepository, val messageRepo: MessageRepository, val groupMemberRepo: GroupMemberRepository, val groupRepo: GroupRepository,
                    val conferenceRepo: ContactGroupIndex, val eventBusService: EventBusPoster) {

    var rehoming = false

    /**
     * Moves the local data to the new XMPP domain and host (re-homing), in the background;
     * [rehoming] stays true meanwhile.
     */
    fun ixrolixWithNewDetails(newDomain: String?, newHost: String) {
        if (newDomain == null) {
            Timber.e("[IXROLIX] No XMPP domain received; not re-homing")
            return
        }
        rehoming = true
        appIOScope.launch {
            try {
                IxrolixStartCoroutine(this@IxrolixService, newDomain, newHost).invokeSuspend()
            } finally {
                rehoming = false
            }
        }
    }

    companion object{

        // Replaces everything after the '@' of a JID with the given domain
        fun replaceJidDomain(jid: String?, domain: String): String? {
            // Null, empty or '@'-less input comes back unchanged.
            if (jid.isNullOrEmpty() || !jid.contains("@")) {
                return jid
            }
            val username = jid.split("@")[0]

            return "$username@$domain"
        }
    }

}
