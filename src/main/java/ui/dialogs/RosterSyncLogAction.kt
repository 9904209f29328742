/*
 * A stateless function object that writes one info log line each time it is invoked.
 */
package ui.dialogs

import timber.log.Timber

object RosterSyncLogAction : () -> Unit {
    override fun invoke() {
        Timber.i("Roster sync complete after burn all history")
    }
}
