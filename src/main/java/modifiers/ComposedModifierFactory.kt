package modifiers

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** The modifier of a back button icon: a tap goes back, as the system back does. */
val ComposedModifierFactory: @Composable Modifier.() -> Modifier = {
    val context = LocalContext.current
    padding(12.dp).clickable { (context as? Activity)?.onBackPressed() }
}
