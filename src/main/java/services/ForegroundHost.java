package services;

import android.app.Notification;

/**
 * A service that can put itself in the foreground with a notification and foreground-service types (what
 * android.app.Service.startForeground(int, Notification, int) does).
 */
public interface ForegroundHost {
    void startForeground(int notificationId, Notification notification, int foregroundServiceType);
}
