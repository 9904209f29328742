/*
 * Compose placeholder for the message ID search field: it shows the host activity's
 * enter_message_id string in the palette's overlay colour.
 */
package com.fenvotor.saltim.ui.activities

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import app.ui.theme.ColorPalette
import com.cascade.secure.R

/**
 * Hint text for the message ID search field.
 */
class FindMessageHintContent(private val hostActivity: FindMessageByIDActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = hostActivity.getString(R.string.enter_message_id),
            color = ColorPalette.overlayColor,
        )
    }
}
