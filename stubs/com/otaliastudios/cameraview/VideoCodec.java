/*
 * Stand-in for CameraView 1.x (com.otaliastudios:cameraview; the registry serves only 2.x, another API): the video codec. Only the one the app sets (the stand-in records no real video stream).
 */
package com.otaliastudios.cameraview;

public enum VideoCodec { H_264 }
