package com.fenvotor.saltim.calls.events

import android.content.Context
import android.os.PowerManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The proximity wake lock of a one-to-one call: the screen goes off while the phone is at the ear. It is released
 * with RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY (1), so the screen comes back only once the phone is taken away.
 */
@Singleton
class WakeLockHolder @Inject constructor(context: Context) {

    val wakeLock: PowerManager.WakeLock =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "cascade:call")

    @Volatile
    var isHeld = false

    @Synchronized
    fun acquire() {
        if (!isHeld) {
            wakeLock.acquire()
            isHeld = true
        }
    }

    @Synchronized
    fun release() {
        if (isHeld) {
            wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
        }
        isHeld = false
    }
}
