package fd

import android.view.View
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
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, AddFavouritesFragment())
            .addToBackStack(null)
            .commit()
    }
}
