/*
 * Orders pairs keyed by a call record newest first; it passes b's date before a's, so a later date
 * compares as smaller.
 */
package app.calls.viewmodel

import app.collections.ComparisonHelper
import com.fenvotor.saltim.db.CallRecord

class CallDateDescComparator<T> : Comparator<Pair<CallRecord, T>> {
    override fun compare(a: Pair<CallRecord, T>, b: Pair<CallRecord, T>) =
            ComparisonHelper.compareValues(b.first.date, a.first.date)
}
