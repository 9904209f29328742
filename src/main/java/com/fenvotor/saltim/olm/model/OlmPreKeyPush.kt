package com.fenvotor.saltim.olm.model

/**
 * This device's keys as uploaded with olm_otk_put: the identity and fingerprint keys, the identity key's
 * signature and new one-time keys, each signed; the portal adds them to the stock it holds, by key id.
 */
data class OlmPreKeyPush(
    val identityKey: String,
    val fingerprintKey: String,
    val identityKeySignature: String,
    val oneTimeKeys: List<OlmOneTimeKey>
)
