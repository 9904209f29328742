/*
 * Stand-in for CameraView 1.x (com.otaliastudios:cameraview; the registry serves only 2.x, another API): the actions a gesture maps to. Only the ones the app uses (the stand-in performs none).
 */
package com.otaliastudios.cameraview;

public enum GestureAction { ZOOM, FOCUS_WITH_MARKER }
