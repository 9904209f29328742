/*
 * Runs the new-group screen: it shows the selected participants, takes a group name and lets the
 * user set an avatar from the camera or gallery, cropped with UCrop. Avatar changes start in
 * showEditAvatarDialog, which calls openCamera or openGallery. These either launch a picker or
 * show a permission dialog. The picker's callback makes a temp crop destination and starts the
 * crop, and onActivityResult loads the cropped image into the avatar view. The launchers,
 * lockScreenPauseService's pause flag, currentImageUri and croppedImageUri carry state between
 * these steps. Member JIDs come from the intent or from the application-wide list.
 */
package com.fenvotor.saltim.ui.creategroup.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.ViewModelLazy
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import avatardialog.EditAvatarDialog

import com.bumptech.glide.Glide
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.creategroup.viewmodel.CreateGroupActivityViewModel
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.ui.custom.SaltTextView
import com.yalantis.ucrop.UCrop

import repositories.ContactRepository

import creategroup.CameraPermissionCallback
import creategroup.CreateGroupBaseActivity
import creategroup.DoneClickListener
import creategroup.GalleryPermissionCallback

import app.attachments.FileService

import java.io.File

import javax.inject.Inject

import lockscreen.LockScreenPauseService

import participants.AvatarClickListener
import participants.EditAvatarClickListener
import app.ui.callbacks.ParticipantNameComparator as ParticipantComparator
import app.ui.callbacks.ParticipantAdapter as ParticipantsAdapter

import ui.dialogs.PermissionDialog

import permissions.PermissionService

import timber.log.Timber

import utils.BitmapAvatarTarget
import utils.UriAvatarTarget
import utils.avatarRequestOptions
import extensions.hide
import crop.CropHelper.registerPickImage as registerPickImageLauncher
import crop.CropHelper.registerTakePicture as registerTakePictureLauncher
import extensions.show
import crop.CropHelper.startCrop

class CreateGroupActivity : CreateGroupBaseActivity() {

    @Inject
    lateinit var permissionService: PermissionService

    @Inject
    lateinit var fileService: FileService

    /**
     * Shared pause switch that openCamera and openGallery set and that the launcher callbacks and
     * crop result clear.
     */
    @Inject
    lateinit var lockScreenPauseService: LockScreenPauseService

    @Inject
    lateinit var contactRepository: ContactRepository

    @Inject
    lateinit var editAvatarDialog: EditAvatarDialog

    private lateinit var avatar: AvatarViewGroup
    private lateinit var editAvatar: ImageView
    lateinit var groupName: EditText
    private lateinit var done: ImageView
    private lateinit var participantsRecyclerview: RecyclerView
    private lateinit var participantsTitle: SaltTextView
    /**
     * Assigned in openCamera just before the camera launches and read again in cameraLauncher's
     * callback, so the callback depends on that order; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentImageUri: Uri
    /**
     * Holds the crop destination file's URI while cropping, is replaced by UCrop's output on
     * success, and becomes null when the avatar is removed.
     */
    var croppedImageUri: Uri? = null
    /**
     * Decoded from the cropped image; stays null when decoding returns null, in which case the
     * crop URI is shown instead.
     */
    var avatarBitmap: Bitmap? = null

    /**
     * Resolves the ViewModel from this activity's own store, factory and creation extras, so it is
     * scoped to this activity and built only on first access.
     */
    private val viewModelLazy = ViewModelLazy(
        CreateGroupActivityViewModel::class,
        { this.viewModelStore },
        { this.defaultViewModelProviderFactory },
        { this.defaultViewModelCreationExtras }
    )

    /**
     * Opens the camera only if every entry in the result map is granted; a single denial does
     * nothing.
     */
    val requestPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        if (it.values.all { permission -> permission }) {
            openCamera()
        }
    }

    val requestGalleryPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        if (it.values.all { permission -> permission }) {
            openGallery()
        }
    }

    /**
     * A null URI means the picker returned without a choice, so the pause is lifted and nothing
     * else runs.
     */
    private val galleryLauncher = registerPickImageLauncher(this) { uri ->
        if (uri == null) {
            lockScreenPauseService.setPaused(false)
        }
        uri?.let { imageUri ->
            Timber.i("Returned uri: $imageUri")
            // The crop needs its own writable destination file, separate from the picked source.
            val tempImageFile = createTempImageFile()

            if (tempImageFile == null) {
                Timber.w("Temp image file was not created. Cannot continue to crop avatar image")
                lockScreenPauseService.setPaused(false)
            } else {
                croppedImageUri = Uri.fromFile(tempImageFile)
                croppedImageUri?.let { resultUri ->
                    startCrop(this@CreateGroupActivity, imageUri, resultUri)
                }
            }
        }
    }

    /**
     * On success the photo has been written to currentImageUri, and a second temp file becomes the
     * crop destination so the crop does not overwrite its own source.
     */
    private val cameraLauncher = registerTakePictureLauncher(this) { success ->
        Timber.i("Camera picture taken?: $success")

        if (!success) {
            lockScreenPauseService.setPaused(false)
        }

        if (success) {
            val imageUri = currentImageUri
            val tempImageFile = createTempImageFile()

            if (tempImageFile == null) {
                Timber.w("Temp image file was not created. Cannot continue to crop avatar image")
                lockScreenPauseService.setPaused(false)
            } else {
                croppedImageUri = Uri.fromFile(tempImageFile)
                croppedImageUri?.let { resultUri ->
                    startCrop(this@CreateGroupActivity, imageUri, resultUri)
                }
            }
        }
    }

    /**
     * Rechecks camera permission even when called from the permission launcher, which covers the
     * case where the grant result map is empty.
     */
    private fun openCamera() {
        if (permissionService.hasCameraPermission()) {
            // Pauses the lock screen while the picker or camera is in front. The crop result
            // branches in onActivityResult, or a cancelled or failed step, turn it back on.
            lockScreenPauseService.setPaused(true)
            val tempImageFile = createTempImageFile()
            if (tempImageFile != null) {
                // The camera app writes the full photo to this URI from fileService, not to a
                // returned bitmap.
                currentImageUri = fileService.getFileUri(tempImageFile)
                cameraLauncher.launch(currentImageUri)
            }
            else {
                // No file to write into means the camera is never opened, so the pause set above
                // is undone here.
                lockScreenPauseService.setPaused(false)
            }
        }
        else {
            // Without permission the dialog asks the user, and CameraPermissionCallback receives
            // its outcome.
            PermissionDialog.show(this, arrayListOf("CAMERA"), CameraPermissionCallback(this))
        }
    }

    private fun openGallery() {
        if (permissionService.hasGalleryPermission()) {
            lockScreenPauseService.setPaused(true)
            // The MIME filter limits the picker to images of any subtype.
            galleryLauncher.launch("image/*")
        }
        else {
            PermissionDialog.show(this, arrayListOf("GALLERY_STORAGE"), GalleryPermissionCallback(this))
        }
    }

    /**
     * Any exception from file creation is logged and turned into null, so callers take their
     * fallback branch instead of crashing.
     */
    private fun createTempImageFile(): File? {
        return try {
            fileService.createTempImageFile()
        }
        catch (e: Exception) {
            Timber.e("Failed to create temp file: $e")
            null
        }
    }

    /**
     * With an avatar present the dialog adds a remove option that clears both stored fields and
     * the view, returning the screen to its starting state.
     */
    fun showEditAvatarDialog(hasAvatar: Boolean) {
        if (!hasAvatar) {
            editAvatarDialog.show(
                takePhotoCallback = { openCamera() },
                choosePhotoCallback = { openGallery() }
            )
        }
        else {
            editAvatarDialog.showWithRemoveOption(
                takePhotoCallback = { openCamera() },
                choosePhotoCallback = { openGallery() },
                removePhotoCallback = {
                    croppedImageUri = null
                    avatarBitmap = null
                    avatar.setAvatar(null)
                }
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Crop results arrive with UCrop.REQUEST_CROP; other request codes with RESULT_OK fall
        // through every branch.
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            lockScreenPauseService.setPaused(false)

            data?.let {
                croppedImageUri = UCrop.getOutput(data)
                croppedImageUri?.let {
                    Timber.i("Got cropped image uri")

                    // When decoding yields null, the elvis branch below loads the cropped URI
                    // directly through UriAvatarTarget rather than a bitmap.
                    avatarBitmap = FileService.decodeAvatarBitmap(it)

                    avatarBitmap?.run {
                        // The image view is shown and the initials hidden before loading so the
                        // new picture is not drawn behind the initials.
                        val binding = avatar.binding
                        binding.image.show()
                        binding.initials.hide()
                        binding.image.setCornerRadius(1000.0f)
                        Glide.with(binding.image.context)
                            .load(this)
                            .apply(avatarRequestOptions())
                            .into(BitmapAvatarTarget(binding.image))
                    } ?: run {
                        Timber.i("Uploading avatar from resized bitmap as original was too small")
                        val binding = avatar.binding
                        binding.image.show()
                        binding.initials.hide()
                        binding.image.setCornerRadius(1000.0f)
                        Glide.with(binding.image.context)
                            .load(it)
                            .apply(avatarRequestOptions())
                            .into(UriAvatarTarget(binding.image))
                    }
                }
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED && requestCode == UCrop.REQUEST_CROP) {
            lockScreenPauseService.setPaused(false)
        }
        else if (resultCode == UCrop.RESULT_ERROR) {
            lockScreenPauseService.setPaused(false)

            data?.let {
                Timber.i("Failed to get cropped image: ${UCrop.getError(data)}")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_new_group)

        avatar = findViewById(R.id.avatar)
        editAvatar = findViewById(R.id.edit_avatar)
        groupName = findViewById(R.id.group_name_et)
        done = findViewById(R.id.done)
        participantsRecyclerview = findViewById(R.id.selected_participants_recyclerview)
        participantsTitle = findViewById(R.id.participants_card_title)

        // A missing extra gives an empty list, for example when the screen opens with no JIDs
        // passed.
        val groupMemberJids = intent.getStringArrayExtra("EXTRA_GROUP_MEMBER_JIDS")?.toCollection(arrayListOf()) ?: arrayListOf()

        // An empty list leaves the application-wide list untouched; the later non-null assertions
        // throw if neither source ever set it.
        if (groupMemberJids.isNotEmpty()) {
            SaltIMApplication.instance.newGroupMemberJids = groupMemberJids
        }

        setSupportActionBar(findViewById(R.id.toolbar_inner))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.new_group_chat)
        }

        // The title counts every stored JID, including ones without a contact.
        participantsTitle.text = getString(R.string.selected_participants_number, SaltIMApplication.instance.newGroupMemberJids!!.size)

        done.setOnClickListener(DoneClickListener(this))

        avatar.setOnClickListener(AvatarClickListener(this, 1))
        editAvatar.setOnClickListener(EditAvatarClickListener(this, 1))
        groupName.setHint(R.string.enter_group_name)

        participantsRecyclerview.apply {
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(this@CreateGroupActivity)

            // Checking the count keeps repeated setup from stacking a second divider.
            if (itemDecorationCount == 0) {
                val dividerItemDecoration = DividerItemDecoration(
                    context,
                    DividerItemDecoration.VERTICAL
                )
                // If the drawable cannot be resolved, no divider is added at all rather than the
                // default one.
                val drawable = AppCompatResources.getDrawable(this@CreateGroupActivity, R.drawable.rv_decoration)
                if (drawable != null) {
                    dividerItemDecoration.setDrawable(drawable)
                    addItemDecoration(dividerItemDecoration)
                }
            }
        }

        // Clearing the adapter first makes the RecyclerView detach the old adapter before the new
        // one is attached.
        participantsRecyclerview.adapter = null
        participantsRecyclerview.adapter = ParticipantsAdapter().apply {
            // JIDs with no contact in the repository are dropped and the rest sorted by the
            // comparator; with three JIDs and one unknown, two rows appear while the title still
            // says three.
            participants = SaltIMApplication.instance.newGroupMemberJids!!.mapNotNull {
                contactRepository.getContact(it)
            }.sortedWith(ParticipantComparator())

            notifyDataSetChanged()
        }

        // The screen starts with an empty avatar until a crop succeeds.
        avatar.setAvatar(null)
    }

    companion object {
        const val SOURCE_NONE = 0
    }
}
