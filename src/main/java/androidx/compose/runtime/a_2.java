/*
 * Starts a vector path at a point, and appends a number and a suffix to a builder and returns the
 * builder's text.
 */
package androidx.compose.runtime;

import androidx.compose.ui.graphics.vector.PathBuilder;

public final class a_2 {
    public static PathBuilder a(float x, float y) {
        PathBuilder path = new PathBuilder();
        path.moveTo(x, y);
        return path;
    }

    /**
     * The builder changes in place, and the returned string holds all of its content, not only the
     * part appended here.
     */
    public static String b(StringBuilder builder, int number, String suffix) {
        builder.append(number);
        builder.append(suffix);
        return builder.toString();
    }
}
