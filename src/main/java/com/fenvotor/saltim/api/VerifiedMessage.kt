package com.fenvotor.saltim.api

/**
 * The portal's answer to /verify: status "error" with a reason, or the account's user (its JID), the
 * password the device signs its requests with and the customer's name.
 */
data class VerifiedMessage(
    val status: String,
    val reason: String,
    val user: String,
    val pass: String,
    val customer: String?
)
