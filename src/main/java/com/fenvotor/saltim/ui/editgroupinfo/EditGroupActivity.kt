package com.fenvotor.saltim.ui.editgroupinfo

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import app.attachments.FileService
import avatars.AvatarEditDialog
import com.cascade.secure.R
import com.fenvotor.saltim.db.Group2 as Group
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.ui.editgroupinfo.viewmodel.EditGroupActivityViewModel
import com.yalantis.ucrop.UCrop
import crop.CropHelper
import ui.dialogs.PermissionDialog
import app.editgroup.AvatarEditClickListener
import app.editgroup.CameraPermissionRequest
import app.editgroup.GalleryPermissionRequest
import editgroup.GroupActivity
import app.editgroup.GroupNameSaveListener
import calls.events.actions.GroupEvent
import java.io.File
import lockscreen.LockScreenPauseService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import permissions.PermissionService
import timber.log.Timber

/**
 * Enables the editing of Group information and contains UI to faciliate user interaction
 * i.e. buttons
 */
class EditGroupActivity : GroupActivity() {

    /** FileService - creates temp image files and checks the dimensions of a cropped avatar */
    lateinit var fileService: FileService

    lateinit var editAvatarDialog: AvatarEditDialog

    /** Set while the app is left to pick or take a photo */
    lateinit var progressController: LockScreenPauseService

    /** Handles check on whether app has been granted permissions*/
    lateinit var permissionService: PermissionService
    /** Uri for camera image */
    private var cameraImageUri: Uri? = null

    /** EditText for Group Name*/
    lateinit var groupNameEt: EditText

    /** Button for completing Group changes*/
    lateinit var done: ImageView

    /** Avatar Group avatar */
    lateinit var avatar: AvatarViewGroup


    /** ViewModel for Edit Group */
    val viewModel: EditGroupActivityViewModel by viewModels()


    /** Registers permission request for Camera*/
    val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        if (permissions.values.all { it }) launchCamera()
    }

    /** Registers permission request for Gallery*/
    val galleryPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        if (permissions.values.all { it }) launchGalleryWithPermission(this)
    }

    /** Registers image picking via gallery */
    private val pickImageLauncher = CropHelper.registerPickImage(this) { result ->
        if (result != null) {
            Timber.i("Returned uri: $result")
            // The crop output goes to a fresh temp file rather than over the picked image.
            val tempImageFile = createTempImageFile()
            if (tempImageFile == null) {
                Timber.w("Temp image file was not created. Cannot continue to crop avatar image")
                progressController.isPaused = false
                return@registerPickImage
            }
            val destUri = Uri.fromFile(tempImageFile) ?: return@registerPickImage //cannot return null
            CropHelper.startCrop(this, result, destUri)
        } else {
            progressController.isPaused = false
        }
    }

    /**Registers image taking via Camera*/
    private val takePictureLauncher = CropHelper.registerTakePicture(this) { result ->
        Timber.i("Camera picture taken?: $result")
        if (result) {
            // The photo is written to the Uri stored by launchCamera before the launch. Without it
            // there is no image to crop.
            val resultUri = cameraImageUri ?: return@registerTakePicture //nothing to do here
            // The crop output goes to a fresh temp file, separate from the photo being cropped.
            val tempImageFile = createTempImageFile()
            if (tempImageFile == null) {
                Timber.w("Temp image file was not created. Cannot continue to crop avatar image")
                progressController.isPaused = false
                return@registerTakePicture
            }
            val destUri = Uri.fromFile(tempImageFile) ?: return@registerTakePicture //cannot return null
            CropHelper.startCrop(this, resultUri, destUri)
        } else {
            progressController.isPaused = false
        }
    }

    /**
     * Creates a temp file to save cropped image
     */
    private fun createTempImageFile(): File? {
        // Any failure becomes null, so callers only log it and stop the crop flow.
        return try {
            fileService.createTempImageFile()
        } catch (e: Exception) {
            Timber.e("Failed to create temp file: $e")
            null
        }
    }

    /**
     * Empty implementation - not used by this activity
     */
    override fun onGroupSaveStarted() {
        // no impl
    }

    /**
     * Empty implementation - not used by this activity
     */
    override fun onGroupSaveFinished() {
        // no impl
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_edit_group)

        groupNameEt = findViewById(R.id.group_name_et)
        done = findViewById(R.id.done)
        avatar = findViewById(R.id.avatar)


        // Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar_inner)
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        ab?.let {
            it.setDisplayHomeAsUpEnabled(true) // Back nav
            it.title = getString(R.string.group_edit_title)
        }

        // EditText
        groupNameEt.apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            hint = getString(R.string.enter_group_name)
            setHintTextColor(ContextCompat.getColor(context, R.color.mainText60))
            // Places the cursor after any text already in the field.
            setSelection(groupNameEt.text.length)
            requestFocus()
        }

        // Observe changes to the group
        viewModel.group.observe(this, Observer(GroupInfoBinder(this)))

        // Load group.. Activity will be passed a "profile intent extra" (Group.jid) from another activity
        avatar.setGroup(null)
        // The group loads only if the extra is present. Otherwise the avatar keeps the null group
        // set above.
        intent.extras?.let { extras ->
            extras.getString("EXTRA_GROUP_JID")?.let { groupJid ->
                viewModel.loadGroup(groupJid)
            }
        }
    }

    /**
     * Binds the observed group to the name field, done button and avatar
     */
    private class GroupInfoBinder(private val activity: EditGroupActivity) : Function1<Group?, Unit> {
        /**
         * A null group is ignored. Each emission rebinds the name and listeners to the latest
         * group, so saves and avatar edits act on current data.
         */
        override fun invoke(group: Group?) {
            group?.let {
                // Set EditText to Group name
                activity.groupNameEt.setText(it.name)

                // Set save/OK/check button click listener
                activity.done.setOnClickListener(GroupNameSaveListener(activity, it))


                activity.avatar.setGroup(it)
                activity.avatar.setOnClickListener(AvatarEditClickListener(activity, it))

            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cropping must succeed and the result must belong to the crop request before the output
        // is read.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            // The crop result means the user is back in the app, so the flag set before launching
            // the gallery or camera is cleared here, even if no output Uri follows.
            progressController.isPaused = false
            val resultUri = data?.let { UCrop.getOutput(it) } ?: return
            Timber.i("Got cropped image uri")

            // A null bitmap means the cropped image already has acceptable dimensions, so the file
            // is uploaded as is. A non-null bitmap is a resized copy of an image that was too
            // small.
            val bitmap = FileService.decodeAvatarBitmap(resultUri)
            if (bitmap == null) {
                Timber.i("Uploading avatar from uri as dimensions are ok")
                viewModel.uploadAvatarFromUri(resultUri)
            }
            else {
                Timber.i("Uploading avatar from resized bitmap as original was too small")
                viewModel.uploadAvatarFromBitmap(bitmap)
            }
        }

        else if (resultCode == UCrop.RESULT_ERROR) {
            // A crop error also returns the user to the app, so the flag is cleared here too.
            progressController.isPaused = false
            if (data != null) {
                val cropError = UCrop.getError(data)
                Timber.i("Failed to get cropped image: $cropError")
            }
        }

        else if (requestCode == UCrop.REQUEST_CROP) {
            // A cancelled crop also returns the user to the app.
            progressController.isPaused = false
        }
    }


    override fun onStart() {
        super.onStart()
        // EventBus throws if the same subscriber registers twice, so the check guards repeated
        // starts.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }


    }

    /**
     * Every GroupEvent triggers a reload, whichever group it concerns. Events arrive only between
     * onStart and onStop.
     */
    @Subscribe
    fun handleGroupUpdated(e: GroupEvent) {
        Timber.i("Group has been updated. Refreshing...")
        // The group is reloaded with the same extra used in onCreate, so the view stays on that
        // group.
        intent.extras?.let { extras ->
            extras.getString("EXTRA_GROUP_JID")?.let { groupJid ->
                viewModel.loadGroup(groupJid)
            }
        }
    }

    companion object {

        /**
         * Determines whether Camera permissions have been granted in order to attempt to open Camera
         */
        fun launchCameraWithPermission(activity: EditGroupActivity) {
            if (activity.permissionService.hasCameraPermission()) {
                activity.launchCamera()
            } else {
                val additionalActions = CameraPermissionRequest(activity)
                // Without camera permission, a dialog explains the need. CameraPermissionRequest
                // handles what follows.
                PermissionDialog.Launcher.show(activity, arrayListOf("CAMERA"), additionalActions)
            }
        }

        /**
         * Determines whether Gallery permissions have been granted in order to attempt to open Gallery
         */
        fun launchGalleryWithPermission(activity: EditGroupActivity) {
            if (activity.permissionService.hasGalleryPermission()) {
                // The flag is set before leaving the app to pick a photo. It is cleared when the
                // crop returns.
                activity.progressController.isPaused = true
                activity.pickImageLauncher.launch("image/*")
            } else {
                val additionalActions = GalleryPermissionRequest(activity)
                PermissionDialog.Launcher.show(activity, arrayListOf(
                    "GALLERY_STORAGE"
                ), additionalActions)
            }
        }
    }

    /**
     * Launches the camera to take a photo for the avatar, as we are leaving the app
     */
    fun launchCamera() {
        // The flag is set before the temp file is created and before leaving the app to take a
        // photo.
        progressController.isPaused = true
        val tempImageFile = createTempImageFile()
        if (tempImageFile != null) {
            // The same Uri is kept in cameraImageUri so the picture callback can find the photo it
            // asked for.
            val tempImageUri = viewModel.getFileUri(tempImageFile)
            cameraImageUri = tempImageUri
            takePictureLauncher.launch(tempImageUri)
        } else {
            progressController.isPaused = false
        }
    }
}
