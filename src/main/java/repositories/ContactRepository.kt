package repositories

import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.ContactDao
import com.fenvotor.saltim.db.MessageDao
import javax.inject.Inject

/**
 * The stored roster contacts. A contact is found by its own jid or by the jid of any of its
 * devices.
 */
class ContactRepository @Inject constructor(
    val dao: ContactDao,
    private val messageDao: MessageDao
) {

    /** The contact whose jid, or one of whose device jids, is jid. */
    fun getContact(jid: String?): Contact? = Contact.findByAnyJid(dao, jid)

    /** Every stored contact, hidden ones included. */
    fun getAll(): MutableList<Contact> = dao.queryBuilder().orderAsc(ContactDao.Properties.Name).list()

    /** The contacts to list: all but the hidden ones, by name. */
    fun getContacts(): MutableList<Contact> = dao.queryBuilder()
        .where(ContactDao.Properties.Hidden.eq(false))
        .orderAsc(ContactDao.Properties.Name)
        .list()

    fun getFavourites(): MutableList<Contact> = dao.queryBuilder()
        .where(ContactDao.Properties.Favourite.eq(true))
        .where(ContactDao.Properties.Hidden.eq(false))
        .orderAsc(ContactDao.Properties.Name)
        .list()

    /** Contacts with a one-to-one conversation, the most recent conversation first. */
    fun getRecentContacts(): MutableList<Contact> {
        val recent = ArrayList<Contact>()
        val cursor = messageDao.database.rawQuery(
            "SELECT RELATED_JID, MAX(CASE WHEN COMPOSED_TIME IS NULL THEN CREATED_TIME ELSE COMPOSED_TIME END) AS LAST" +
                " FROM \"MESSAGE\" WHERE GROUP_JID IS NULL AND RELATED_JID IS NOT NULL" +
                " GROUP BY RELATED_JID ORDER BY LAST DESC",
            null
        )
        cursor.use {
            while (it.moveToNext()) {
                val contact = getContact(it.getString(0))
                if (contact != null && recent.none { known -> known.id == contact.id }) {
                    recent.add(contact)
                }
            }
        }
        return recent
    }

    /** The contact a guest invite to the contact point (phone number or address) became. */
    fun findByContactPoint(contactPoint: String?): Contact? =
        if (contactPoint == null) null else dao.queryBuilder()
            .where(ContactDao.Properties.Contact_point.eq(contactPoint))
            .limit(1)
            .unique()

    fun delete(contact: Contact) = dao.delete(contact)

    /** The name to show for jid, or null when no contact has it. */
    fun displayNameFor(jid: String?): String? = getContact(jid)?.friendlyName

    /** The avatar image of the contact with jid, or null. */
    fun avatarFor(jid: String?): String? = getContact(jid)?.image
}
