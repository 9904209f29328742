/*
 * Stand-in for the OLM native library (libolm, reached by the olm-sdk only through JNI, which cannot
 * load on the JVM): a one-to-one session, with the JDK's crypto. Not Olm's exact wire format:
 * - Agreement (Olm's triple DH): the initiator A, with an ephemeral base key E, takes the responder B's
 *   identity key and one of B's one-time keys; S = DH(IK_A, OTK_B) || DH(E, IK_B) || DH(E, OTK_B), and
 *   HKDF-SHA256(S) gives one 32-byte chain key per direction.
 * - Symmetric ratchet: message n's key is HMAC(chain, 0x01), the next chain key HMAC(chain, 0x02); up to
 *   1000 skipped messages are tolerated and 40 skipped keys kept, for late arrivals.
 * - Message bytes: 0x01 || counter (4 bytes) || AES-256-GCM(plain) with key and nonce from HKDF(message
 *   key) and the bytes before the ciphertext as associated data. A pre-key message (type 0) puts
 *   0x01 || OTK_B || E || IK_A (32 bytes each) before it; the initiator sends those until it has
 *   decrypted a reply. Bodies are unpadded Base64.
 * - The session id is the Base64 SHA-256 of IK_A || E || OTK_B, the same on both sides.
 * It persists through Java serialization or pickle/unpickle with a key (AES-GCM over its state).
 */
package org.matrix.olm;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class OlmSession implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final byte VERSION = 1;
    private static final int KEY = 32;
    private static final int PRE_KEY_HEADER = 1 + 3 * KEY;
    private static final int HEADER = 1 + 4;
    private static final int TAG = 16;
    private static final int MAX_SKIP = 1000;
    private static final int MAX_SKIPPED_KEYS = 40;

    private static final class State implements Serializable {
        private static final long serialVersionUID = 1L;
        boolean outbound;
        boolean receivedMessage;
        byte[] initiatorIdentityKey; // IK_A
        byte[] baseKey;              // E
        byte[] oneTimeKey;           // OTK_B
        byte[] sendChain;
        int sendIndex;
        byte[] receiveChain;
        int receiveIndex;
        LinkedHashMap<Integer, byte[]> skippedKeys = new LinkedHashMap<>();
    }

    private State mState;
    private boolean mReleased;

    public OlmSession() throws OlmException {
    }

    public void releaseSession() {
        mState = null;
        mReleased = true;
    }

    public boolean isReleased() {
        return mReleased;
    }

    private State state(int code) throws OlmException {
        if (mState == null) throw new OlmException(code, mReleased ? "session released" : "session not initialised");
        return mState;
    }

    /** Starts a session to the owner of theirIdentityKey (Curve25519) with one of their one-time keys, both Base64. */
    public void initOutboundSession(OlmAccount aAccount, String aTheirIdentityKey, String aTheirOneTimeKey) throws OlmException {
        int code = OlmException.EXCEPTION_CODE_SESSION_INIT_OUTBOUND_SESSION;
        byte[] theirIdentity = OlmCrypto.key32(aTheirIdentityKey);
        byte[] theirOneTimeKey = OlmCrypto.key32(aTheirOneTimeKey);
        if (aAccount == null || theirIdentity == null || theirOneTimeKey == null) throw new OlmException(code, "invalid parameters");
        try {
            byte[][] identity = aAccount.identityKeyPair();
            byte[][] base = OlmCrypto.newX25519();
            byte[] secret = OlmCrypto.concat(
                    OlmCrypto.x25519(identity[0], theirOneTimeKey),
                    OlmCrypto.x25519(base[0], theirIdentity),
                    OlmCrypto.x25519(base[0], theirOneTimeKey));
            start(true, identity[1], base[1], theirOneTimeKey, secret);
        } catch (GeneralSecurityException e) {
            throw new OlmException(code, e.toString());
        }
    }

    /** Creates the session a pre-key message body started, and consumes the one-time key it used from aAccount. */
    public void initInboundSession(OlmAccount aAccount, String aPreKeyMsg) throws OlmException {
        initInbound(aAccount, null, aPreKeyMsg, OlmException.EXCEPTION_CODE_SESSION_INIT_INBOUND_SESSION);
    }

    /** As initInboundSession, checking that the pre-key message came from aTheirIdentityKey. */
    public void initInboundSessionFrom(OlmAccount aAccount, String aTheirIdentityKey, String aPreKeyMsg) throws OlmException {
        int code = OlmException.EXCEPTION_CODE_SESSION_INIT_INBOUND_SESSION_FROM;
        byte[] theirIdentity = OlmCrypto.key32(aTheirIdentityKey);
        if (theirIdentity == null) throw new OlmException(code, "invalid identity key");
        initInbound(aAccount, theirIdentity, aPreKeyMsg, code);
    }

    private void initInbound(OlmAccount account, byte[] expectedSender, String preKeyMsg, int code) throws OlmException {
        byte[] message = preKeyBytes(preKeyMsg);
        if (account == null || message == null) throw new OlmException(code, "BAD_MESSAGE_FORMAT");
        byte[] oneTimeKey = part(message, 0);
        byte[] base = part(message, 1);
        byte[] initiator = part(message, 2);
        if (expectedSender != null && !Arrays.equals(expectedSender, initiator)) throw new OlmException(code, "BAD_MESSAGE_KEY_ID");
        byte[] oneTimePrivate = account.oneTimePrivateKey(oneTimeKey);
        if (oneTimePrivate == null) throw new OlmException(code, "BAD_MESSAGE_KEY_ID");
        try {
            byte[][] identity = account.identityKeyPair();
            byte[] secret = OlmCrypto.concat(
                    OlmCrypto.x25519(oneTimePrivate, initiator),
                    OlmCrypto.x25519(identity[0], base),
                    OlmCrypto.x25519(oneTimePrivate, base));
            start(false, initiator, base, oneTimeKey, secret);
        } catch (GeneralSecurityException e) {
            throw new OlmException(code, e.toString());
        }
        account.consumeOneTimeKey(oneTimeKey);
    }

    private void start(boolean outbound, byte[] initiator, byte[] base, byte[] oneTimeKey, byte[] secret) {
        byte[] chains = OlmCrypto.hkdf(secret, "OLM_STANDIN_ROOT", 2 * KEY);
        byte[] initiatorChain = Arrays.copyOfRange(chains, 0, KEY);
        byte[] responderChain = Arrays.copyOfRange(chains, KEY, 2 * KEY);
        State state = new State();
        state.outbound = outbound;
        state.initiatorIdentityKey = initiator;
        state.baseKey = base;
        state.oneTimeKey = oneTimeKey;
        state.sendChain = outbound ? initiatorChain : responderChain;
        state.receiveChain = outbound ? responderChain : initiatorChain;
        mState = state;
        mReleased = false;
    }

    public String sessionIdentifier() throws OlmException {
        State state = state(OlmException.EXCEPTION_CODE_SESSION_SESSION_IDENTIFIER);
        return OlmCrypto.b64(OlmCrypto.sha256(OlmCrypto.concat(state.initiatorIdentityKey, state.baseKey, state.oneTimeKey)));
    }

    /** Whether a pre-key message body belongs to this session. */
    public boolean matchesInboundSession(String aOneTimeKeyMsg) {
        return matches(null, aOneTimeKeyMsg);
    }

    /** Whether a pre-key message body belongs to this session and came from aTheirIdentityKey. */
    public boolean matchesInboundSessionFrom(String aTheirIdentityKey, String aOneTimeKeyMsg) {
        byte[] theirIdentity = OlmCrypto.key32(aTheirIdentityKey);
        return theirIdentity != null && matches(theirIdentity, aOneTimeKeyMsg);
    }

    private boolean matches(byte[] sender, String preKeyMsg) {
        State state = mState;
        byte[] message = preKeyBytes(preKeyMsg);
        return state != null && message != null && matchesHeader(state, message)
                && (sender == null || Arrays.equals(sender, state.initiatorIdentityKey));
    }

    private static boolean matchesHeader(State state, byte[] message) {
        return Arrays.equals(part(message, 0), state.oneTimeKey)
                && Arrays.equals(part(message, 1), state.baseKey)
                && Arrays.equals(part(message, 2), state.initiatorIdentityKey);
    }

    public OlmMessage encryptMessage(String aClearMsg) throws OlmException {
        int code = OlmException.EXCEPTION_CODE_SESSION_ENCRYPT_MESSAGE;
        State state = state(code);
        if (aClearMsg == null) throw new OlmException(code, "null message");
        boolean preKey = state.outbound && !state.receivedMessage;
        byte[] header = ByteBuffer.allocate(HEADER).put(VERSION).putInt(state.sendIndex).array();
        if (preKey) {
            header = OlmCrypto.concat(new byte[] {VERSION}, state.oneTimeKey, state.baseKey, state.initiatorIdentityKey, header);
        }
        byte[] sealed;
        try {
            sealed = OlmCrypto.seal(messageKey(state.sendChain), header, OlmCrypto.utf8(aClearMsg));
        } catch (GeneralSecurityException e) {
            throw new OlmException(code, e.toString());
        }
        state.sendChain = nextChain(state.sendChain);
        state.sendIndex++;
        OlmMessage message = new OlmMessage();
        message.mType = preKey ? OlmMessage.MESSAGE_TYPE_PRE_KEY : OlmMessage.MESSAGE_TYPE_MESSAGE;
        message.mCipherText = OlmCrypto.b64(OlmCrypto.concat(header, sealed));
        return message;
    }

    /** Throws OlmException when the message is not this session's, was altered, or was already decrypted. */
    public String decryptMessage(OlmMessage aEncryptedMsg) throws OlmException {
        int code = OlmException.EXCEPTION_CODE_SESSION_DECRYPT_MESSAGE;
        State state = state(code);
        if (aEncryptedMsg == null || aEncryptedMsg.mCipherText == null) throw new OlmException(code, "null message");
        byte[] bytes;
        try {
            bytes = OlmCrypto.unb64(aEncryptedMsg.mCipherText);
        } catch (IllegalArgumentException e) {
            throw new OlmException(code, "INVALID_BASE64");
        }
        int start = 0;
        if (aEncryptedMsg.mType == OlmMessage.MESSAGE_TYPE_PRE_KEY) {
            if (bytes.length < PRE_KEY_HEADER || bytes[0] != VERSION) throw new OlmException(code, "BAD_MESSAGE_FORMAT");
            if (!matchesHeader(state, bytes)) throw new OlmException(code, "BAD_MESSAGE_KEY_ID");
            start = PRE_KEY_HEADER;
        } else if (aEncryptedMsg.mType != OlmMessage.MESSAGE_TYPE_MESSAGE) {
            throw new OlmException(code, "BAD_MESSAGE_TYPE");
        }
        if (bytes.length < start + HEADER + TAG || bytes[start] != VERSION) throw new OlmException(code, "BAD_MESSAGE_FORMAT");
        int index = ByteBuffer.wrap(bytes, start + 1, 4).getInt();
        byte[] header = Arrays.copyOf(bytes, start + HEADER);
        byte[] sealed = Arrays.copyOfRange(bytes, start + HEADER, bytes.length);

        // Work on copies; the state changes only once the message has decrypted.
        byte[] chain = state.receiveChain;
        Map<Integer, byte[]> skipped = new HashMap<>();
        byte[] key;
        if (index < state.receiveIndex) {
            key = state.skippedKeys.get(index);
            if (key == null) throw new OlmException(code, "BAD_MESSAGE_MAC");
        } else {
            if (index - state.receiveIndex > MAX_SKIP) throw new OlmException(code, "BAD_MESSAGE_MAC");
            for (int i = state.receiveIndex; i < index; i++) {
                skipped.put(i, messageKey(chain));
                chain = nextChain(chain);
            }
            key = messageKey(chain);
            chain = nextChain(chain);
        }
        byte[] plain;
        try {
            plain = OlmCrypto.open(key, header, sealed);
        } catch (GeneralSecurityException e) {
            throw new OlmException(code, "BAD_MESSAGE_MAC");
        }
        if (index < state.receiveIndex) {
            state.skippedKeys.remove(index);
        } else {
            state.receiveChain = chain;
            state.receiveIndex = index + 1;
            state.skippedKeys.putAll(skipped);
            Iterator<Integer> oldest = state.skippedKeys.keySet().iterator();
            while (state.skippedKeys.size() > MAX_SKIPPED_KEYS) {
                oldest.next();
                oldest.remove();
            }
        }
        state.receivedMessage = true;
        return new String(plain, StandardCharsets.UTF_8);
    }

    /** The session encrypted with aKey (Base64 text bytes); null, with the reason in aErrorMsg, on failure. */
    public byte[] pickle(byte[] aKey, StringBuffer aErrorMsg) {
        try {
            return OlmCrypto.pickle(state(OlmException.EXCEPTION_CODE_ACCOUNT_SERIALIZATION), aKey);
        } catch (Exception e) {
            if (aErrorMsg != null) aErrorMsg.append(e);
            return null;
        }
    }

    /** Replaces this session by the pickled one; throws OlmException on a wrong key or a damaged pickle. */
    public void unpickle(byte[] aSerializedData, byte[] aKey) throws Exception {
        try {
            mState = (State) OlmCrypto.unpickle(aSerializedData, aKey);
            mReleased = false;
        } catch (Exception e) {
            throw new OlmException(OlmException.EXCEPTION_CODE_ACCOUNT_DESERIALIZATION, e.toString());
        }
    }

    /** For OlmAccount.removeOneTimeKeys: the one-time key an inbound session was created from. */
    byte[] inboundOneTimeKey() {
        State state = mState;
        return state == null || state.outbound ? null : state.oneTimeKey;
    }

    /** The bytes of a pre-key message body, or null when it is not one. */
    private static byte[] preKeyBytes(String body) {
        try {
            byte[] bytes = body == null ? null : OlmCrypto.unb64(body);
            return bytes != null && bytes.length >= PRE_KEY_HEADER + HEADER + TAG && bytes[0] == VERSION ? bytes : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Key i (0 = OTK_B, 1 = E, 2 = IK_A) of a pre-key header. */
    private static byte[] part(byte[] message, int i) {
        return Arrays.copyOfRange(message, 1 + i * KEY, 1 + (i + 1) * KEY);
    }

    private static byte[] messageKey(byte[] chain) {
        return OlmCrypto.hmac(chain, new byte[] {1});
    }

    private static byte[] nextChain(byte[] chain) {
        return OlmCrypto.hmac(chain, new byte[] {2});
    }
}
