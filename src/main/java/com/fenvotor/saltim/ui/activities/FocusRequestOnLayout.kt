package com.fenvotor.saltim.ui.activities

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Requests focus on [requester] once the layout has been positioned.
 */
class FocusRequestOnLayout(private val requester: FocusRequester) : (LayoutCoordinates) -> Unit {
    override fun invoke(layoutCoordinates: LayoutCoordinates) {
        // Requests focus on every invocation, not only the first layout.
        requester.requestFocus()
    }
}
