/*
 * Stand-in for WebRTC (org.webrtc, not served): the default (hardware plus software) decoder factory. Decodes
 * nothing.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
