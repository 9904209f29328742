/*
 * Orders Group2 entries by name, ignoring case by lowercasing both in the default locale.
 */
package app.forward

import com.fenvotor.saltim.db.Group2
import java.util.Locale

class LocaleNameComparator<T>: Comparator<Group2> {
    override fun compare(first: Group2, second: Group2): Int {
        return first.name.lowercase(Locale.getDefault()).compareTo(second.name.lowercase(Locale.getDefault()))
    }
}
