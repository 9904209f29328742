/*
 * Stand-in for WebRTC (org.webrtc, not served): the microphone source of audio tracks. A device: records nothing.
 */
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {
    }
}
