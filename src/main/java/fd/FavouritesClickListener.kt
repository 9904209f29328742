package fd

import android.view.View
import androidx.lifecycle.Lifecycle
import com.cascade.secure.R
import com.fenvotor.saltim.ui.main.MainActivity
import favourites.contacts.AddFavouritesFragment

/**
 * The favourites tab's floating action button: opens the add-favourites screen over the contacts
 * tab; back returns to it.
 */
class FavouritesClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.hideFab()
        // The contacts tab stays underneath, hidden and paused, with its pager and pages as they are (a replace would
        // build it a new pager adapter whose pages the pager never shows); back shows and resumes it.
        val contacts = activity.supportFragmentManager.findFragmentById(R.id.content_frame)
        activity.supportFragmentManager.beginTransaction()
            .apply { contacts?.let { hide(it).setMaxLifecycle(it, Lifecycle.State.STARTED) } }
            .add(R.id.content_frame, AddFavouritesFragment())
            .addToBackStack(null)
            .commit()
    }
}
