package com.fenvotor.saltim.viewmodels

import androidx.lifecycle.ViewModel
import appsettings.AppSettingsRepository
import com.fenvotor.saltim.roster.service.RosterService
import preferences.PreferenceService

/**
 * Only exposes the injected services; it has no state or logic.
 */
class SettingsFragmentViewModel(
    val rosterService   : RosterService,
    val preferenceService: PreferenceService,
    val settings          : AppSettingsRepository) : ViewModel() {
}
