/*
 * Saves a finished recording for the activity's JID through SaveVideoTask and does nothing while
 * the JID is null.
 */
package com.fenvotor.saltim.ui.activities

import com.otaliastudios.cameraview.CameraListener

import app.attachment.download.SaveVideoTask

class VideoTakenListener (val activity: CaptureActivity) : CameraListener() {

    override fun onVideoTaken(video: java.io.File) {
        activity.jid?.let{
            // Asynchronously save the video
            SaveVideoTask(activity, activity.videoFile, it, activity.returnResult, activity.fileService).execute()
        }
    }
}
