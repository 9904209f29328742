@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ui.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/**
 * Recompose callback that runs MpopInformationDialog again with its original arguments
 */
class ComposeContentLambda(
    private val flags: Int,
    private val changedFlags: Int,
    private val content: () -> Unit
) : (Composer, Int) -> Unit {

    // A composable lambda compiles to a (Composer, Int) function: the form that takes this call's composer.
    private val restart: @Composable () -> Unit = { MpopInformationDialog(content, flags) }

    /**
     * The incoming changed value is ignored. Setting bit 0 makes the restarted call recompose
     * instead of skipping.
     */
    override fun invoke(composer: Composer, changed: Int) {
        @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
        (restart as (Composer, Int) -> Unit)(composer, updateChangedFlags(changedFlags or 1))

    }

}
