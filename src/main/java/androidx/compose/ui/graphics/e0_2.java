package androidx.compose.ui.graphics;

import android.graphics.RenderNode;

/**
 * Forwards a horizontal scale factor to a RenderNode through one static call.
 */
public final class e0_2 {
    public static void c(RenderNode node, float scaleX) {
        node.setScaleX(scaleX);
    }
}
