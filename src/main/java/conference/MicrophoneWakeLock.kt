package conference

import android.content.Context
import android.os.PowerManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The proximity wake lock of a conference: the screen goes off at the ear while neither the speaker nor a
 * headset is in use. [enabled] when the device has a proximity sensor; [held] while the conference wants it
 * (the conference manager acquires and releases [wakeLock] by that flag).
 */
@Singleton
class MicrophoneWakeLock @Inject constructor(context: Context) {

    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

    val enabled: Boolean = powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)

    val wakeLock: PowerManager.WakeLock =
        powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "cascade:conference")

    @Volatile
    var held = false
}
