/*
 * Builds accessibility touch-delegate info from a map of regions to target nodes, and passes a
 * Y-axis rotation in degrees to a RenderNode.
 */
package androidx.compose.ui.graphics;

import android.graphics.RenderNode;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Map;

public final class f0_2 {
    public static AccessibilityNodeInfo.TouchDelegateInfo a(Map delegateTargets) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(delegateTargets);
    }

    public static void b(RenderNode node, float degrees) {
        node.setRotationY(degrees);
    }
}
