package viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The backup screen: the latest backup (size, time), whether a password is set, whether a backup
 * is running, and the progress of the one under way.
 */
class EditAvatarDialog : ViewModel() {
    val loading = MutableLiveData<Boolean>()
    val progress = MutableLiveData<Int>()
    val message = MutableLiveData<String>()
    val runningLiveData = MutableLiveData<Boolean>()
    val sizeLiveData = MutableLiveData<String>()
    val lastModifiedLiveData = MutableLiveData<String>()
    val passwordLiveData = MutableLiveData<Boolean>()
}
