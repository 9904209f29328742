package lockscreen;

/**
 * Holds the lock screen off while the user is away in another app at the app's request (picking
 * an image, taking a photo): such a pause keeps the app treated as in the foreground, and the lock
 * screen shows after it only when it lasted longer than {@link #getAllowedTimeMillis()}.
 */
public class LockScreenPauseService {

    private static final long ALLOWED_TIME_MILLIS = 5 * 60 * 1000L;

    private boolean paused = false;
    private long lockscreenPauseStart = -1L;

    public synchronized boolean isPaused() {
        return paused;
    }

    /** Starts (true) or ends (false) a pause; a start stamps the time it began. */
    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
        this.lockscreenPauseStart = paused ? System.currentTimeMillis() : -1L;
    }

    /** When the current pause began, in milliseconds since the epoch; -1 when not paused. */
    public synchronized long getLockscreenPauseStart() {
        return lockscreenPauseStart;
    }

    /** How long a pause may last before the lock screen shows. */
    public long getAllowedTimeMillis() {
        return ALLOWED_TIME_MILLIS;
    }
}
