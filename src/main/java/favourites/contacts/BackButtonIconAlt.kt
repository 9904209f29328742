/*
 * Draws a white back-arrow icon labelled "Back Button", with ComposedModifierFactory producing its
 * modifier at composition time.
 */
package favourites.contacts

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import modifiers.ComposedModifierFactory

@Composable
fun BackButtonIconAlt() {
    // Modifier.composed runs the factory during composition, so each place this icon appears gets
    // its own modifier instance.
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = "Back Button",
        modifier = Modifier.composed(factory = ComposedModifierFactory),
        tint = Color.White
    )
}
