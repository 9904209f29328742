/*
 * Stand-in for CameraView 1.x's CameraView (com.otaliastudios:cameraview; the registry serves only 2.x, another
 * API). The camera is a device, so this view has none: it shows an empty frame. Between start() and stop(),
 * capturePicture() hands the listeners a real small JPEG (a plain generated frame, at the JPEG quality set) and
 * startCapturingVideo(file)/stopCapturingVideo() write a real small MP4 (one generated frame lasting as long as
 * the recording) into the file and hand it to the listeners. Callbacks run on the main thread, as in the
 * library. Gestures, zoom, focus, flash and facing are only stored. Only the members the app calls.
 */
package com.otaliastudios.cameraview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CameraView extends FrameLayout {
    private static final String TAG = "CameraView";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new ArrayList<>();
    private final Map<Gesture, GestureAction> gestures = new EnumMap<>(Gesture.class);
    private boolean started;
    private SessionType sessionType = SessionType.PICTURE;
    private Facing facing = Facing.BACK;
    private Flash flash = Flash.OFF;
    private VideoQuality videoQuality = VideoQuality.MAX_480P;
    private VideoCodec videoCodec = VideoCodec.H_264;
    private int jpegQuality = 100;
    private File videoFile;
    private long videoStartedAt;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        started = true;
    }

    /** Stops the camera; a recording in progress is finished first, as the library does. */
    public void stop() {
        if (videoFile != null) {
            stopCapturingVideo();
        }
        started = false;
    }

    public void destroy() {
        stop();
        listeners.clear();
    }


    public void addCameraListener(CameraListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void clearCameraListeners() {
        listeners.clear();
    }

    public boolean mapGesture(Gesture gesture, GestureAction action) {
        gestures.put(gesture, action);
        return true;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }


    public void setFacing(Facing facing) {
        this.facing = facing;
    }


    public void setFlash(Flash flash) {
        this.flash = flash;
    }


    public void setVideoQuality(VideoQuality videoQuality) {
        if (videoQuality != null) {
            this.videoQuality = videoQuality;
        }
    }

    public void setVideoCodec(VideoCodec videoCodec) {
        this.videoCodec = videoCodec;
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    /** Takes a picture: the listeners get the JPEG bytes. Ignored while the camera is stopped. */
    public void capturePicture() {
        if (!started) {
            Log.w(TAG, "capturePicture: camera not started");
            return;
        }
        final byte[] jpeg = StandInMedia.jpeg(StandInMedia.FRAME_WIDTH, StandInMedia.FRAME_HEIGHT, jpegQuality);
        mainHandler.post(() -> {
            for (CameraListener listener : new ArrayList<>(listeners)) {
                listener.onPictureTaken(jpeg);
            }
        });
    }

    /** Starts recording into the file. Ignored while the camera is stopped or outside a VIDEO session. */
    public void startCapturingVideo(File file) {
        if (!started || sessionType != SessionType.VIDEO || file == null) {
            Log.w(TAG, "startCapturingVideo: camera not started or not in a VIDEO session");
            return;
        }
        videoFile = file;
        videoStartedAt = SystemClock.uptimeMillis();
    }

    /** Ends the recording: the file is written and handed to the listeners. */
    public void stopCapturingVideo() {
        final File file = videoFile;
        if (file == null) {
            return;
        }
        videoFile = null;
        long durationMs = Math.max(1L, SystemClock.uptimeMillis() - videoStartedAt);
        try {
            StandInMedia.writeMp4(file, durationMs, jpegQuality);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write the video file " + file, e);
            return;
        }
        mainHandler.post(() -> {
            for (CameraListener listener : new ArrayList<>(listeners)) {
                listener.onVideoTaken(file);
            }
        });
    }
}
