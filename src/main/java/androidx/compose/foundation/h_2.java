/*
 * Static helpers that fold an int into a hash, wrap a Fragment's string form between two strings,
 * and put four key-value pairs into a map.
 */
package androidx.compose.foundation;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

public final class h_2 {
    public static int a(int value, int initialHash, int multiplier) {
        // Integer.hashCode returns the value itself, so value 2, initialHash 3 and multiplier 31
        // give (2 + 3) * 31 = 155.
        return (Integer.hashCode(value) + initialHash) * multiplier;
    }

    public static String b(String prefix, Fragment fragment, String suffix) {
        return new StringBuilder(prefix).append(fragment).append(suffix).toString();
    }

    /**
     * The puts run in order, so if two keys are equal the later value wins.
     */
    public static void c(int v1, HashMap map, String k1, int v2, String k2, int v3, String k3, int v4, String k4) {
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
    }
}
