package favourites.contacts

import androidx.compose.runtime.Composable

/**
 * Recomposes the section header for [text].
 *
 * @param fragment The fragment instance
 * @param text The section header text
 */
class SectionHeaderContent(
    private val fragment: AddFavouritesFragment,
    private val text: String
) {
    @Composable
    operator fun invoke() {
        // Same header as ContactSectionHeader, for slots that get no LazyItemScope.
        fragment.SectionHeader(text)
    }
}
