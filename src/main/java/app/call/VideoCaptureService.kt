package app.call

import android.content.Context
import callstate.CameraSwitchedEvent
import org.greenrobot.eventbus.EventBus
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import timber.log.Timber
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The camera of a video call. [videoCapturer] exists while a call has a local video track; the call screen
 * starts and stops its capture.
 */
@Singleton
class VideoCaptureService @Inject constructor(
    private val context: Context,
    private val videoContextService: VideoContextService
) {

    @Volatile
    var videoCapturer: CameraVideoCapturer? = null
        private set

    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    private val enumerator: CameraEnumerator by lazy<CameraEnumerator> {
        if (Camera2Enumerator.isSupported(context)) {
            Camera2Enumerator(context)
        } else {
            Camera1Enumerator(true)
        }
    }

    /** True when the device has a camera to call with. */
    fun hasCamera(): Boolean = enumerator.deviceNames.isNotEmpty()

    /**
     * Makes the capturer for [source], the front camera when there is one, and initialises it. Null when there
     * is no camera.
     */
    @Synchronized
    fun createCapturer(source: VideoSource): CameraVideoCapturer? {
        videoCapturer?.let { return it }
        val names = enumerator.deviceNames
        val name = names.firstOrNull { enumerator.isFrontFacing(it) } ?: names.firstOrNull()
        if (name == null) {
            Timber.w("[CAMERA-SERVICE] no camera")
            return null
        }
        val capturer = enumerator.createCapturer(name, null) ?: return null
        val helper = SurfaceTextureHelper.create("CaptureThread", videoContextService.eglContext)
        capturer.initialize(helper, context, source.capturerObserver)
        surfaceTextureHelper = helper
        videoCapturer = capturer
        return capturer
    }

    /** Changes between the front and the back camera; the call screen stops mirroring when it is done. */
    fun switchCamera() {
        videoCapturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                EventBus.getDefault().post(CameraSwitchedEvent())
            }

            override fun onCameraSwitchError(errorDescription: String) {
                Timber.w("[CAMERA-SERVICE] switch failed: $errorDescription")
            }
        }) ?: Timber.i("[CAMERA-SERVICE] switchCamera() null videoCapturer")
    }

    /** Stops and frees the camera when the call ends. */
    @Synchronized
    fun release() {
        videoCapturer?.let {
            try {
                it.stopCapture()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            it.dispose()
        }
        videoCapturer = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
    }
}
