/*
 * Orders contacts and groups together by name, using case-sensitive String order, and throws
 * ClassCastException for any other type.
 */
package app.broadcast

import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2 as Group

class GroupNameComparator<T> : Comparator<Any> {
    override fun compare(o1: Any, o2: Any): Int {
        val c1 = if (o1 is Contact) o1.name else (o1 as Group).name
        val c2 = if (o2 is Contact) o2.name else (o2 as Group).name
        return compareValues(c1, c2)
    }
}
