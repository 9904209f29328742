/*
 * Loads the calls related to one call record and posts the list to the view model's similarCalls
 * holder. A conference call matches conference records whose JIDs from the view model's
 * callJidIndex equal this call's JIDs. A one-to-one call matches non-conference records of the
 * same contact JID. Both queries order by date, newest first, and the page value is only logged.
 */
package app.calls.viewmodel

import app.containers.CollectionUtils
import com.fenvotor.saltim.calls.ui.viewmodel.CallDetailActivityViewModel
import com.fenvotor.saltim.db.CallDao
import com.fenvotor.saltim.db.CallRecord
import timber.log.Timber

class SimilarCallsLoader(
    private val viewModel: CallDetailActivityViewModel,
    private val call: CallRecord,
    private val page: Int
) {
    fun run() {
        val isConference = call.conference
        val dao = viewModel.callDao
        val data = viewModel.similarCalls

        if (isConference) {
            Timber.i("Querying for similar conference calls.")
            // Query db for conference calls.
            Timber.i("[CALL-DETAIL-ADAPTER] conf calls page: $page")
            val records = dao.queryBuilder()
                    .where(CallDao.Properties.Conference.eq(true))
                    .orderDesc(CallDao.Properties.Date)
                    .list()
            // Keep the conference calls whose JID set matches this call's.
            val filtered = ArrayList<CallRecord>()
            for (r in records) {
                val pfx = viewModel.callJidIndex
                // Each record's JIDs are compared with this call's by equality. This call is
                // itself a conference record, so it is included when it is in the table.
                if (pfx.jidsOf(r.id.toLong()) == pfx.jidsOf(call.id.toLong())) {
                    filtered.add(r)
                }
            }
            data.postValue(CollectionUtils.copyToList(filtered))
        } else {
            // Query db for p2p calls.
            Timber.i("Querying for similar p2p calls.")
            Timber.i("[CALL-DETAIL-ADAPTER] page: $page")
            val queryBuilder = dao.queryBuilder()
            queryBuilder.where(CallDao.Properties.Conference.eq(false))
            queryBuilder.orderDesc(CallDao.Properties.Date)
            // Without a contact JID, no contact filter is added, so every non-conference call is
            // returned.
            if (call.contact_jid != null)
                queryBuilder.where(CallDao.Properties.Contact_jid.eq(call.contact_jid))
            val records: MutableList<CallRecord> = queryBuilder.list()

            Timber.i("[CALL-DETAIL-ADAPTER] db query results size: ${records.size}")

            data.postValue(records)
        }
    }
}
