/*
 * Draws the tick drawable from resources at a fixed 24 by 24 dp, labelled "Tick Button".
 */
package favourites.contacts

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.cascade.secure.R

@Composable
fun TickIcon() {
    // No colour filter is set, so the drawable keeps its own colours.
    Image(
        painter = painterResource(id = R.drawable.ic_tick),
        contentDescription = "Tick Button",
        modifier = Modifier.size(24.dp)
    )
}
