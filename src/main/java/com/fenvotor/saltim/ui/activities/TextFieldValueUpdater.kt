package com.fenvotor.saltim.ui.activities

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Stores the value entered in the search TextField into [state].
 */
class TextFieldValueUpdater(private val state: MutableState<TextFieldValue>) : (TextFieldValue) -> Unit {
    override fun invoke(newValue: TextFieldValue) {
        // Stores the whole value, including selection and composition, not only the text.
        state.value = newValue
    }
}
