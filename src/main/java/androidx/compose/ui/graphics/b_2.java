/*
 * Holds an empty static b and a setter that passes an X-axis rotation in degrees to a RenderNode.
 */
package androidx.compose.ui.graphics;

import android.graphics.RenderNode;

public final class b_2 {
    public static void b() {
    }

    public static void c(RenderNode node, float degrees) {
        node.setRotationX(degrees);
    }
}
