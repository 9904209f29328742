/*
 * Stand-in for the OLM native library (libolm, reached by the olm-sdk only through JNI, which cannot
 * load on the JVM): the entry point that loads it. Here there is nothing to load; the other classes do
 * their work with the JDK's crypto, not in Olm's exact wire format.
 */
package org.matrix.olm;

import android.content.Context;

public class OlmManager {
    private static final String VERSION = "3.2.12";

    public String getVersion() {
        return VERSION;
    }

    public String getDetailedVersion(Context context) {
        return VERSION + " (JVM stand-in, JDK crypto)";
    }

    public String getOlmLibVersion() {
        return "jdk-standin";
    }
}
