package app.call

import org.webrtc.EglBase
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The one EGL context that the call's renderers, video codecs and camera capture share.
 */
@Singleton
class VideoContextService @Inject constructor() {

    private val eglBase: EglBase by lazy { EglBase.create() }

    val eglContext: EglBase.Context
        get() = eglBase.eglBaseContext
}
