package viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The backup intro screen: whether backups are manual or automatic, as a title and a summary. */
class BackupIntroViewModel : ViewModel() {
    val title = MutableLiveData<String>()
    val summary = MutableLiveData<String>()
}
