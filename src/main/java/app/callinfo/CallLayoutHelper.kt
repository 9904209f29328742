package app.callinfo

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Injected into the call screen and the call thread holder; its callers use no member of it yet.
 */
@Singleton
class CallLayoutHelper @Inject constructor()
