/*
 * Shows the user's profile details inside SettingsActivity and lets the user replace or remove the
 * avatar. A new avatar comes either from the camera, which writes to a temp file whose URI is kept
 * in currentImageUri, or from a gallery pick. Both paths go through startCrop, and the UCrop
 * result arrives in onActivityResult, which hands either a URI or a resized bitmap to the view
 * model for upload. Before each source, a missing permission shows a PermissionDialog whose retry
 * callback starts the system request, and a full grant re-enters the same request method. The
 * lock-screen pause is raised before leaving for an external screen and cleared on cancel, failure
 * or a returned crop result, while an EventBus subscription active between onStart and onStop
 * refreshes alias and avatar.
 */
package ui.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import account.SaltAccountService
import app.attachments.FileService
import app.conversation.listeners.ActionClickListener2
import app.xmpp.support.LocalUserIdentity
import avatars.AvatarEditDialog
import com.cascade.secure.R
import com.fenvotor.saltim.ui.activities.SettingsActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.ui.profile.viewmodel.ProfileFragmentViewModel
import com.yalantis.ucrop.UCrop
import devsettings.DevSettingsService
import ui.dialogs.PermissionDialog
import calls.events.actions.AvatarUpdatedEvent
import java.io.File
import javax.inject.Inject
import lockscreen.LockScreenPauseService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import permissions.PermissionService
import config.PortalConfig
import resources.ResourceService
import services.DeviceService
import preferences.PreferenceService
import timber.log.Timber
import util.ListUtils
import app.ui.util.ThemeUtils
import viewutil.applyStyle
import util.setVisible
import extensions.showToast
import app.invites.BaseFragment

class ProfileFragment : BaseFragment(), View.OnClickListener {

    private val profileViewModel: ProfileFragmentViewModel by viewModels()
    private lateinit var aliasTitle: TextView
    private lateinit var aliasState: TextView
    private lateinit var domainTitle: TextView
    private lateinit var domainState: TextView
    private lateinit var accountTitle: TextView
    private lateinit var accountState: TextView
    private lateinit var customerTitle: TextView
    private lateinit var customerState: TextView
    private lateinit var buildTitle: TextView
    private lateinit var buildState: TextView
    private lateinit var deviceIdState: TextView
    private lateinit var avatar: AvatarViewGroup
    private lateinit var editAvatar: ImageView

    @Inject lateinit var devSettingsService: DevSettingsService
    @Inject lateinit var resourceService: ResourceService
    @Inject lateinit var deviceService: DeviceService
    @Inject lateinit var preferenceService: PreferenceService
    @Inject lateinit var saltAccountService: SaltAccountService
    @Inject lateinit var avatarEditDialog: AvatarEditDialog
    @Inject lateinit var fileService: FileService
    @Inject lateinit var lockScreenPauseService: LockScreenPauseService
    @Inject lateinit var permissionService: PermissionService

    /**
     * Holds the camera target URI between launchCamera and the TakePicture result; it is only
     * assigned in launchCamera, so the result callback relies on that having run first.
     */
    private lateinit var currentImageUri: Uri

    private lateinit var reportsVersionState: TextView
    private lateinit var reportContent: Group

    /**
     * Answer to the camera permission request started by PermissionCameraRetry; only when every
     * entry is granted does it go back through requestCameraAndCapture, which checks again before
     * launching. An empty result map also counts as granted, since all is true over no entries.
     */
    private val requestPermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            if (results.values.all { it }) requestCameraAndCapture()
        }


    /**
     * Same pattern for gallery permissions, started by PermissionGalleryRetry and re-entering
     * requestGalleryAndPick on a full grant.
     */
    private val requestStoragePermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            if (results.values.all { it }) requestGalleryAndPick()
        }

    /**
     * Without camera permission a PermissionDialog offers PermissionCameraRetry, which asks the
     * system and loops back here through requestPermissionsLauncher.
     */
    private fun requestCameraAndCapture() {
        if (permissionService.hasCameraPermission()) {
            launchCamera()
        } else {
            PermissionDialog.show(
                requireActivity(),
                ListUtils.asArrayList("CAMERA"),
                PermissionCameraRetry(this),
            )
        }
    }

    private fun requestGalleryAndPick() {
        if (permissionService.hasGalleryPermission()) {
            // The pause is raised before the picker leaves the app; pickImageLauncher clears it on
            // cancel, otherwise it lasts through the crop screen until onActivityResult.
            lockScreenPauseService.setPaused(true)
            pickImageLauncher.launch("image/*")
        } else {
            PermissionDialog.show(
                requireActivity(),
                ListUtils.asArrayList("GALLERY_STORAGE"),
                PermissionGalleryRetry(this),
            )
        }
    }

    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri == null) lockScreenPauseService.setPaused(false)
            uri?.let {
                Timber.i("Returned uri: $it")
                startCrop(it)
            }
        }

    private val takePictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success: Boolean ->
            Timber.i("Camera picture taken?: $success")
            if (success) {
                startCrop(currentImageUri)
            } else {
                lockScreenPauseService.setPaused(false)
            }
        }

    private fun launchCamera() {
        // The pause goes up before the temp file is made; if no file can be created it is dropped
        // at once and no camera is launched.
        lockScreenPauseService.setPaused(true)
        val tempFile = createTempImageFile()
        if (tempFile == null) lockScreenPauseService.setPaused(false)
        tempFile?.let { file ->
            val uri = profileViewModel.getFileUri(file)
            currentImageUri = uri
            takePictureLauncher.launch(uri)
        }
    }

    @Suppress("DEPRECATION") // -> "use registerForActivityResult"
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Runs first for every result, whether the crop succeeded, failed or was cancelled, ending
        // the pause started before the camera or picker.
        lockScreenPauseService.setPaused(false)
        when {
            resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP -> {
                data?.run {
                    UCrop.getOutput(this)?.let { uri ->
                        Timber.i("Got cropped image uri")
                        // decodeAvatarBitmap picks the upload form: null uploads the cropped file
                        // by its URI, while a returned bitmap is uploaded instead of the file.
                        when (val resizedBitmap = FileService.decodeAvatarBitmap(uri)) {
                            null -> {
                                Timber.i("Uploading avatar from uri as dimensions are ok")
                                profileViewModel.uploadAvatar(uri)
                            }

                            else -> {
                                Timber.i("Uploading avatar from resized bitmap as original was too small")
                                profileViewModel.uploadResizedAvatar(resizedBitmap)
                            }
                        }
                    }
                }
            }
            // Crop errors are only logged, so no upload happens and the current avatar stays.
            resultCode == UCrop.RESULT_ERROR -> {
                data?.run {
                    Timber.i("Failed to get cropped image: ${UCrop.getError(this)}")
                }
            }
        }
    }

    // Repeated taps on the build info turn developer settings on at firstDelay taps and off again at secondDelay taps.
    override fun onClick(v: View) {
        with(devSettingsService) {
            // counter lives in devSettingsService and is reset to 0 on every onResume, so the
            // whole gesture must happen within one visit to this screen.
            counter++
            var gestureComplete = false

            // Enabling needs exactly firstDelay taps while the flag is off; the counter is not
            // reset then, so later taps keep counting until secondDelay, where the flag is turned
            // off and counting restarts from 0.
            if (counter.toLong() == firstDelay && !preferenceService.getBoolean("show_dev_settings", false)) {
                preferenceService.setBoolean("show_dev_settings", true)
                gestureComplete = true
            } else if (counter.toLong() == secondDelay && preferenceService.getBoolean("show_dev_settings", false)) {
                counter = 0
                preferenceService.setBoolean("show_dev_settings", false)
            }

            // Only enabling shows a toast; turning the setting off is silent.
            if (gestureComplete) {
                showToast(this@ProfileFragment, "Developer Settings Enabled")
            }
        }
    }

    /**
     * Delivered on the main thread because it writes to views, and only while the fragment is
     * registered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AvatarUpdatedEvent) {
        aliasState.text = LocalUserIdentity.alias
        avatar.refresh()
    }

    /**
     * Every field is refilled and restyled on each resume, so values changed elsewhere appear when
     * the user returns.
     */
    override fun onResume() {
        super.onResume()
        domainTitle.applyStyle()
        domainState.applyStyle()
        accountTitle.applyStyle()
        accountState.applyStyle()
        customerTitle.applyStyle()
        customerState.applyStyle()

        aliasState.text = saltAccountService.getAlias()
        domainState.text = PortalConfig.getProfileName()
        // Each _at_ in the username is shown as @, so user_at_host appears as user@host; a null
        // username leaves the field empty.
        accountState.text = LocalUserIdentity.username?.replace("_at_", "@")
        // An empty string is shown when no customer display value is stored.
        customerState.text = preferenceService.getString("customer_display", "")
        buildState.text = deviceService.getVersionText()
        // Both build rows share this fragment as listener, so taps on either count toward the
        // developer-settings gesture.
        buildTitle.setOnClickListener(this)
        buildState.setOnClickListener(this)
        deviceIdState.text = deviceService.getDeviceId()

        devSettingsService.counter = 0
        avatar.refresh()
        editAvatar.setOnClickListener(ActionClickListener2(this, 2))
        // The report rows are shown or hidden by whether deviceService reports a debug build.
        reportContent.setVisible(deviceService.isDebugBuild())
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, since EventBus refuses to register the same
        // subscriber twice.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast requires the host to be SettingsActivity; any other host throws
        // ClassCastException here.
        val settingsActivity = requireActivity() as SettingsActivity
        settingsActivity.supportActionBar?.apply {
            title = resourceService.getString(R.string.profile)
            setHomeAsUpIndicator(R.drawable.ic_back_toolbar_white)
            setDisplayHomeAsUpEnabled(true)
        }

        // These lateinit views are bound here, before onResume reads and fills them.
        domainTitle = view.findViewById(R.id.domain_title)
        domainState = view.findViewById(R.id.domain_state)
        accountTitle = view.findViewById(R.id.account_title)
        accountState = view.findViewById(R.id.account_state)
        customerTitle = view.findViewById(R.id.customer_title)
        customerState = view.findViewById(R.id.customer_state)
        aliasTitle = view.findViewById(R.id.alias_title)
        aliasState = view.findViewById(R.id.alias_state)
        buildTitle = view.findViewById(R.id.build_title)
        buildState = view.findViewById(R.id.build_state)
        deviceIdState = view.findViewById(R.id.device_id_state)
        avatar = view.findViewById(R.id.avatar)
        editAvatar = view.findViewById(R.id.edit_avatar)

        reportsVersionState = view.findViewById(R.id.reports_version_state)
        reportContent = view.findViewById(R.id.reports_version)
    }

    private fun startCrop(uri: Uri) {
        // Crop output goes to its own fresh temp file; if none can be made the pause is cleared,
        // because no external screen will follow.
        val file = createTempImageFile()
        if (null == file) {
            Timber.w("Temp image file was not created. Cannot continue to crop avatar image")
            lockScreenPauseService.setPaused(false)
            return
        }

        val destinationUri = Uri.fromFile(file) ?: return
        // Square crop capped at 640 by 640, so a square area picked from a 3000 by 2000 photo
        // comes back no larger than 640 by 640 pixels.
        val uCrop = UCrop.of(uri, destinationUri)
            .withAspectRatio(1F, 1F)
            .withMaxResultSize(640, 640)

        val options = UCrop.Options()
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
        options.setToolbarColor(ThemeUtils.getColorFromAttr(requireContext(), R.attr.primaryItemColor, R.color.primary))
        options.setToolbarWidgetColor(ContextCompat.getColor(requireContext(), R.color.white))
        options.setStatusBarColor(ThemeUtils.getColorFromAttr(requireContext(), R.attr.primaryItemColor, R.color.primary))
        options.setActiveControlsWidgetColor(ContextCompat.getColor(requireContext(), R.color.accent))

        uCrop.withOptions(options)

        // Starting with the fragment sends the crop result to this fragment's onActivityResult
        // rather than the activity's.
        uCrop.start(requireContext(), this)
    }

    /**
     * Any exception from the file service becomes a logged null, which callers treat as the end of
     * the avatar flow.
     */
    private fun createTempImageFile(): File? {
        var tempFile: File? = null
        try {
            tempFile = fileService.createTempImageFile()
        } catch (ex: Exception) {
            Timber.e("Failed to create temp file: $ex")
        }
        return tempFile
    }

    /**
     * Each action wraps the fragment as a plain function object so dialogs can call back into its
     * private flow methods; invoke only forwards the call.
     */
    class PermissionCameraAction(
        private val fragment: ProfileFragment,
    ) : () -> Unit {
        override fun invoke() {
            fragment.requestCameraAndCapture()
        }
    }

    /**
     * Asks the system for the camera permission set from permissionService; the answer lands in
     * requestPermissionsLauncher.
     */
    class PermissionCameraRetry(
        private val fragment: ProfileFragment,
    ) : () -> Unit {
        override fun invoke() {
            fragment.requestPermissionsLauncher.launch(fragment.permissionService.cameraPermissions())
        }
    }

    class PermissionGalleryAction(
        private val fragment: ProfileFragment,
    ) : () -> Unit {
        override fun invoke() {
            fragment.requestGalleryAndPick()
        }
    }

    /**
     * Asks the system for the gallery permission set; the answer lands in
     * requestStoragePermissionsLauncher.
     */
    class PermissionGalleryRetry(
        private val fragment: ProfileFragment,
    ) : () -> Unit {
        override fun invoke() {
            fragment.requestStoragePermissionsLauncher.launch(fragment.permissionService.galleryPermissions())
        }
    }

    class RemoveAvatarAction(
        private val fragment: ProfileFragment,
    ) : () -> Unit {
        override fun invoke() {
            fragment.resetCustomerAvatar()
        }
    }

    /**
     * Removal is left entirely to the view model; the displayed avatar changes once an
     * AvatarUpdatedEvent arrives or on the next resume.
     */
    private fun resetCustomerAvatar() {
        profileViewModel.removeAvatar()
    }
}
