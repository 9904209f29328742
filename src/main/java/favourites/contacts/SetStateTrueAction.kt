/*
 * Gives a no-argument callback that sets a Boolean state to true; repeated calls keep it true.
 */
package favourites.contacts

import androidx.compose.runtime.MutableState

/**
 * Sets [state] to true.
 */
class SetStateTrueAction(private val state: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        state.value = true
    }
}
