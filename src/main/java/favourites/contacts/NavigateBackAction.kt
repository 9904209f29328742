package favourites.contacts

/**
 * Forwards a back press to the fragment's activity.
 */
class NavigateBackAction(private val fragment: AddFavouritesFragment) : () -> Unit {
    override fun invoke() {
        // requireActivity throws IllegalStateException when the fragment is not attached to an
        // activity.
        fragment.requireActivity().onBackPressed()
    }
}
