/*
 * Stand-in for WebRTC (org.webrtc, not served; camera frames arrive through a GL texture): the helper a camera
 * capturer is initialised with. It owns a handler thread, as the library's does, and the listening sink; there
 * is no SurfaceTexture and no frame is ever delivered.
 */
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    private volatile VideoSink listener;
    private volatile int textureWidth;
    private volatile int textureHeight;
    private volatile boolean disposed;

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void startListening(VideoSink listener) {
        this.listener = listener;
    }

    public void stopListening() {
        listener = null;
    }

    public void setTextureSize(int textureWidth, int textureHeight) {
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    public void setFrameRotation(int rotation) {
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isTextureInUse() {
        return false;
    }

    public void returnTextureFrame() {
    }

    public void forceFrame() {
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        listener = null;
        thread.quitSafely();
    }
}
