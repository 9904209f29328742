/*
 * Closes a dialog by setting its shared visibility state to false.
 */
package vallero

import androidx.compose.runtime.MutableState

class DismissDialogAction(val dialogState: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        dialogState.value = false
    }
}
