package com.fenvotor.saltim.lastactive.network.model

/** Asks the portal when the user with this JID was last active. */
data class RequestLastActiveRequestBody(
    val jid: String
)
