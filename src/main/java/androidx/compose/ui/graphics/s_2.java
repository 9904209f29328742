/*
 * Forwards the spot shadow color, an ARGB int, to a RenderNode.
 */
package androidx.compose.ui.graphics;

import android.graphics.RenderNode;

public final class s_2 {
    public static void b(RenderNode node, int spotShadowColor) {
        node.setSpotShadowColor(spotShadowColor);
    }
}
