/*
 * Forwards an alpha value to a RenderNode through one static call.
 */
package androidx.compose.ui.graphics;

import android.graphics.RenderNode;

public final class b0_2 {
    public static void b(RenderNode node, float alpha) {
        node.setAlpha(alpha);
    }
}
