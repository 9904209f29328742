package androidx.compose.ui.graphics;

import android.graphics.RenderNode;

/**
 * Forwards a Z-axis rotation in degrees to a RenderNode through one static call.
 */
public final class x_2 {
    public static void c(RenderNode node, float rotationZ) {
        node.setRotationZ(rotationZ);
    }
}
