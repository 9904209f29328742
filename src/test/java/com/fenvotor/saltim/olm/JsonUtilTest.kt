/*
 * Unit tests of JsonUtil. fromJson must map a portal key bundle onto OlmPreKeyGet and report bad
 * input as IOException. areEqual must compare JSON objects in a way that ignores member order but
 * keeps array order.
 */
package com.fenvotor.saltim.olm

import com.fenvotor.saltim.olm.model.OlmPreKeyGet
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

/** Reading the portal's key bundle, and the JSON comparison the group sync rests on. */
@RunWith(RobolectricTestRunner::class)
class JsonUtilTest {

    @Test
    fun readsThePortalsKeyBundle() {
        // extra is a member that OlmPreKeyGet is not read for; parsing is expected to pass over
        // it.
        val json = """{"identityKey":"ik","fingerprintKey":"fk","identityKeySignature":"sig","extra":1,
            "oneTimeKey":{"keyId":"AAAAAQ","publicKey":"pk","signature":"pks"}}"""
        val bundle = JsonUtil.fromJson(json, OlmPreKeyGet::class.java)
        assertEquals("ik", bundle.identityKey)
        assertEquals("fk", bundle.fingerprintKey)
        assertEquals("pks", bundle.oneTimeKey.signature)
    }

    @Test(expected = IOException::class)
    fun badJsonThrowsIOException() {
        JsonUtil.fromJson("{not json", OlmPreKeyGet::class.java)
    }

    @Test(expected = IOException::class)
    fun aBundleWithoutOneTimeKeyThrowsIOException() {
        // A bundle without oneTimeKey is refused with IOException, the same exception as malformed
        // text.
        JsonUtil.fromJson("""{"identityKey":"ik","fingerprintKey":"fk","identityKeySignature":"sig"}""", OlmPreKeyGet::class.java)
    }

    @Test
    fun equalityIgnoresMemberOrderButNotArrayOrder() {
        // The same members in another order compare equal.
        assertTrue(JsonUtil.areEqual(JSONObject("""{"a":1,"b":[1,2]}"""), JSONObject("""{"b":[1,2],"a":1}""")))
        // Arrays are compared element by element in order, so [1,2] and [2,1] differ.
        assertFalse(JsonUtil.areEqual(JSONObject("""{"a":1,"b":[1,2]}"""), JSONObject("""{"a":1,"b":[2,1]}""")))
        // A null second operand compares unequal rather than throwing.
        assertFalse(JsonUtil.areEqual(JSONObject("{}"), null))
    }
}
