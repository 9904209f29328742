/*
 * Stand-in for CameraView 1.x (com.otaliastudios:cameraview; the registry serves only 2.x, another API): picture or video session.
 */
package com.otaliastudios.cameraview;

public enum SessionType { PICTURE, VIDEO }
