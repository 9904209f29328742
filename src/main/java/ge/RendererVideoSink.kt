package ge

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * A video track's sink that hands the frames on to the renderer it currently targets; frames that arrive before
 * a target is set are dropped.
 */
class RendererVideoSink : VideoSink {

    @Volatile
    var target: VideoSink? = null

    override fun onFrame(frame: VideoFrame) {
        target?.onFrame(frame)
    }
}
