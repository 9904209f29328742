package base

import android.widget.TextView
import androidx.lifecycle.Observer
import com.cascade.secure.R
import com.fenvotor.saltim.imanage.ui.view.activity.IManageActivity

/** Shows each view state the iManage screen's ViewModel reports in the screen's text view. */
class ViewStateObserver(private val activity: IManageActivity) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        activity.findViewById<TextView>(R.id.text).text = value?.toString() ?: ""
    }
}
