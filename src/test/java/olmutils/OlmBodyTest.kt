/*
 * Checks the OLM stanza body produced by serialize and parsed by deserialize. In the first test,
 * alice's account opens an outbound session to bob's identity key and one-time key and encrypts a
 * message; the body is parsed back, and bob opens it with an inbound session. The second test
 * shows which malformed bodies give null.
 */
package olmutils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.matrix.olm.OlmAccount
import org.matrix.olm.OlmMessage
import org.matrix.olm.OlmSession

/** The OLM stanza body ("?OLM:<type>:<ciphertext>") between two real sessions of the OLM stand-in. */
class OlmBodyTest {

    @Test
    fun bodyCarriesAPreKeyMessageTheReceiverCanOpen() {
        val alice = OlmAccount()
        val bob = OlmAccount()
        // An outbound session needs one of bob's one-time keys, so exactly one is generated.
        bob.generateOneTimeKeys(1)
        val bobOneTimeKey = bob.oneTimeKeys()[OlmAccount.JSON_KEY_ONE_TIME_KEY]!!.values.first()
        val outbound = OlmSession()
        outbound.initOutboundSession(alice, bob.identityKeys()[OlmAccount.JSON_KEY_IDENTITY_KEY], bobOneTimeKey)

        // The serialized bytes are read as a string because the body travels as stanza text.
        val body = String(outbound.encryptMessage("hello bob").serialize())
        // The first message of a new session is a pre-key message; its type appears as 0 in the
        // prefix, as the type check below confirms.
        assertTrue(body.startsWith("?OLM:0:"))

        val received = deserialize(body)!!
        assertEquals(OlmMessage.MESSAGE_TYPE_PRE_KEY.toLong(), received.mType)
        val inbound = OlmSession()
        // Bob builds the inbound session from the ciphertext of the pre-key message itself.
        inbound.initInboundSession(bob, received.mCipherText)
        assertEquals("hello bob", inbound.decryptMessage(received))
    }

    @Test
    fun bodiesThatAreNoOlmMessageGiveNull() {
        // Each case gives null: no body, no prefix, a non-numeric type, an unknown type, and a
        // missing ciphertext part.
        assertNull(deserialize(null))
        assertNull(deserialize("hello"))
        assertNull(deserialize("?OLM:E:failed"))
        assertNull(deserialize("?OLM:7:abc"))
        assertNull(deserialize("?OLM:1"))
    }
}
