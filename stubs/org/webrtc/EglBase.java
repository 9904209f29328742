/*
 * Stand-in for WebRTC (org.webrtc, not served): the EGL context that renderers and codecs share. There is no GL
 * here: the context is a token (native handle 0) passed between the stand-in parts.
 */
package org.webrtc;

public interface EglBase {
    interface Context {
        long getNativeEglContext();
    }

    static EglBase create() {
        return create(null);
    }

    static EglBase create(Context sharedContext) {
        final Context context = () -> 0L;
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
