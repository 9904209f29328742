/*
 * Stand-in for the Hawk HTTP-authentication client library the app signs its portal requests with
 * (not served by any registry). Only what the app calls; the MAC is the real Hawk 1 header MAC.
 */
package hawk;

/** The MAC algorithms a Hawk credential can use. */
public enum HawkAlgorithm {
    SHA_256("HmacSHA256");

    public final String macName;

    HawkAlgorithm(String macName) {
        this.macName = macName;
    }
}
