/*
 * Clears the notification delegate of a NotificationManager by passing null.
 */
package androidx.compose.ui.graphics;

import android.app.NotificationManager;

public final class w_2 {
    public static void c(NotificationManager manager) {
        manager.setNotificationDelegate(null);
    }
}
