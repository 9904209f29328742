package lc

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.misc.FoundInviterEvent
import app.xmpp.support.LocalUserIdentity
import calls.events.actions.ContactSyncEvent
import calls.events.actions.GroupUpdatedEvent
import com.fenvotor.saltim.CacheStore
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.api.ApiAsyncTaskListener
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Circle
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Invite
import com.fenvotor.saltim.db.RosterCircleDao
import com.google.gson.Gson
import com.google.gson.JsonParseException
import org.greenrobot.eventbus.EventBus
import roster.Roster
import timber.log.Timber
import java.io.IOException
import java.net.HttpURLConnection

/**
 * Roster sync with the portal: GET roster_get with the stored ETag (If-None-Match), and when the roster
 * changed, it replaces the stored contacts (keeping each one's local settings: favourite, hidden, muted),
 * circles, guest invites and services, stores the new ETag and posts ContactSyncEvent (sticky) and GroupUpdatedEvent.
 */
object RosterRequester {

    private val gson = Gson()

    /** Requests the roster on a thread of its own; receiver, if any, gets the roster (null: none or unchanged) on the main thread. */
    @JvmStatic
    fun requestRoster(context: Context, receiver: ApiAsyncTaskListener?) {
        Thread({
            val roster = try {
                fetch()
            } catch (e: IOException) {
                Timber.e("[ROSTER] roster request failed: %s", e.toString())
                null
            }
            receiver?.let { Handler(Looper.getMainLooper()).post { it.onComplete(roster) } }
        }, "roster-get").start()
    }

    private fun fetch(): Roster? {
        val response = ApiUtils.apiRequestRoster()
        response.use {
            if (it.code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Timber.i("[ROSTER] roster unchanged")
                return null
            }
            if (!it.isSuccessful) {
                Timber.e("[ROSTER] roster request failed: %d %s", it.code, it.message)
                return null
            }
            val roster = try {
                gson.fromJson(it.body?.string(), Roster::class.java)
            } catch (e: JsonParseException) {
                Timber.e("[ROSTER] unreadable roster: %s", e.toString())
                null
            } ?: return null
            refreshContacts(roster)
            updateRosterCircles(roster)
            updateGuestInvites(roster)
            parseServices(roster.services)
            it.header("ETag")?.let { eTag -> SettingsStore.setString("roster_etag", eTag) }
            return roster
        }
    }

    /** The roster's contacts replace the stored people; a contact's local settings stay. */
    @JvmStatic
    fun refreshContacts(roster: Roster) {
        store(roster.contacts.orEmpty(), false)
        CacheStore.cache.setContacts(ArrayList(SaltIMApplication.instance.contactRepository.getContacts()))
        EventBus.getDefault().postSticky(ContactSyncEvent())
        // The contact lists on screen reload on it.
        EventBus.getDefault().post(GroupUpdatedEvent())
    }

    /** The roster's services replace the stored services. */
    @JvmStatic
    fun parseServices(services: List<Roster.RosterContact>?) = store(services.orEmpty(), true)

    private fun store(entries: List<Roster.RosterContact>, service: Boolean) {
        val repository = SaltIMApplication.instance.contactRepository
        val me = LocalUserIdentity.jid
        val kept = HashSet<String>()
        for (entry in entries) {
            val jid = entry.jid ?: continue
            kept.add(jid)
            val contact = repository.dao.queryBuilder()
                .where(com.fenvotor.saltim.db.ContactDao.Properties.Jid.eq(jid)).limit(1).unique()
                ?: Contact().also { it.jid = jid }
            contact.name = entry.name ?: jid
            contact.jids = (listOf(jid) + entry.jids.orEmpty()).distinct()
            contact.image = entry.image
            contact.capabilities = entry.capabilities
            contact.service = service
            // The user's own entry lists the user's devices (MPOP); it is not shown as a contact.
            if (jid == me) contact.hidden = true
            repository.dao.insertOrReplace(contact)
        }
        val gone = repository.getAll().filter { it.service == service && it.jid !in kept }
        repository.dao.deleteInTx(gone)
    }

    /** The roster's circles replace the stored ones. */
    @JvmStatic
    fun updateRosterCircles(roster: Roster) {
        val dao = SaltIMApplication.instance.rosterCircleRepository.dao
        dao.deleteAll()
        dao.insertInTx(roster.circles.orEmpty().filter { it.name != null }
            .map { Circle(null, it.name, it.members.orEmpty()) })
        CacheStore.cache.setRosterCircles(ArrayList(dao.queryBuilder().orderAsc(RosterCircleDao.Properties.Name).list()))
    }

    /**
     * The roster's guest invitations replace the stored ones. An invitation to this user that was not pending before
     * means the user's inviter was found: FoundInviterEvent (sticky) tells the user.
     */
    @JvmStatic
    fun updateGuestInvites(roster: Roster) {
        val dao = AppDatabase.getInvitesDao()
        val pending = Invite.getUnverifiedIncomingInvites().map { it.contact_point to it.alias }.toSet()
        dao.deleteAll()
        dao.insertInTx(roster.invites.orEmpty().filter { it.contact_point != null }.map {
            Invite(null, it.contact_point, it.contact_point, it.alias, it.type, it.incoming, it.verified)
        })
        if (Invite.getUnverifiedIncomingInvites().any { (it.contact_point to it.alias) !in pending }) {
            EventBus.getDefault().postSticky(FoundInviterEvent())
        }
    }
}
