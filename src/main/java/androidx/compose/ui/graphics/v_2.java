/*
 * Forwards the Y pivot used for scaling and rotation to a RenderNode.
 */
package androidx.compose.ui.graphics;

import android.graphics.RenderNode;

public final class v_2 {
    public static void c(RenderNode node, float pivotY) {
        node.setPivotY(pivotY);
    }
}
