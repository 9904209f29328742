package viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The backup password screens: the password typed, its confirmation, and whether the screen asks
 * for the confirmation (a new password) or not (the password of an existing backup).
 */
class BackupViewModel : ViewModel() {
    val password = MutableLiveData<String>()
    val confirmation = MutableLiveData<String>()
    val hasPassword = MutableLiveData<Boolean>()
}
