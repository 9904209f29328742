/*
 * Shifts a RenderNode horizontally by an integer offset through one static call.
 */
package androidx.compose.ui.graphics;

import android.graphics.RenderNode;

public final class g0_2 {
    public static void a(RenderNode node, int horizontalOffset) {
        node.offsetLeftAndRight(horizontalOffset);
    }
}
