package com.fenvotor.saltim

import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Circle

/**
 * Lists kept in memory so the screens that show them at once do not wait for the database: the
 * contacts and roster circles, loaded at start and replaced when they are loaded again.
 */
class CacheStore {

    companion object {
        @JvmStatic
        val cache = CacheStore()
    }

    @Volatile
    private var contacts: List<Contact> = emptyList()

    @Volatile
    private var rosterCircles: List<Circle> = emptyList()

    fun setContacts(contacts: ArrayList<Contact>) {
        this.contacts = contacts
    }

    fun getContacts(): List<Contact> = contacts

    fun setRosterCircles(rosterCircles: ArrayList<Circle>) {
        this.rosterCircles = rosterCircles
    }

    fun getRosterCircles(): List<Circle> = rosterCircles
}
