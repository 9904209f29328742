package calls.events.actions

/**
 * Posted sticky to request the broker details of [newProfile].
 */
class SyncRequestEvent(
    val newProfile: String
)
