/*
 * Stand-in for the OLM native library (libolm, reached by the olm-sdk only through JNI, which cannot
 * load on the JVM): an encrypted message as the Java API hands it over, its Base64 body and its type
 * (0 = pre-key message that can start an inbound session, 1 = normal message). The body is the
 * stand-in's own format (see OlmSession), not Olm's exact wire format.
 */
package org.matrix.olm;

public class OlmMessage {
    public static final int MESSAGE_TYPE_PRE_KEY = 0;
    public static final int MESSAGE_TYPE_MESSAGE = 1;

    /** The Base64 message body. */
    public String mCipherText;

    /** MESSAGE_TYPE_PRE_KEY or MESSAGE_TYPE_MESSAGE. */
    public long mType;
}
