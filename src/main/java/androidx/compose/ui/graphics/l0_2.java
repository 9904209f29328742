/*
 * Creates a color filter that blends one fixed color using the given mode, and sets the outline a
 * RenderNode uses for shadows and clipping.
 */
package androidx.compose.ui.graphics;

import android.graphics.RenderNode;

public final class l0_2 {
    public static android.graphics.BlendModeColorFilter a(int color, android.graphics.BlendMode blendMode) {
        return new android.graphics.BlendModeColorFilter(color, blendMode);
    }

    public static void b(RenderNode node, android.graphics.Outline outline) {
        node.setOutline(outline);
    }
}
