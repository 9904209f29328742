/*
 * Orders entries so priority ones come first, because second's flag is compared against first's.
 */
package app.broadcast

import contacts.ContactEntry

object PriorityCompareFunction : (ContactEntry, ContactEntry) -> Int {

    override fun invoke(first: ContactEntry, second: ContactEntry) =
        second.isPriority.compareTo(first.isPriority)
}
