package viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The restore screen: whether a restore is under way, its progress and status, and failure. */
class RestoreBackupViewModel : ViewModel() {
    val active = MutableLiveData<Boolean>()
    val progress = MutableLiveData<Int>()
    val status = MutableLiveData<String>()
    val showError = MutableLiveData<Boolean>()

    /** A restore step under way: [percent] done, described by [statusText]. */
    fun setProgress(percent: Int, statusText: String) {
        active.postValue(true)
        showError.postValue(false)
        progress.postValue(percent)
        status.postValue(statusText)
    }
}
