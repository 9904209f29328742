@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ui.dialogs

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


    /**
     * The incoming changed value is ignored. Setting bit 0 makes the restarted call recompose
     * instead of skipping.
     */
    override fun invoke(composer: Composer, changed: Int) {
        MpopInformationDialog(
            content,
            composer,
            flags,
            updateChangedFlags(changedFlags or 1)
        )

    }

}
