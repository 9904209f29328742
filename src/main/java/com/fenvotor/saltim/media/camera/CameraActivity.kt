package com.fenvotor.saltim.media.camera

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.activity.viewModels
import app.camera.media.CloseCameraClickListener
import app.camera.media.CompressImageTask
import app.conversation.listeners.MultiActionClickListener2
import app.camera.media.ImageLoadListener
import com.bumptech.glide.Glide
import com.cascade.secure.R
import com.fenvotor.saltim.ui.activities.BaseActivity
import permissions.PermissionService
import timber.log.Timber
import java.io.File

/**
 * The preview of a picture or video before it is sent: taken with the camera screen, picked from
 * the gallery or handed over by the keyboard (a GIF). The user adds a caption and sends it to the
 * conversation (EXTRA_CONTACT_JID), or to several (EXTRA_DESTINATIONS).
 */
class CameraActivity : BaseActivity() {

    lateinit var permissionService: PermissionService

    val viewModel by viewModels<CameraActivityViewModel>()

    lateinit var sendButton: View
    lateinit var captionEditText: EditText
    lateinit var previewImageView: ImageView

    /** The conversation the capture goes to. */
    var contactJid: String? = null

    /** The conversations a shared picture goes to, when there is no single one. */
    var destinationGroups: List<String>? = null

    /** A GIF is sent as it is. */
    var isGif = false

    /** A GIF or a picture that is already small is not compressed again. */
    var skipCompression = false

    /** The file of a recorded video. */
    var captureFile: File? = null
    var videoFrameBitmap: Bitmap? = null
    var bitmap: Bitmap? = null
    var imageBytes: ByteArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        sendButton = findViewById(R.id.send_button)
        captionEditText = findViewById(R.id.caption)
        previewImageView = findViewById(R.id.preview_image)
        findViewById<View>(R.id.close_button).setOnClickListener(CloseCameraClickListener(this))
        sendButton.setOnClickListener(MultiActionClickListener2(this, 1))
        sendButton.visibility = View.INVISIBLE

        contactJid = intent.getStringExtra(EXTRA_CONTACT_JID)
        destinationGroups = intent.getStringArrayListExtra(EXTRA_DESTINATIONS)
        isGif = intent.getBooleanExtra(EXTRA_IS_GIF, false)
        skipCompression = isGif

        val image = intent.getParcelableExtra<Uri>(EXTRA_IMAGE)
        val video = intent.getParcelableExtra<Uri>(EXTRA_VIDEO)
        when {
            image != null -> showImage(image)
            video != null -> showVideo(video, intent.getStringExtra(EXTRA_VIDEO_PATH))
            else -> {
                Timber.w("Nothing to preview")
                finish()
            }
        }
    }

    private fun showImage(uri: Uri) {
        viewModel.imageUri = uri
        Glide.with(this).load(uri).listener(ImageLoadListener(this)).into(previewImageView)
        // The picture is read (and compressed when the setting asks for it) off the main thread.
        val compressThread = HandlerThread("compress-image")
        compressThread.start()
        Handler(compressThread.looper).post(CompressImageTask(this, uri, compressThread))
    }

    private fun showVideo(uri: Uri, path: String?) {
        viewModel.videoUri = uri
        captureFile = path?.let { File(it) } ?: uri.path?.let { File(it) }
        videoFrameBitmap = try {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(this@CameraActivity, uri)
                    getFrameAtTime(0)
                } finally {
                    release()
                }
            }
        } catch (e: RuntimeException) {
            Timber.w(e, "No frame to show for the video")
            null
        }
        previewImageView.setImageBitmap(videoFrameBitmap)
        sendButton.visibility = View.VISIBLE
    }

    /** Lets go of the preview's picture. */
    fun closeCamera() {
        previewImageView.setImageBitmap(null)
        videoFrameBitmap?.recycle()
        videoFrameBitmap = null
    }

    override fun onConnectionEstablished() {}

    override fun onConnectionLost() {}

    object Launcher {
        /** Previews a picture taken with the camera screen, for the conversation with jid. */
        fun launch(context: Context, imageUri: Uri, jid: String, takenViaCamera: Boolean) {
            context.startActivity(
                Intent(context, CameraActivity::class.java)
                    .putExtra(EXTRA_IMAGE, imageUri)
                    .putExtra(EXTRA_CONTACT_JID, jid)
                    .putExtra(EXTRA_TAKEN_VIA_CAMERA, takenViaCamera)
            )
        }
    }

    companion object {
        const val EXTRA_IMAGE = "IMAGE"
        const val EXTRA_VIDEO = "VIDEO"
        const val EXTRA_VIDEO_PATH = "VIDEO_PATH"
        const val EXTRA_IS_GIF = "IS_GIF"
        const val EXTRA_CONTACT_JID = "EXTRA_CONTACT_JID"
        const val EXTRA_TAKEN_VIA_CAMERA = "TAKEN_VIA_CAMERA"
        const val EXTRA_DESTINATIONS = "EXTRA_DESTINATIONS"
    }
}
