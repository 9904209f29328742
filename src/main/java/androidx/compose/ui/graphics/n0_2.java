/*
 * Sets the people on a shortcut builder, sets the Y scale on a RenderNode, and starts a service in
 * the foreground with a notification.
 */
package androidx.compose.ui.graphics;

import android.app.Notification;
import android.app.Person;
import android.content.pm.ShortcutInfo;
import android.graphics.RenderNode;

import com.fenvotor.saltim.voip.CallManager;

public final class n0_2 {
    public static void b(ShortcutInfo.Builder builder, Person[] persons) {
        builder.setPersons(persons);
    }

    public static void d(RenderNode node, float scaleY) {
        node.setScaleY(scaleY);
    }

    public static void e(CallManager callManager, Notification notification) {
        // The notification id is fixed at 1, and the last argument is passed as the literal 132.
        callManager.startForeground(1, notification, 132);
    }
}
