/*
 * Stand-in for WebRTC (org.webrtc, not served; a GL renderer): a named video sink that draws nothing; the app
 * only releases it.
 */
package org.webrtc;

public class EglRenderer implements VideoSink {
    protected final String name;
    private volatile boolean released;

    public EglRenderer(String name) {
        this.name = name;
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }

    public void release() {
        released = true;
    }
}
