/*
 * Forwards the X pivot used for scaling and rotation to a RenderNode.
 */
package androidx.compose.ui.graphics;

import android.graphics.RenderNode;

public final class k0_2 {
    public static void c(RenderNode node, float pivotX) {
        node.setPivotX(pivotX);
    }
}
