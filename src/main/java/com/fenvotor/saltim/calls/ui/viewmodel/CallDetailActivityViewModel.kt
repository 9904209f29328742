package com.fenvotor.saltim.calls.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.calls.viewmodel.CallLoader
import app.calls.viewmodel.SimilarCallsLoader
import com.fenvotor.saltim.db.CallDao
import com.fenvotor.saltim.db.CallRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import repositories.ContactGroupIndex

/**
 * The call detail screen: the call, and the calls like it (with the same contact, or a conference with the
 * same people), newest first.
 */
class CallDetailActivityViewModel(
    val callDao: CallDao,
    val callJidIndex: ContactGroupIndex
) : ViewModel() {

    val call = MutableLiveData<CallRecord?>()
    val similarCalls = MutableLiveData<List<CallRecord>>()

    fun loadCall(callId: Long) {
        viewModelScope.launch(Dispatchers.IO) { CallLoader(this@CallDetailActivityViewModel, callId).run() }
    }

    fun loadSimilarCalls(call: CallRecord, page: Int) {
        viewModelScope.launch(Dispatchers.IO) { SimilarCallsLoader(this@CallDetailActivityViewModel, call, page).run() }
    }
}
