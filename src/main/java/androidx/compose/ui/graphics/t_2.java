/*
 * Shifts a RenderNode vertically by an integer offset through one static call.
 */
package androidx.compose.ui.graphics;

import android.graphics.RenderNode;

public final class t_2 {
    public static void b(RenderNode node, int verticalOffset) {
        node.offsetTopAndBottom(verticalOffset);
    }
}
