/*
 * Draws a white search icon with no content description, so accessibility services treat it as
 * decorative.
 */
package favourites.contacts

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun SearchIcon() {
    Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = null,
        tint = Color.White
    )
}
