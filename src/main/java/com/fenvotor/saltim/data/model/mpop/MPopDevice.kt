package com.fenvotor.saltim.data.model.mpop

/**
 * One of the user's devices as the portal lists it: its device id, the system it runs (e.g.
 * "Android 14"), when it was installed and when it was last seen (ISO 8601 times, UTC).
 */
data class MPopDevice(
    val id: String,
    val displayOS: String,
    val installedAt: String,
    val lastSeen: String
)
