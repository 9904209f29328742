/*
 * Stand-in for CameraView 1.x (com.otaliastudios:cameraview; the registry serves only 2.x, another API): the lens facing. Only the constants the app uses.
 */
package com.otaliastudios.cameraview;

public enum Facing { BACK, FRONT }
