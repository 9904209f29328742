/*
 * Stand-in for WebRTC (org.webrtc, not served; native and a device stack anyway): the callbacks of
 * PeerConnection.createOffer/createAnswer and setLocalDescription/setRemoteDescription, called on the
 * factory's signalling thread.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
