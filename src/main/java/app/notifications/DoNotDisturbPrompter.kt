/*
 * Decides whether to prompt for Do Not Disturb access. It returns true only when notifications are
 * enabled in preferences, overrideNoNotDisturbAsked is false, notification policy access is not
 * granted, and dndPromptShown is still false.
 */
package app.notifications

import preferences.PreferenceService
import app.system.SystemService
import app.ui.dialogs.DialogFactory

class DoNotDisturbPrompter(
    private val systemService: SystemService,
    private val dialogService: DialogFactory,
    private val preferenceService: PreferenceService
) {

    /**
     * This in-memory flag belongs to this instance only, so a new prompter starts at false.
     */
    var dndPromptShown = false

    fun shouldPromptDoNotDisturb(): Boolean {

        val isNotificationsEnabled = preferenceService.areNotificationsEnabled()

        if (isNotificationsEnabled) {
            if (!preferenceService.overrideNoNotDisturbAsked) {
                val isNotificationAccess = systemService.notificationManager.isNotificationPolicyAccessGranted
                if (!isNotificationAccess) {
                    if (!dndPromptShown) {
                        return true
                    }
                }
            }
        }

        return false
    }
}
