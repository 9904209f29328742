/*
 * Stand-in for CameraView 1.x (com.otaliastudios:cameraview; the registry serves only 2.x, another API): the touch gestures. Only the ones the app maps.
 */
package com.otaliastudios.cameraview;

public enum Gesture { PINCH, TAP }
