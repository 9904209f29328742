package com.fenvotor.saltim.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import appsettings.AppSettingsRepository
import com.fenvotor.saltim.roster.service.RosterService
import kotlinx.coroutines.launch
import preferences.PreferenceService

/**
 * Exposes the injected services, and starts the settings screen's roster refresh and app-settings post
 * in the view model's scope.
 */
class SettingsFragmentViewModel(
    val rosterService   : RosterService,
    val preferenceService: PreferenceService,
    val settings          : AppSettingsRepository) : ViewModel() {

    /** Asks the server for the whole roster again; onComplete runs once it was requested. */
    fun refreshRoster(onComplete: () -> Unit) {
        viewModelScope.launch { rosterService.syncRoster(onComplete) }
    }

    /** Sends the app settings (the auto-burn time) to the portal, stamped with when (UTC, ISO 8601). */
    fun updateMpopSettings(`when`: String) {
        viewModelScope.launch { settings.postAppSettings(`when`) }
    }
}
