package com.fenvotor.saltim.olm.model

/** One published one-time key: its id in the account, the Curve25519 key and its Ed25519 signature (Base64). */
data class OlmOneTimeKey(
    val keyId: String,
    val publicKey: String,
    val signature: String
)
