/*
 * Stand-in for the OLM native library (libolm, reached by the olm-sdk only through JNI, which cannot
 * load on the JVM): an account, with the JDK's crypto. It holds a Curve25519 (X25519) identity key, an
 * Ed25519 fingerprint key that signs, and up to 100 Curve25519 one-time keys, all published as
 * unpadded Base64 like Olm. It persists through Java serialization or pickle/unpickle with a key
 * (AES-GCM over its serialized state); neither is Olm's exact pickle or wire format.
 */
package org.matrix.olm;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class OlmAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String JSON_KEY_ONE_TIME_KEY = "curve25519";
    public static final String JSON_KEY_IDENTITY_KEY = "curve25519";
    public static final String JSON_KEY_FINGER_PRINT_KEY = "ed25519";

    private static final int MAX_ONE_TIME_KEYS = 100;

    private static final class OneTimeKey implements Serializable {
        private static final long serialVersionUID = 1L;
        final byte[] privateKey;
        final byte[] publicKey;
        boolean published;

        OneTimeKey(byte[][] pair) {
            privateKey = pair[0];
            publicKey = pair[1];
        }
    }

    private static final class State implements Serializable {
        private static final long serialVersionUID = 1L;
        byte[][] identityKey;   // X25519 {private, public}
        byte[][] fingerprintKey; // Ed25519 {seed, public}
        final LinkedHashMap<String, OneTimeKey> oneTimeKeys = new LinkedHashMap<>(); // by key id, oldest first
        int lastKeyId;
    }

    private State mState;

    public OlmAccount() throws OlmException {
        try {
            State state = new State();
            state.identityKey = OlmCrypto.newX25519();
            state.fingerprintKey = OlmCrypto.newEd25519();
            mState = state;
        } catch (GeneralSecurityException e) {
            throw new OlmException(OlmException.EXCEPTION_CODE_INIT_ACCOUNT_CREATION, e.toString());
        }
    }

    public void releaseAccount() {
        mState = null;
    }

    public boolean isReleased() {
        return mState == null;
    }

    private State state(int code) throws OlmException {
        if (mState == null) throw new OlmException(code, "account released");
        return mState;
    }

    /** {"curve25519": identity key, "ed25519": fingerprint key}, unpadded Base64. */
    public Map<String, String> identityKeys() throws OlmException {
        State state = state(OlmException.EXCEPTION_CODE_ACCOUNT_IDENTITY_KEYS);
        Map<String, String> keys = new HashMap<>();
        keys.put(JSON_KEY_IDENTITY_KEY, OlmCrypto.b64(state.identityKey[1]));
        keys.put(JSON_KEY_FINGER_PRINT_KEY, OlmCrypto.b64(state.fingerprintKey[1]));
        return keys;
    }

    public long maxOneTimeKeys() {
        return MAX_ONE_TIME_KEYS;
    }

    /** Adds new one-time keys; past maxOneTimeKeys() the oldest are dropped, as in Olm. */
    public void generateOneTimeKeys(int aNumberOfKeys) throws OlmException {
        State state = state(OlmException.EXCEPTION_CODE_ACCOUNT_GENERATE_ONE_TIME_KEYS);
        try {
            for (int i = 0; i < aNumberOfKeys; i++) {
                String id = OlmCrypto.b64(ByteBuffer.allocate(4).putInt(++state.lastKeyId).array());
                state.oneTimeKeys.put(id, new OneTimeKey(OlmCrypto.newX25519()));
            }
        } catch (GeneralSecurityException e) {
            throw new OlmException(OlmException.EXCEPTION_CODE_ACCOUNT_GENERATE_ONE_TIME_KEYS, e.toString());
        }
        Iterator<OneTimeKey> oldest = state.oneTimeKeys.values().iterator();
        while (state.oneTimeKeys.size() > MAX_ONE_TIME_KEYS) {
            oldest.next();
            oldest.remove();
        }
    }

    /** The not yet published one-time keys: {"curve25519": {key id: key}}, unpadded Base64. */
    public Map<String, Map<String, String>> oneTimeKeys() throws OlmException {
        State state = state(OlmException.EXCEPTION_CODE_ACCOUNT_ONE_TIME_KEYS);
        Map<String, String> keys = new LinkedHashMap<>();
        for (Map.Entry<String, OneTimeKey> entry : state.oneTimeKeys.entrySet()) {
            if (!entry.getValue().published) keys.put(entry.getKey(), OlmCrypto.b64(entry.getValue().publicKey));
        }
        Map<String, Map<String, String>> result = new HashMap<>();
        result.put(JSON_KEY_ONE_TIME_KEY, keys);
        return result;
    }

    /**
     * Removes the one-time key an inbound session was created from. initInboundSession already consumes
     * it, so this only matters for a key still present; it is kept for code written against Olm.
     */
    public void removeOneTimeKeys(OlmSession aSession) throws OlmException {
        state(OlmException.EXCEPTION_CODE_ACCOUNT_REMOVE_ONE_TIME_KEYS);
        if (aSession == null) throw new OlmException(OlmException.EXCEPTION_CODE_ACCOUNT_REMOVE_ONE_TIME_KEYS, "no session");
        byte[] used = aSession.inboundOneTimeKey();
        if (used != null) consumeOneTimeKey(used);
    }

    public void markOneTimeKeysAsPublished() throws OlmException {
        for (OneTimeKey key : state(OlmException.EXCEPTION_CODE_ACCOUNT_MARK_ONE_KEYS_AS_PUBLISHED).oneTimeKeys.values()) {
            key.published = true;
        }
    }

    /** Unpadded Base64 Ed25519 signature of aMessage's UTF-8 bytes with the fingerprint key. */
    public String signMessage(String aMessage) throws OlmException {
        State state = state(OlmException.EXCEPTION_CODE_ACCOUNT_SIGN_MESSAGE);
        if (aMessage == null) throw new OlmException(OlmException.EXCEPTION_CODE_ACCOUNT_SIGN_MESSAGE, "null message");
        try {
            return OlmCrypto.b64(OlmCrypto.sign(state.fingerprintKey[0], OlmCrypto.utf8(aMessage)));
        } catch (GeneralSecurityException e) {
            throw new OlmException(OlmException.EXCEPTION_CODE_ACCOUNT_SIGN_MESSAGE, e.toString());
        }
    }

    /** The account encrypted with aKey (Base64 text bytes); null, with the reason in aErrorMsg, on failure. */
    public byte[] pickle(byte[] aKey, StringBuffer aErrorMsg) {
        try {
            return OlmCrypto.pickle(state(OlmException.EXCEPTION_CODE_ACCOUNT_SERIALIZATION), aKey);
        } catch (Exception e) {
            if (aErrorMsg != null) aErrorMsg.append(e);
            return null;
        }
    }

    /** Replaces this account by the pickled one; throws OlmException on a wrong key or a damaged pickle. */
    public void unpickle(byte[] aSerializedData, byte[] aKey) throws Exception {
        try {
            mState = (State) OlmCrypto.unpickle(aSerializedData, aKey);
        } catch (Exception e) {
            throw new OlmException(OlmException.EXCEPTION_CODE_ACCOUNT_DESERIALIZATION, e.toString());
        }
    }

    /** For OlmSession: the identity key pair. */
    byte[][] identityKeyPair() throws OlmException {
        return state(OlmException.EXCEPTION_CODE_INIT_SESSION_CREATION).identityKey;
    }

    /** For OlmSession: the private half of this account's one-time key with that public key, or null. */
    byte[] oneTimePrivateKey(byte[] publicKey) throws OlmException {
        for (OneTimeKey key : state(OlmException.EXCEPTION_CODE_INIT_SESSION_CREATION).oneTimeKeys.values()) {
            if (Arrays.equals(key.publicKey, publicKey)) return key.privateKey;
        }
        return null;
    }

    /** For OlmSession: consumes the one-time key with that public key. */
    void consumeOneTimeKey(byte[] publicKey) throws OlmException {
        state(OlmException.EXCEPTION_CODE_INIT_SESSION_CREATION).oneTimeKeys.values()
                .removeIf(key -> Arrays.equals(key.publicKey, publicKey));
    }
}
