package com.fenvotor.saltim.olm.model

/**
 * A device's key bundle as the portal's olm_otk_get hands it out, with one one-time key taken from its stock:
 * {"identityKey","fingerprintKey","identityKeySignature","oneTimeKey":{"keyId","publicKey","signature"}}.
 * The identity key signature is the fingerprint (Ed25519) key's signature of the identity key.
 */
data class OlmPreKeyGet(
    val identityKey: String,
    val fingerprintKey: String,
    val identityKeySignature: String,
    val oneTimeKey: OlmOneTimeKey
)
