/*
 * Runs a full-screen camera screen that takes photos or records videos and hands each result to a
 * background save task for the JID passed in the intent. onResume and updateCaptureMode stop the
 * CameraView, reconfigure it through configurePhotoMode or configureVideoMode, then start it
 * again. Those two methods replace the capture button's click action and the camera listeners, so
 * the button always follows the current captureType. Flash mode lives in the "flash_state"
 * preference, and loadFlashState rewrites it so photo mode uses ON where video mode uses TORCH. An
 * inner orientation listener rotates three control icons to match the device, and an event
 * subscriber rechecks for an active call, which locks capture to photos.
 */
package com.fenvotor.saltim.ui.activities

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.view.OrientationEventListener
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import app.attachment.download.SavePictureTask
import app.attachments.FileService
import app.call.PeerHandlerService
import app.ui.callbacks.CaptureActivityBase
import app.ui.callbacks.MediaType

import com.cascade.secure.R
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.Facing
import com.otaliastudios.cameraview.Flash
import com.otaliastudios.cameraview.Gesture
import com.otaliastudios.cameraview.GestureAction
import com.otaliastudios.cameraview.SessionType
import com.otaliastudios.cameraview.VideoCodec
import com.otaliastudios.cameraview.VideoQuality

import calls.events.actions.ClearAction
import app.ui.util.ThemeUtils
import permissions.PermissionService
import anim.CircularReveal
import je.PeerConnectionHelper

import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CaptureActivity : CaptureActivityBase(), View.OnClickListener {

    companion object {
        /**
         * Upright icon rotation in degrees; OrientationListener returns to it when the device is
         * held near 0°.
         */
        private const val DEFAULT_ROTATION: Int = 0
        // Video quality mapping based on settings
        private val VIDEO_QUALITY_BY_LEVEL = mapOf(
            0 to VideoQuality.MAX_QVGA,
            1 to VideoQuality.MAX_480P,
            2 to VideoQuality.MAX_720P,
            3 to VideoQuality.MAX_1080P,
            4 to VideoQuality.MAX_2160P,
            5 to VideoQuality.HIGHEST
        )
    }

    /**
     * These injected fields must be filled before onCreate reaches the permission check, which
     * reads permissionService.
     */
    @Inject lateinit var permissionService: PermissionService
    @Inject lateinit var peerHandlerService: PeerHandlerService
    @Inject lateinit var peerConnectionHelper: PeerConnectionHelper
    @Inject lateinit var fileService: FileService

    /**
     * Read from the "JID" extra; while it is null, neither the picture nor the video save path
     * runs, since both sit inside jid?.let.
     */
    internal var jid: String? = null

    /**
     * A new instance is created on every onResume; OrientationListener compares itself to this
     * field to decide whether it may re-enable.
     */
    private lateinit var myOrientationListener: OrientationListener
    /**
     * Survives recreation through onSaveInstanceState under the key "CAMERA_DIRECTION".
     */
    private var cameraFacing: Facing = Facing.BACK
    /**
     * Reloaded from preferences in onCreate, onResume and updateCaptureMode, so onResume replaces
     * the value restored by onRestoreInstanceState with the stored preference.
     */
    private lateinit var flashMode : Flash
    /**
     * Starts as PHOTO and is not written to the saved state, so a recreated activity opens in
     * photo mode.
     */
    private var captureType = MediaType.PHOTO
    /**
     * Hides the mode-switch cover one second after updateCaptureMode shows it.
     */
    internal lateinit var captureModeSwitchHandler: Handler
    internal lateinit var captureModeSwitchRunnable: Runnable
    /**
     * True from the tap that starts a video until the stop tap or onPause; while true, orientation
     * changes are not animated.
     */
    internal var recording = false
    /**
     * Assigned only when a recording starts, to a new random .mp4 in cacheDir; VideoTakenListener
     * reads it to save the video.
     */
    internal lateinit var videoFile: File
    /**
     * Null until the first recording; durationRunnable subtracts it from the current time to get
     * elapsed seconds.
     */
    internal var recordingStartTime: Date? = null
    /**
     * Created in configureVideoMode; onPause touches the handler and runnable only while recording
     * is true, which can happen only after that method has run.
     */
    internal lateinit var durationHandler: Handler
    internal lateinit var durationRunnable: Runnable
    /**
     * True when the intent carries "RETURN_RESULT" at all, whatever its value; passed on to both
     * save tasks.
     */
    internal var returnResult: Boolean = false
    /**
     * True between onResume and onPause, so a delayed re-enable from OrientationListener cannot
     * restart sensor updates while paused.
     */
    private var captureResumed = false

    lateinit var cameraFlashState: ImageButton
    lateinit var cameraFlashOn: Button
    lateinit var cameraFlashOff: Button
    lateinit var cameraFlashAuto: Button
    lateinit var cameraDirection: ImageButton
    lateinit var cameraSwitchCaptureType: ImageButton
    lateinit var videoDuration: TextView
    private lateinit var textureView: CameraView
    private lateinit var cameraFlashControls: LinearLayout
    private lateinit var captureButton: Button
    private lateinit var captureButtonBg: CardView
    private lateinit var captureModeCover: FrameLayout
    private lateinit var captureModeImageView: ImageView
    private lateinit var parentLayout: ConstraintLayout

    /**
     * Binds views and click listeners only; the camera is configured and started in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_capture)

        // captureType is still PHOTO here, so a stored "TORCH" is rewritten to "ON" before
        // Flash.valueOf parses it.
        flashMode = Flash.valueOf(loadFlashState())

        cameraFlashState = findViewById(R.id.camera_flash_state)
        cameraFlashOn = findViewById(R.id.camera_flash_on)
        cameraFlashOff = findViewById(R.id.camera_flash_off)
        cameraFlashAuto = findViewById(R.id.camera_flash_auto)
        cameraDirection = findViewById(R.id.camera_direction)
        cameraSwitchCaptureType = findViewById(R.id.camera_switch_capture_type)
        videoDuration = findViewById(R.id.video_duration)
        textureView = findViewById(R.id.texture_view)
        cameraFlashControls = findViewById(R.id.camera_flash_controls)
        captureButton = findViewById(R.id.capture_button)
        captureButtonBg = findViewById(R.id.capture_button_bg)
        captureModeCover = findViewById(R.id.capture_mode_cover)
        captureModeImageView = findViewById(R.id.capture_mode)
        parentLayout = findViewById(R.id.parent_layout)

        // The result handler at the end of the class is empty, and onResume starts the camera
        // whether or not this request is granted.
        if (!permissionService.hasAllCallPermissions()) {
            permissionService.requestCallPermissions(this)
        }

        jid = intent.getStringExtra("JID")
        // Only the presence of the extra is checked.
        returnResult = intent.hasExtra("RETURN_RESULT")

        // Created on the main thread, so its posted runnables run there and may touch views.
        captureModeSwitchHandler = Handler()
        // Hide the switching cover once the camera has restarted
        captureModeSwitchRunnable = Runnable { captureModeCover.visibility = View.GONE }

        cameraFlashState.setOnClickListener(this)
        cameraFlashOn.setOnClickListener(this)
        cameraFlashOff.setOnClickListener(this)
        cameraFlashAuto.setOnClickListener(this)

        // onClick has no branch for this button; configurePhotoMode or configureVideoMode replaces
        // this listener once onResume runs.
        captureButton.setOnClickListener(this)

        cameraDirection.setOnClickListener(this)

        cameraSwitchCaptureType.setOnClickListener(this)
    }

    /**
     * Ends an active recording before the camera is stopped and resets the button colour, so the
     * next resume starts from an idle state.
     */
    override fun onPause() {
        super.onPause()
        captureResumed = false
        myOrientationListener.disable()

        // If recording, stop recording
        if (recording) {
            recording = false
            // Stops the elapsed-time label from updating.
            durationHandler.removeCallbacks(durationRunnable)

            // Set background colour back to default (white)
            captureButtonBg.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
            textureView.stopCapturingVideo()
        }

        textureView.stop()
    }

    /**
     * Saves facing and flash only; captureType is not kept.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("CAMERA_DIRECTION", cameraFacing)
        outState.putSerializable("FLASH", flashMode)
    }

    /**
     * Both casts expect the keys that onSaveInstanceState writes.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        cameraFacing = savedInstanceState.getSerializable("CAMERA_DIRECTION") as Facing
        flashMode = savedInstanceState.getSerializable("FLASH") as Flash
    }

    /**
     * Rebuilds the icons and restarts the camera for the current facing and capture type.
     */
    override fun onResume() {
        super.onResume()
        captureResumed = true
        myOrientationListener = OrientationListener(this)
        myOrientationListener.enable()

        // If captureType was left at VIDEO, loadFlashState turns a stored ON into TORCH here.
        flashMode = Flash.valueOf(loadFlashState())

        cameraDirection.setImageDrawable(resources.getDrawable(
                if (cameraFacing == Facing.BACK) R.drawable.ic_camera_rear else R.drawable.ic_camera_front, null))

        // This maps TORCH to the auto icon, but updateFlashUi further down sets this icon again
        // with its own mapping, and that result is what shows.
        cameraFlashState.setImageDrawable(resources.getDrawable(
                when (flashMode) {
                    Flash.OFF -> R.drawable.ic_flash_off
                    Flash.ON -> R.drawable.ic_flash_on
                    Flash.AUTO, Flash.TORCH -> R.drawable.ic_flash_auto
                }, null))

        cameraSwitchCaptureType.setImageDrawable(resources.getDrawable(
                if (captureType == MediaType.PHOTO) R.drawable.ic_switch_to_video else R.drawable.ic_switch_to_camera, null))

        // Reset the camera for this mode
        textureView.stop()
        // Facing is set while the camera is stopped so the following start opens the chosen lens.
        textureView.setFacing(cameraFacing)
        if (captureType == MediaType.PHOTO) {
            configurePhotoMode()
        } else {
            configureVideoMode()
        }
        // Starts only after the session type, gestures, quality and listeners for the mode are in
        // place.
        textureView.start()

        parentLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black))

        captureModeCover.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black))

        videoDuration.visibility = View.GONE

        cameraFlashState.visibility = View.VISIBLE

        cameraDirection.visibility = View.VISIBLE
        cameraDirection.setImageDrawable(if (cameraFacing == Facing.BACK)
            resources.getDrawable(R.drawable.ic_camera_rear, null) else
            resources.getDrawable(R.drawable.ic_camera_front, null)
        )

        // Also writes flashMode back to "flash_state" and applies it to the camera.
        updateFlashUi()

        // Applies the call lock; if a call is active in video mode, this switches to photo and
        // restarts the camera a second time.
        updateCaptureTypeSwitch()
    }

    /**
     * On a ClearAction event, rechecks the call state 1.5 seconds later through a new main-thread
     * handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ClearAction) {
        val handler = Handler()
        handler.postDelayed(Runnable { updateCaptureTypeSwitch() }, 1500)
    }

    /**
     * Repaints the three option buttons and the state icon from flashMode, sends the mode to the
     * camera and stores it, so the next loadFlashState sees the latest choice.
     */
    private fun updateFlashUi() {
        val defaultIconColor = ContextCompat.getColor(this, android.R.color.white)
        // Falls back to white when the theme does not define accentedItemColor.
        val selectedIconColor = ThemeUtils.getColorFromAttr(this, R.attr.accentedItemColor, android.R.color.white)

        cameraFlashOn.setCompoundDrawablesWithIntrinsicBounds(null,
                resources.getDrawable(if (flashMode == Flash.ON || flashMode == Flash.TORCH) R.drawable.ic_flash_on_selected else R.drawable.ic_flash_on, null), null, null)
        cameraFlashOn.setTextColor(if (flashMode == Flash.ON) selectedIconColor else defaultIconColor)

        cameraFlashOff.setCompoundDrawablesWithIntrinsicBounds(null,
                resources.getDrawable(if (flashMode == Flash.OFF) R.drawable.ic_flash_off_selected else R.drawable.ic_flash_off, null), null, null)
        cameraFlashOff.setTextColor(if (flashMode == Flash.OFF) selectedIconColor else defaultIconColor)
        cameraFlashAuto.setCompoundDrawablesWithIntrinsicBounds(null,
                resources.getDrawable(if (flashMode == Flash.AUTO) R.drawable.ic_flash_auto_selected else R.drawable.ic_flash_auto, null), null, null)
        cameraFlashAuto.setTextColor(if (flashMode == Flash.AUTO) selectedIconColor else defaultIconColor)

        cameraFlashState.setImageDrawable(resources.getDrawable(
                when (flashMode) {
                    Flash.OFF -> R.drawable.ic_flash_off
                    Flash.AUTO -> R.drawable.ic_flash_auto
                    Flash.ON, Flash.TORCH -> R.drawable.ic_flash_on
                }, null))
        textureView.setFlash(flashMode)

        // The stored strings equal the enum names, so Flash.valueOf in onCreate, onResume and
        // updateCaptureMode turns them back into the same modes.
        saveFlashState(when (flashMode) {
            Flash.ON -> "ON"
            Flash.OFF -> "OFF"
            Flash.AUTO -> "AUTO"
            Flash.TORCH -> "TORCH"
        })
    }

    /**
     * Shows the flash panel with a circle growing from its top-left corner, or hides it with a
     * shrinking circle; each call builds both animators but starts only one.
     */
    private fun toggleFlashControls() {
        val startX = 0
        val startY = 0
        // Using the diagonal as the radius makes the reveal from the top-left corner cover the
        // whole panel. Example: 300x120 gives about 323.
        val diameter = Math.hypot(cameraFlashControls.width.toDouble(), cameraFlashControls.height.toDouble())

        val animShow = CircularReveal.create(cameraFlashControls, startX, startY, 0f, diameter.toFloat())
        animShow.interpolator = AccelerateDecelerateInterpolator()
        animShow.duration = 400
        val animHide = CircularReveal.create(cameraFlashControls, startX, startY, diameter.toFloat(), 0f)
        animHide.interpolator = AccelerateDecelerateInterpolator()
        animHide.duration = 400

        // INVISIBLE and GONE both count as hidden here.
        if (cameraFlashControls.visibility != View.VISIBLE) {
            cameraFlashControls.visibility = View.VISIBLE
            animShow.start()
        } else {
            // The panel becomes INVISIBLE only when the hide animation ends; hiding it first would
            // cut the shrinking circle off at once.
            animHide.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    cameraFlashControls.visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })
            animHide.start()
        }
    }

    /**
     * Releases the camera before the base class tears down the activity.
     */
    override fun onDestroy() {
        textureView.stop()
        textureView.destroy()
        super.onDestroy()
    }

    /**
     * Called after captureType changes; reloads flash so ON and TORCH match the new mode, then
     * restarts the camera behind a one-second black cover.
     */
    internal fun updateCaptureMode() {
        // Update flash mode
        flashMode = Flash.valueOf(loadFlashState())
        updateFlashUi()

        cameraSwitchCaptureType.setImageDrawable(resources.getDrawable(
                if (captureType == MediaType.PHOTO) R.drawable.ic_switch_to_video else R.drawable.ic_switch_to_camera, null))
        captureModeImageView.setImageDrawable(resources.getDrawable(
                if (captureType == MediaType.PHOTO) R.drawable.ic_camera_full else R.drawable.ic_video_raw, null))

        // Show switching mode
        captureModeCover.visibility = View.VISIBLE
        // If this runs twice within a second, the first pending runnable hides the cover before
        // the second restart has had its full second.
        captureModeSwitchHandler.postDelayed(captureModeSwitchRunnable, TimeUnit.SECONDS.toMillis(1L))

        // Reset the camera form this mode
        textureView.stop()
        if (captureType == MediaType.PHOTO) {
            configurePhotoMode()
        } else {
            configureVideoMode()
        }
        textureView.start()
    }

    override fun onConnectionEstablished() {}

    override fun onConnectionLost() {}

    /**
     * If there is an active call then only allow photos.
     */
    private fun updateCaptureTypeSwitch() {
        // Example: a call is active while in VIDEO, so captureType becomes PHOTO, the camera is
        // reconfigured, and the switch is disabled and dimmed to 0.25.
        val callActive = peerHandlerService.isCallActive(peerConnectionHelper.callInfo)

        // Fallback to photo mode
        captureType = if (callActive && captureType == MediaType.VIDEO) {
            // Kick the capture mode back to photo and update flash state
            MediaType.PHOTO.also {
                // Set before updateCaptureMode so loadFlashState and the camera setup see PHOTO;
                // the outer assignment then stores PHOTO again.
                captureType = it
                updateCaptureMode()
            }
        } else {
            captureType
        }

        // Update the capture mode toggle
        cameraSwitchCaptureType.isEnabled = !callActive
        // Dims the switch so users can see it is locked.
        cameraSwitchCaptureType.alpha = if (callActive) 0.25f else 1f
    }

    /**
     * Clears all camera listeners first so no video listener stays attached, then installs a
     * picture listener and points the capture button at capturePicture.
     */
    private fun configurePhotoMode() {
        // Remove any listeners from previous mode
        textureView.clearCameraListeners()

        // Set camera session type to picture
        textureView.setSessionType(SessionType.PICTURE)

        // Set gestures for photo mode
        textureView.mapGesture(Gesture.PINCH, GestureAction.ZOOM)
        // Tapping focuses with a visible marker, while pinching zooms.
        textureView.mapGesture(Gesture.TAP, GestureAction.FOCUS_WITH_MARKER)

        // Set jpeg quality based on settings
        textureView.setJpegQuality(if (!preferences!!.getBoolean("compress_images", false)) 100 else 50)

        // Set listener
        textureView.addCameraListener(object : CameraListener() {
            // A null picture returns from the callback without saving; a null jid skips the save.
            override fun onPictureTaken(picture: ByteArray?) {
                jid?.let {
                    // Asynchronously save the picture
                    SavePictureTask(this@CaptureActivity, picture ?: return, it, returnResult, fileService).execute()
                }
            }
        })

        // Set click listener
        captureButton.setOnClickListener { textureView.capturePicture() }
    }

    /**
     * Adds no camera listener here; each recording attaches its own VideoTakenListener, and the
     * clear at the end removes the photo listener.
     */
    private fun configureVideoMode() {
        // Set camera session type to video
        textureView.setSessionType(SessionType.VIDEO)

        // Set default codec
        textureView.setVideoCodec(VideoCodec.H_264)

        // Set gestures for video mode
        textureView.mapGesture(Gesture.PINCH, GestureAction.ZOOM)
        textureView.mapGesture(Gesture.TAP, GestureAction.FOCUS_WITH_MARKER)

        // Set video quality based on settings
        val quality: VideoQuality? = if (preferences!!.getString("video_quality", "-1") == "-1") {
            // The default "-1" means no level has been chosen, which gives 720p.
            VideoQuality.MAX_720P
        } else {
            // A stored "3" parses to 3 and maps to MAX_1080P; a number outside 0–5 gives null, and
            // a non-numeric string makes parseInt throw NumberFormatException.
            VIDEO_QUALITY_BY_LEVEL[Integer.parseInt(preferences!!.getString("video_quality", "-1"))]
        }
        textureView.setVideoQuality(quality)

        // Initialize video duration values
        durationHandler = Handler()
        // Shows elapsed time as minutes and seconds: 125 s gives "02:05"; minutes never wrap, so
        // 3725 s gives "62:05".
        durationRunnable = Runnable {
            recordingStartTime?.let {
                val seconds = TimeUnit.MILLISECONDS.toSeconds(Date().time - it.time)
                videoDuration.text = "%02d:%02d".format(seconds / 60, seconds % 60)
            }
            // Re-posts itself every second until a stop path calls removeCallbacks.
            durationHandler.postDelayed(durationRunnable, TimeUnit.SECONDS.toMillis(1L))
        }

        // Set click listener
        captureButton.setOnClickListener {
            // A second tap stops the recording; the VideoTakenListener added when it started then
            // handles the finished file.
            if (recording) {
                recording = false
                durationHandler.removeCallbacks(durationRunnable)
                captureButtonBg.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
                textureView.stopCapturingVideo()
            } else {
                // Set before the camera call, so a tap that arrives before recording begins is
                // treated as a stop.
                recording = true
                captureButtonBg.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
                // Get reference to location to save the video
                videoFile = File(cacheDir, UUID.randomUUID().toString() + ".mp4")
                recordingStartTime = Date()
                // post runs the runnable at once, so the label shows 00:00 before the first
                // one-second tick.
                durationHandler.post(durationRunnable)
                // Listeners from earlier recordings are cleared and one is added at the start of
                // every recording.
                textureView.clearCameraListeners()
                // Inside this lambda, this is the activity, which the listener needs to read jid,
                // videoFile and fileService.
                textureView.addCameraListener(VideoTakenListener(this))
                textureView.startCapturingVideo(videoFile)
            }
        }

        // Remove any listeners from previous mode
        textureView.clearCameraListeners()
    }

    /**
     * Reads "flash_state" (default "AUTO") and corrects it for the mode, storing the fix: TORCH in
     * photo mode becomes ON, and ON in video mode becomes TORCH.
     */
    private fun loadFlashState() : String {
        val flashState = preferences!!.getString("flash_state", "AUTO")!!

        // Ensure flash state matches expected capture mode
        return if (captureType == MediaType.PHOTO && flashState == "TORCH") {
            saveFlashState("ON")
            "ON"
        } else if (captureType == MediaType.VIDEO && flashState == "ON") {
            saveFlashState("TORCH")
            "TORCH"
        } else {
            // Any other stored string is returned unchanged, and callers pass it to Flash.valueOf,
            // which throws for a name that is not a Flash constant.
            flashState
        }
    }

    private fun saveFlashState(flashState: String) {
        // Persists only the string; the camera is updated separately by updateFlashUi.
        preferences!!.setString("flash_state", flashState)
    }

    /**
     * Matches the clicked view by equality; each flash option applies its mode and then closes the
     * panel, and the state icon toggles the panel and reapplies the current mode.
     */
    override fun onClick(view: View?) {
        if (view == cameraFlashState) {
            toggleFlashControls()
            updateFlashUi()
        } else if (view == cameraFlashOn) {
            // Video mode uses TORCH so the light stays on for the whole recording.
            flashMode = if (captureType == MediaType.PHOTO) Flash.ON else Flash.TORCH
            updateFlashUi()
            toggleFlashControls()
        } else if (view == cameraFlashOff) {
            flashMode = Flash.OFF
            updateFlashUi()
            toggleFlashControls()
        } else if (view == cameraFlashAuto) {
            flashMode = Flash.AUTO
            updateFlashUi()
            toggleFlashControls()
        }  else if (view == cameraDirection) {
            cameraFacing = if (cameraFacing == Facing.BACK)
                Facing.FRONT else
                Facing.BACK
            cameraDirection.setImageDrawable(if (cameraFacing == Facing.BACK)
                resources.getDrawable(R.drawable.ic_camera_rear, null) else
                resources.getDrawable(R.drawable.ic_camera_front, null)
            )
            // Facing changes on the running camera without the stop and start used when switching
            // modes.
            textureView.setFacing(cameraFacing)
        } else if (view == cameraSwitchCaptureType)  {
            // Toggle capture type
            captureType = if (captureType == MediaType.PHOTO) MediaType.VIDEO else MediaType.PHOTO
            updateCaptureMode()
        }
    }

    /**
     * Permission results cause no reaction here.
     */
    override fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}

    /**
     * Turns sensor degrees into quarter-turn rotations for the flash, direction and capture-type
     * icons, handling one reading at a time.
     */
    inner class OrientationListener(context: Context) : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {

        /**
         * Last chosen rotation in degrees; its sign decides which way the icons turn when they
         * reach upside down.
         */
        private var targetRotation = DEFAULT_ROTATION.toFloat()
        private lateinit var rotationHandler: Handler
        private lateinit var rotationResetRunnable: Runnable

        override fun onOrientationChanged(orientation: Int) {
            // Handles only this reading; the delayed runnable below turns the listener back on
            // after the animation.
            disable()  // Pause listener and re-enable later after animation completes

            val oldRotation = targetRotation

            // Transform orientation into target rotation
            targetRotation = when {
                // Example: 100° gives -90 and 270° gives 90; ORIENTATION_UNKNOWN (-1) falls into
                // this first range and returns the icons to upright.
                orientation >= 316 || orientation < 45 ->
                    DEFAULT_ROTATION.toFloat()
                45 <= orientation && orientation < 135 ->
                    -90f
                // Keeps the sign of the previous rotation, so going from -90 gives -180 and from
                // 90 gives 180, a quarter turn instead of three quarters.
                135 <= orientation && orientation < 225 ->
                    if (oldRotation < 0) -180f else 180f
                225 <= orientation && orientation < 316 ->
                    90f
                else ->
                    targetRotation
            }

            // Create valueanimator for rotation
            val valueAnimator =
                    ValueAnimator.ofFloat(cameraFlashState.rotation, targetRotation)
                            .apply {
                                // One animator drives all three icons from the flash icon's
                                // current rotation, so they stay at the same angle.
                                addUpdateListener { animation ->
                                    val rotation = animation.animatedValue as Float
                                    cameraFlashState.rotation = rotation
                                    cameraDirection.rotation = rotation
                                    cameraSwitchCaptureType.rotation = rotation
                                }
                            }

            // Animate if there is a difference and we are NOT recording
            if (cameraFlashState.rotation != targetRotation && !recording) {
                valueAnimator.apply {
                    duration = 300
                    interpolator = AccelerateDecelerateInterpolator()
                    start()
                }
            }

            // Re-enable listener after animation completes
            rotationHandler = Handler()
            // The identity check stops a listener from an earlier resume from re-enabling itself
            // after onResume has replaced it.
            rotationResetRunnable = Runnable { if (captureResumed && myOrientationListener === this@OrientationListener) enable() }
            // 350 ms is the 300 ms animation plus a 50 ms margin.
            rotationHandler.postDelayed(rotationResetRunnable, (300 + 50).toLong())
        }
    }

}
