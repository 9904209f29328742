package olmutils

import org.matrix.olm.OlmMessage

/*
 * The body of an OLM-encrypted stanza: "?OLM:<type>:<ciphertext>", type 0 for a pre-key message (one that
 * can start the receiver's session) and 1 for a normal one, the ciphertext as the OLM session gives it.
 * "?OLM:E" is not an OLM body.
 */

private const val PREFIX = "?OLM:"

/** This message as a stanza body, in bytes. */
fun OlmMessage.serialize(): ByteArray = "$PREFIX$mType:$mCipherText".toByteArray(Charsets.UTF_8)

/** The OLM message a stanza body carries, or null when the body is not one. */
fun deserialize(body: String?): OlmMessage? {
    if (body == null || !body.startsWith(PREFIX)) return null
    val rest = body.substring(PREFIX.length)
    val colon = rest.indexOf(':')
    if (colon <= 0) return null
    val type = rest.substring(0, colon).toLongOrNull() ?: return null
    if (type != OlmMessage.MESSAGE_TYPE_PRE_KEY.toLong() && type != OlmMessage.MESSAGE_TYPE_MESSAGE.toLong()) return null
    return OlmMessage().apply {
        mType = type
        mCipherText = rest.substring(colon + 1)
    }
}
