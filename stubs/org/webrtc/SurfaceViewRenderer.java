/*
 * Stand-in for WebRTC (org.webrtc, not served; a GL renderer): a SurfaceView that takes video frames and draws
 * nothing. The settings the call screens make (mirror, scaling, hardware scaler, pause) are stored; a frame
 * that arrives while initialised and not paused is counted and reported through RendererEvents (first frame,
 * resolution change), as the library does.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Nothing is drawn: the mirror, scaling type and hardware scaler are stored without effect, and
 * clearImage does nothing, where the library clears the surface.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean initialized;
    private boolean mirror;
    private boolean hardwareScaler;
    private boolean paused;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private long framesReceived;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (this) {
            this.rendererEvents = rendererEvents;
            initialized = true;
            firstFrameRendered = false;
            frameWidth = frameHeight = frameRotation = 0;
        }
    }

    public void release() {
        synchronized (this) {
            initialized = false;
            rendererEvents = null;
        }
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        requestLayout();
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    /**
     * Any non-zero rate renders every frame; the library caps rendering at that rate, and only 0
     * pauses in both.
     */
    public void setFpsReduction(float fps) {
        synchronized (this) {
            paused = fps == 0f;
        }
    }

    public void disableFpsReduction() {
        synchronized (this) {
            paused = false;
        }
    }

    public void pauseVideo() {
        synchronized (this) {
            paused = true;
        }
    }

    public void clearImage() {
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first;
        boolean resized;
        synchronized (this) {
            if (!initialized || paused) return;
            framesReceived++;
            events = rendererEvents;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            resized = frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight
                    || frame.getRotation() != frameRotation;
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
            frameRotation = frame.getRotation();
        }
        if (events != null) {
            if (first) events.onFirstFrameRendered();
            if (resized) events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(),
                    frame.getRotation());
        }
    }
}
