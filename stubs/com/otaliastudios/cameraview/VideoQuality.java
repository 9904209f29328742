/*
 * Stand-in for CameraView 1.x (com.otaliastudios:cameraview; the registry serves only 2.x, another API): the video size caps. Only the ones the app offers (the stand-in's video is always a small frame).
 */
package com.otaliastudios.cameraview;

public enum VideoQuality { MAX_QVGA, MAX_480P, MAX_720P, MAX_1080P, MAX_2160P, HIGHEST }
