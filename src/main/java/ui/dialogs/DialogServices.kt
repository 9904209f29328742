package ui.dialogs

import android.app.Activity
import android.content.Context
import app.burn.BurnManager
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.roster.service.RosterService
import repositories.CallRecordRepository
import preferences.PreferenceService

/**
 * Holds the services dialogs use; chatService may be null, so callers must handle its absence.
 */
class DialogServices(
    appContext: Activity,
    val rosterService: RosterService,
    val preferenceService: PreferenceService,
    val burnService: BurnManager,
    val chatService: CallRecordRepository?
) {
    /**
     * Exposes the activity as a plain Context for resource lookups.
     */
    val context: Context = appContext
    /**
     * Each DialogServices creates its own SettingsStore.
     */
    val settings = SettingsStore()
}
