/*
 * Keeps a broadcast id and exposes two LiveData values: an updating flag and broadcast stats.
 * updateStats raises the flag, then hands the update runnable to a short-lived background thread,
 * so the work never runs on the caller's thread.
 */
package com.fenvotor.saltim.viewmodels

import android.os.Handler
import android.os.HandlerThread
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.room.d_2
import com.fenvotor.saltim.broadcast.BroadcastNotifier
import preferences.PreferenceService

class BroadcastInfoViewModel(val preferenceService: PreferenceService) : ViewModel() {

    var broadcastId: Long = -1
    val isUpdating = MutableLiveData<Boolean>()
    val stats = MutableLiveData<BroadcastNotifier.BroadcastStats>()

    fun updateStats() {
        isUpdating.postValue(true)
        HandlerThread("update-bc-stats").let { t ->
            t.start()
            val h = Handler(t.looper)
            h.post(d_2(this, 4))
            // quitSafely still lets the runnable posted just above run before the looper stops, so
            // the thread ends after that single task.
            t.quitSafely()
        }
    }
}
