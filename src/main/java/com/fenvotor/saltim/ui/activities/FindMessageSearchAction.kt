package com.fenvotor.saltim.ui.activities

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Searches for the message ID entered in the search field.
 */
class FindMessageSearchAction(
  private val hostActivity: FindMessageByIDActivity,
  private val state: MutableState<TextFieldValue>,
) : () -> Unit {
  override fun invoke() {
    // Surrounding whitespace is removed; blank input is passed on as an empty string.
    hostActivity.messageInfoViewModel.loadMessageInfo(state.value.text.trim())
  }
}
