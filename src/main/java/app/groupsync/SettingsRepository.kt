package app.groupsync

import javax.inject.Inject

/**
 * Repository of settings of the media feed. Its users only have it injected so far and call no members of it.
 */
class SettingsRepository @Inject constructor()
