/*
 * Names a fixed package as the notification delegate of a NotificationManager, and passes an X
 * translation to a RenderNode.
 */
package androidx.compose.ui.graphics;

import android.app.NotificationManager;
import android.graphics.RenderNode;

public final class u_2 {
    public static void b(NotificationManager manager) {
        manager.setNotificationDelegate("com.google.android.gms");
    }

    public static void c(RenderNode node, float translationX) {
        node.setTranslationX(translationX);
    }
}
