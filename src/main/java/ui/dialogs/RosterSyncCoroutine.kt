/*
 * Suspends while the roster service syncs, passing RosterSyncLogAction as the callback argument.
 */
package ui.dialogs

suspend fun DialogServices.requestRoster() {
    this.rosterService.syncRoster(RosterSyncLogAction)
}
