package com.fenvotor.saltim.lastactive.network.model

/** "online", or the time the user was last seen (ISO 8601). */
data class RequestLastActiveResponse(
    val state: String?,
    val timestamp: String?
)
