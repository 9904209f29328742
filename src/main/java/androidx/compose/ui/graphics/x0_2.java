/*
 * Reads the rounded corner at position 1 from the insets, which can be null, and sets or clears a
 * RenderNode's render effect.
 */
package androidx.compose.ui.graphics;

import android.graphics.RenderNode;
import android.view.RoundedCorner;
import android.view.WindowInsets;

public final class x0_2 {
    public static RoundedCorner c(WindowInsets insets) {
        return insets.getRoundedCorner(1);
    }

    public static void d(RenderNode node, android.graphics.RenderEffect renderEffect) {
        node.setRenderEffect(renderEffect);
    }
}
