/*
 * Stand-in for CameraView 1.x (com.otaliastudios:cameraview; the registry serves only 2.x, another API): the
 * listener of a CameraView, called on the main thread. Only the callbacks the app overrides.
 */
package com.otaliastudios.cameraview;

import java.io.File;

public abstract class CameraListener {
    /** A picture was taken: the JPEG bytes. */
    public void onPictureTaken(byte[] jpeg) {
    }

    /** A video was recorded into the file given to startCapturingVideo. */
    public void onVideoTaken(File video) {
    }
}
