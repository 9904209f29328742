/*
 * Listens for roster and presence changes through Smack. Each roster change, or a manual sync
 * request, schedules a roster request five seconds later on a Handler, and removeCallbacks cancels
 * it. Presence updates whose status isn't silent post the sender's bare address as a
 * ContactJidHolder.
 */
package com.fenvotor.saltim.roster.listener

import android.os.Handler

import com.fenvotor.saltim.SaltIMApplication

import lc.RosterRequester

import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.RosterListener

import org.greenrobot.eventbus.EventBus
import org.jxmpp.jid.Jid

import timber.log.Timber

import calls.events.actions.ContactJidHolder

class RosterUpdateListener : RosterListener {

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this listener, and the
     * runnable runs on that thread.
     */
    private val handler = Handler()

    private val updateRosterRunnable = object : Runnable {
        override fun run() {
            Timber.v("[ROSTER] updateRosterRunnable running")
            // Clears the copies still queued, so a burst of changes triggers one request. Example:
            // posts at 0, 1 and 3 seconds run once at 5 seconds, dropping the copies due at 6 and
            // 8.
            handler.removeCallbacks(this)

            RosterRequester.requestRoster(SaltIMApplication.instance.applicationContext, null)
        }
    }

    override fun entriesAdded(collection: Collection<Jid>) {
        Timber.v("[ROSTER] iq:roster:entriesAdded")
        handler.postDelayed(updateRosterRunnable, ROSTER_TIMER.toLong())
    }

    override fun entriesDeleted(collection: Collection<Jid>) {
        Timber.v("[ROSTER] iq:roster:entriesDeleted")
        handler.postDelayed(updateRosterRunnable, ROSTER_TIMER.toLong())
    }

    override fun entriesUpdated(collection: Collection<Jid>) {
        Timber.v("[ROSTER] iq:roster:entriesUpdated")
        handler.postDelayed(updateRosterRunnable, ROSTER_TIMER.toLong())
    }

    override fun presenceChanged(presence: Presence) {
        Timber.i("[ROSTER] Received presence: $presence")
        if (!"silent".equals(presence.status, true)) {
            // Keeps the part before the first slash, so a@host/phone becomes a@host. A null status
            // does not equal silent, so it still posts.
            EventBus.getDefault().post(ContactJidHolder(presence.from.toString().split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]))
        }
    }

    fun removeCallbacks() {
        Timber.v("[ROSTER] Removing Callbacks")
        handler.removeCallbacks(updateRosterRunnable)
    }

    fun requestRosterSync() {
        Timber.v("[ROSTER] roster sync manually requested")
        handler.postDelayed(updateRosterRunnable, ROSTER_TIMER.toLong())
    }

    companion object {
        const val TAG = "XMPPRosterListener"
        const val FILTER = "[ROSTER]"
        const val ROSTER_TIMER = 5000
    }
}
