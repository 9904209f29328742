/*
 * Builds, for one call type, a map from a representative call record to the number of calls that
 * record stands for. It reads the view model's call DAO on whatever thread calls run. For ALL and
 * MISSED, it groups non-conference records by contact JID and keys each group by its newest
 * record. It then merges in the view model's conference counts and re-sorts the combined entries
 * by date, newest first. CONFERENCE returns the view model's conference counts unchanged.
 */
package app.calls.viewmodel

import app.containers.CollectionUtils
import app.containers.CollectionUtilsKt
import app.containers.MapUtilsKt
import com.fenvotor.saltim.calls.model.CallType
import com.fenvotor.saltim.calls.ui.viewmodel.CallTypeFragmentViewModel
import com.fenvotor.saltim.db.CallDao
import com.fenvotor.saltim.db.CallRecord
import timber.log.Timber

class LoadCallsAndUpdateCoroutine(private val type: CallType, private val viewModel: CallTypeFragmentViewModel) {
    fun run() = run {
        Timber.i("loadCalls: type $type")
        when (type) {
            CallType.ALL -> {
                val queryBuilder = viewModel.callDao.queryBuilder()
                queryBuilder.where(CallDao.Properties.Conference.eq(false))
                queryBuilder.orderDesc(CallDao.Properties.Date)
                val records = queryBuilder.list()
                val counts = LinkedHashMap<CallRecord, Int>()
                // groupBy keeps the query's date-descending order inside each group, so v[0] is
                // that contact's newest call and v.size is its count. For example, three calls
                // from one JID give one key with value 3.
                records.groupBy { it.contact_jid }
                        .forEach { (_, v) -> counts[v[0]] = v.size }
                // The conference counts come from a separate query. putAll replaces the value of
                // any record key already present, and new keys go after the one-to-one entries,
                // which is why the pairs are re-sorted below.
                counts.putAll(viewModel.loadConferenceCalls(false))
                val result = MapUtilsKt.toPairList(counts)
                // The merged pairs are sorted by their record's date, newest first, and then
                // rebuilt as a mutable map from the sorted pairs.
                CollectionUtilsKt.mutableCopy(
                        CollectionUtilsKt.pairsToMap(CollectionUtils.sortedByComparator(result, CallDateDescComparator<Int>())))
            }
            CallType.MISSED -> {
                val counts = LinkedHashMap<CallRecord, Int>()
                val queryBuilder = viewModel.callDao.queryBuilder()
                queryBuilder.where(CallDao.Properties.Missed.eq(true))
                // Both where calls on one builder are combined, so only records that are both
                // missed and non-conference are read.
                queryBuilder.where(CallDao.Properties.Conference.eq(false))
                queryBuilder.orderDesc(CallDao.Properties.Date)
                val records = queryBuilder.list()
                records.groupBy { it.contact_jid }
                        .forEach { (_, v) -> counts[v[0]] = v.size }
                counts.putAll(viewModel.loadConferenceCalls(true))
                val result = MapUtilsKt.toPairList(counts)
                CollectionUtilsKt.mutableCopy(
                        CollectionUtilsKt.pairsToMap(CollectionUtils.sortedByComparator(result, CallDatePairDescComparator<Int>())))
            }
            CallType.CONFERENCE ->
                viewModel.loadConferenceCalls(false)
        }
    }
}
