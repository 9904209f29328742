/*
 * Passes a Y translation to a RenderNode, and starts a host in the foreground with the caller's
 * notification id and the last argument fixed at 1.
 */
package androidx.compose.ui.graphics;

import android.app.Notification;
import android.graphics.RenderNode;

import services.ForegroundHost;

public final class z_2 {
    public static void b(RenderNode node, float translationY) {
        node.setTranslationY(translationY);
    }

    public static void c(ForegroundHost foregroundHost, int notificationId, Notification notification) {
        foregroundHost.startForeground(notificationId, notification, 1);
    }
}
