/*
 * Plays the outgoing ringtone in a loop while the service runs, using speech and
 * voice-communication audio attributes. The player is built and prepared in onCreate. Each start
 * command starts it if it is not already playing, and onDestroy stops and releases it. The static
 * stop helper ends the service from any Context.
 */
package com.fenvotor.saltim.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.IBinder
import com.cascade.secure.R
import timber.log.Timber
import java.io.IOException

class MediaPlayerService : Service() {

    private var player: MediaPlayer? = null

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        try {
            player = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .build()
                )
            }
            val soundUri = Uri
                .parse("android.resource://$packageName/${R.raw.outgoing_ringtone}")
            player?.setDataSource(this, soundUri)
            player?.isLooping = true
            player?.prepare()
        } catch (exception: IOException) {
            Timber.e("Problem starting media player, starting old way")
            player?.release()
            player = MediaPlayer.create(this, R.raw.outgoing_ringtone)
            player?.isLooping = true
        }

        Timber.v("onCreate: started")
    }

    override fun onDestroy() {
        super.onDestroy()

        player?.stop()
        player?.release()
        Timber.v("onDestroy")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.v("onStartCommand")

        // A null player makes this comparison false, so nothing starts when both setup paths
        // failed.
        if (player?.isPlaying == false) {
            player?.start()
        }

        // Asks the system to recreate the service after it is killed, calling onStartCommand again
        // with a null intent.
        return Service.START_STICKY
    }

    companion object {

        @JvmStatic
        fun stop(context: Context) {
            context.stopService(Intent(context, MediaPlayerService::class.java))
        }
    }
}
