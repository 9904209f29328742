/*
 * Part of the WebRTC stand-in (org.webrtc, not served; a camera is a device): the cameras the stand-in
 * enumerators list (one back, one front) and their capturer. The capturer opens and closes, reports its
 * start/stop to the CapturerObserver and the camera events, and switches between the two cameras; it captures
 * no frames.
 */
package org.webrtc;

import android.content.Context;

/**
 * Two fixed names stand in for the device list, and startCapture ignores the requested size and
 * rate and reports success at once on the calling thread, where the library opens the camera
 * asynchronously.
 */
public abstract class StandInCamera implements CameraEnumerator {
    private final String[] names;

    StandInCamera(String backName, String frontName) {
        names = new String[] {backName, frontName};
    }

    @Override
    public String[] getDeviceNames() {
        return names.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return names[1].equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return names[0].equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler events) {
        if (!names[0].equals(deviceName) && !names[1].equals(deviceName)) return null;
        return new Capturer(deviceName, events);
    }

    private final class Capturer implements CameraVideoCapturer {
        private final CameraEventsHandler events;
        private String cameraName;
        private CapturerObserver observer;
        private boolean capturing;

        Capturer(String cameraName, CameraEventsHandler events) {
            this.cameraName = cameraName;
            this.events = events;
        }

        @Override
        public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
            observer = capturerObserver;
        }

        @Override
        public synchronized void startCapture(int width, int height, int framerate) {
            if (capturing) return;
            capturing = true;
            if (events != null) events.onCameraOpening(cameraName);
            if (observer != null) observer.onCapturerStarted(true);
        }

        @Override
        public synchronized void stopCapture() {
            if (!capturing) return;
            capturing = false;
            if (observer != null) observer.onCapturerStopped();
            if (events != null) events.onCameraClosed();
        }

        /**
         * Does nothing; the library restarts capture in the new format.
         */
        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
        }

        @Override
        public void dispose() {
            stopCapture();
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        @Override
        public synchronized void switchCamera(CameraSwitchHandler handler) {
            cameraName = isFrontFacing(cameraName) ? names[0] : names[1];
            if (handler != null) handler.onCameraSwitchDone(isFrontFacing(cameraName));
        }
    }
}
