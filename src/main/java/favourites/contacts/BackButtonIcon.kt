/*
 * Draws a white back-arrow icon labelled "Back Button" for accessibility, whose modifier
 * ComposedModifierFactory builds when the icon is composed.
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

/**
 * Takes no parameters, so the tint and description are the same at every call site.
 */
@Composable
fun BackButtonIcon() {
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = "Back Button",
        modifier = Modifier.composed(factory = ComposedModifierFactory),
        tint = Color.White
    )
}
