/*
 * Stand-in for CameraView 1.x (com.otaliastudios:cameraview; the registry serves only 2.x, another API): the flash mode.
 */
package com.otaliastudios.cameraview;

public enum Flash { OFF, ON, AUTO, TORCH }
