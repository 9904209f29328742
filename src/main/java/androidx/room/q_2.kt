/*
 * Builds the list of circles, each with its sorted member contacts, and hands it to the circles
 * fragment. Circles come from the in-memory cache, or from the database when the cache has none.
 * Each circle's member ids are then looked up as contacts, in one query for small sets or in
 * slices for large ones. The fragment's list is replaced before updateContacts is called, so that
 * call sees the new items.
 */
package androidx.room

import app.invites.CirclesFragment
import com.fenvotor.saltim.CacheStore
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Circle
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.ContactDao
import com.fenvotor.saltim.db.RosterCircleDao
import items.CircleItem
import java.util.Collections
import sorting.ContactComparator

class q_2(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // Kinds 0 and 1 were lambdas of Room (RoomTrackingLiveData) and WorkManager (DelayMetCommandHandler),
            // whose internals no served version exposes; the libraries run their own, the app never builds these.
            0, 1 -> throw UnsupportedOperationException("Library lambda $kind is not part of the app")
            else -> {
                val circlesFragment = target as CirclesFragment
                var circles: List<Circle> = CacheStore.cache.getRosterCircles()
                // An empty cache triggers a database read ordered by name, descending.
                if (circles.isEmpty()) {
                    val queryBuilder = AppDatabase.getRosterCircleDao().queryBuilder()
                    queryBuilder.orderDesc(RosterCircleDao.Properties.Name)
                    circles = queryBuilder.list()
                }
                val items = circles.map { circle ->
                    val members = circle.members
                    // Duplicate member ids are dropped before querying.
                    val memberSet = HashSet(members)
                    var contacts = ArrayList<Contact>()
                    if (memberSet.size < 999) {
                        val contactQuery = AppDatabase.getContactDao().queryBuilder()
                        val jidProperty = ContactDao.Properties.Jid
                        val condition = jidProperty.`in`(*memberSet.toTypedArray())
                        contactQuery.where(condition)
                        // Passing the results through a set drops duplicate rows; the order is set
                        // later by the sort.
                        contacts = ArrayList(HashSet(contactQuery.list()))
                    } else {
                        val memberList = ArrayList(memberSet)
                        // The slice count rounds up: 1200 members give 2 full slices plus a
                        // remainder of 200, so 3 queries of 500, 500 and 200 ids.
                        val remainder = memberList.size % 500
                        var chunkCount = memberList.size / 500
                        if (remainder != 0) {
                            chunkCount++
                        }
                        var chunk: MutableList<String> = ArrayList()
                        var index = 0
                        while (index < chunkCount) {
                            // clearing the previous sub-list view removes those members from memberList
                            chunk.clear()
                            // Each slice is taken from the front, because the clear above has
                            // already removed the previous slice from memberList.
                            chunk = memberList.subList(0, Math.min(memberList.size, 500))
                            synchronized(contacts) {
                                val contactQuery = AppDatabase.getContactDao().queryBuilder()
                                val jidProperty = ContactDao.Properties.Jid
                                val condition = jidProperty.`in`(*chunk.toTypedArray())
                                contactQuery.where(condition)
                                contacts.addAll(contactQuery.list())
                                index++
                            }
                        }
                    }
                    if (contacts.isNotEmpty()) {
                        // Contacts are ordered by ContactComparator before they are paired with
                        // their circle.
                        Collections.sort(contacts, ContactComparator())
                    }
                    CircleItem(circle, contacts)
                }
                circlesFragment.circles = items.toMutableList()
                circlesFragment.updateContacts()
            }
        }
    }
}
