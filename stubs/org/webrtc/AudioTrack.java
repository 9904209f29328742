/*
 * Stand-in for WebRTC (org.webrtc, not served): an audio track. No audio is captured or played.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;

    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
