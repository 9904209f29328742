/*
 * Forwards the clip-to-bounds flag to a RenderNode through one static call.
 */
package androidx.compose.ui.graphics;

import android.graphics.RenderNode;

public final class c0_2 {
    public static void c(RenderNode node, boolean clipToBounds) {
        node.setClipToBounds(clipToBounds);
    }
}
