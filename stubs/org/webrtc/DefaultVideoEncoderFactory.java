/*
 * Stand-in for WebRTC (org.webrtc, not served): the default (hardware plus software) encoder factory. Encodes
 * nothing.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {
    }
}
