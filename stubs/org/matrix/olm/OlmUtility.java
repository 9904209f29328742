/*
 * Stand-in for the OLM native library (libolm, reached by the olm-sdk only through JNI, which cannot
 * load on the JVM): Ed25519 signature checks, SHA-256 and random keys, with the JDK's crypto. Keys,
 * signatures and hashes are unpadded Base64 as in Olm; the session formats are not Olm's exact wire format.
 */
package org.matrix.olm;

public class OlmUtility {
    public static final int RANDOM_KEY_SIZE = 32;

    private boolean mReleased;

    public OlmUtility() throws OlmException {
    }

    public void releaseUtility() {
        mReleased = true;
    }

    public boolean isReleased() {
        return mReleased;
    }

    /**
     * Checks that aSignature (Base64) is aFingerprintKey's (Base64 Ed25519 public key) signature of
     * aMessage; throws when it is not, or when an argument is missing or malformed.
     */
    public void verifyEd25519Signature(String aSignature, String aFingerprintKey, String aMessage) throws OlmException {
        byte[] key = OlmCrypto.key32(aFingerprintKey);
        byte[] signature;
        try {
            signature = aSignature == null ? null : OlmCrypto.unb64(aSignature);
        } catch (IllegalArgumentException e) {
            signature = null;
        }
        if (key == null || signature == null || aMessage == null
                || !OlmCrypto.verify(key, OlmCrypto.utf8(aMessage), signature)) {
            throw new OlmException(OlmException.EXCEPTION_CODE_UTILITY_VERIFY_SIGNATURE, "BAD_MESSAGE_MAC");
        }
    }

    /** Unpadded Base64 of the SHA-256 of aMessageToHash's UTF-8 bytes; null for null. */
    public String sha256(String aMessageToHash) {
        return aMessageToHash == null ? null : OlmCrypto.b64(OlmCrypto.sha256(OlmCrypto.utf8(aMessageToHash)));
    }

    public static byte[] getRandomKey() {
        byte[] key = new byte[RANDOM_KEY_SIZE];
        OlmCrypto.RANDOM.nextBytes(key);
        return key;
    }
}
