/*
 * Lists each encoder in the device's regular codec list in one scrolling text: its name, every
 * MIME type it supports and, for types with audio capabilities, the bitrate range, maximum input
 * channel count and supported sample rates. All the work runs once in onCreate: set the theme,
 * inflate the layout and toolbar, then build the report in a StringBuilder and put it in the
 * TextView. The connection callbacks do nothing.
 */
package com.fenvotor.saltim.ui.activities

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication

class AudioCapabilitiesActivity : BaseActivity() {
    lateinit var innerToolbar: Toolbar
    lateinit var text: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        SaltIMApplication.instance
        // The theme must be set before super.onCreate so that the views inflated afterwards use
        // it.
        setTheme(SaltIMApplication.getAppTheme())
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_audio_capabilities)
        innerToolbar = findViewById(R.id.toolbar_inner)
        text = findViewById(R.id.text)
        setSupportActionBar(innerToolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(true)
            title = "Encoders"
        }


        val sb = StringBuilder()

        val mCodecInfos = mutableListOf<MediaCodecInfo>()
        MediaCodecList(MediaCodecList.REGULAR_CODECS)
            .findEncoderForFormat(
                MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    44100, 1
                )
            )

        val allCodecs = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos

        // Keeps only encoders; decoders in the same list are dropped.
        for (c in allCodecs) {
            if (c.isEncoder) {
                mCodecInfos.add(c)
            }
        }

        for (c in mCodecInfos) {
            // The four newlines put blank space between encoder blocks.
            sb.append("\n\n\n\nEncoder: ")
            sb.append(c.name)
            sb.append("\nSupported Types: ")

            val supports = c.supportedTypes
            for (mime in supports) {
                sb.append(mime)
                sb.append("\n")
                // Types without audio capabilities, such as video types, show only their MIME
                // line.
                val audioCap = c.getCapabilitiesForType(mime).audioCapabilities
                if (audioCap != null) {
                    sb.append("Capabilities: ")
                    sb.append("\nbitrate range: ")
                    sb.append(audioCap.bitrateRange)
                    sb.append("\nMax input channel count: ")
                    sb.append(audioCap.maxInputChannelCount)
                    sb.append("\nSupported sample rates: ")
                    // Joins the rates with commas, e.g. [8000, 44100] gives "8000,44100"; a null
                    // or empty array gives an empty string.
                    sb.append(audioCap.supportedSampleRates?.let {
                        if (it != null && it.isNotEmpty()) {
                            val builder = java.lang.StringBuilder("")
                            var cntr = 0
                            for (num in it) {
                                // cntr puts a comma only before the second and later rates.
                                if (++cntr > 1) builder.append(",")
                                builder.append(num.toString())
                            }
                            builder.append("")
                            builder.toString()
                        } else "" /// array is null or empty
                    } ?: "")
                }
            }
        }

        // The whole report is built first, so the TextView is set only once.
        text.setText(sb.toString())
    }

    override fun onConnectionEstablished() {
    }

    override fun onConnectionLost() {
    }

}
