/*
 * Stops the ringtone NotificationHelper is playing when the screen turns off. Other actions, a
 * null intent or no active player do nothing.
 */
package com.fenvotor.saltim.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenvotor.saltim.NotificationHelper

class ScreenWakeReceiver : BroadcastReceiver() {

    override fun onReceive(c: Context?, i: Intent?) {
        if (i?.action.equals(Intent.ACTION_SCREEN_OFF)) {
            val player = NotificationHelper.ringtonePlayer
            if (player?.isPlaying == true) player.stop()
        }
    }
}
