package app.audio2

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Injected into the group info screen; its callers use no member of it yet.
 */
@Singleton
class CallManager2 @Inject constructor()
