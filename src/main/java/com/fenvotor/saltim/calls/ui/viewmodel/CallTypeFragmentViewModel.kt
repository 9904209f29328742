package com.fenvotor.saltim.calls.ui.viewmodel

import androidx.databinding.ObservableBoolean
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.calls.viewmodel.LoadCallsCoroutine
import com.fenvotor.saltim.calls.model.CallType
import com.fenvotor.saltim.db.CallDao
import com.fenvotor.saltim.db.CallRecord
import kotlinx.coroutines.launch
import repositories.ContactGroupIndex

/**
 * A page of the calls tab (all, missed or conference calls): each row is a contact's or a group's newest call
 * with the number of calls it stands for.
 */
class CallTypeFragmentViewModel(
    val callDao: CallDao,
    private val contactGroupIndex: ContactGroupIndex
) : ViewModel() {

    val calls = MutableLiveData<Map<CallRecord, Int>>()
    val isLoading = ObservableBoolean(false)
    val isEmpty = ObservableBoolean(true)

    /** (Re)loads [calls] for the page's [type]. */
    fun loadCalls(type: CallType) {
        viewModelScope.launch { LoadCallsCoroutine(type, this@CallTypeFragmentViewModel).run() }
    }

    /**
     * The conference calls (only the missed ones with [missedOnly]), newest first: calls with the same people
     * make one entry, their newest call, with their count.
     */
    fun loadConferenceCalls(missedOnly: Boolean): LinkedHashMap<CallRecord, Int> {
        val query = callDao.queryBuilder().where(CallDao.Properties.Conference.eq(true))
        if (missedOnly) query.where(CallDao.Properties.Missed.eq(true))
        val records = query.orderDesc(CallDao.Properties.Date).list()
        val groups = LinkedHashMap<Set<String>, MutableList<CallRecord>>()
        for (record in records) {
            groups.getOrPut(contactGroupIndex.jidsOf(record.id)) { ArrayList() }.add(record)
        }
        val counts = LinkedHashMap<CallRecord, Int>()
        for (group in groups.values) counts[group[0]] = group.size
        return counts
    }
}
