/*
 * Plays a stored video attachment with an ExoPlayer that lives in a ViewModel, and offers to
 * export it for sharing or for viewing in another app. onCreate loads the attachment from the
 * message id in the arguments, and onViewCreated asks FileService for a playable file, builds a
 * progressive media source over it, then prepares and seeks the player. onPause and onDestroy
 * record and release the player state; the player is kept across configuration changes. Share and
 * view first check gallery permission, otherwise a dialog leads to a system request, and an
 * AsyncTask does the export before firing a chooser or a view intent.
 */
package app.invites

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import app.attachments.FileService
import app.audio2.AttachmentNames
import ui.dialogs.PermissionDialog
import app.gallery.GalleryPermissionHandler
import app.gallery.ViewPermissionHandler
import permissions.PermissionService
import preferences.PreferenceService
import com.cascade.secure.R
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.FileDataSource
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.ui.viewmodel.ViewVideoFragmentViewModel
import javax.inject.Inject
import timber.log.Timber

/**
 * ViewVideoFragment is a [BaseHiltFragment] that is responsible for playing a video.
 */
class ViewVideoFragment : BaseHiltFragment() {
    /**
     * Bound in onCreateView; it only gets the ViewModel's player in onViewCreated, so it must
     * exist before that point.
     */
    private lateinit var videoView: PlayerView
    private var playWhenReady = true
    /**
     * Media item index used with currentPosition in seekTo. It is nullable because onDestroy
     * copies it from a player that may be absent.
     */
    private var currentWindow: Int? = 0
    /**
     * Start offset in milliseconds from the arguments. Only an exact 0L makes setMediaSource reset
     * the position; for example, 5000 keeps the position and later seeks to window 0 at 5000 ms.
     */
    private var currentPosition: Long? = 0
    /**
     * Loaded in onCreate, so onViewCreated and the menu actions may rely on it being set.
     */
    private lateinit var attachment: Attachment
    @Inject
    lateinit var fileService: FileService
    @Inject
    lateinit var exportUtils: AttachmentNames

    @Inject
    lateinit var preferenceService: PreferenceService

    /**
     * Holds the player and tempFile, so both outlive the fragment's view across configuration
     * changes.
     */
    private val viewModel: ViewVideoFragmentViewModel by viewModels()

    @Inject
    lateinit var permissionService: PermissionService

    /**
     * Registered during construction because activity result launchers must be registered before
     * the fragment is created; GalleryPermissionHandler receives the outcome.
     */
    private val sharePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        GalleryPermissionHandler(this)
    )

    /**
     * Same contract as the share launcher, but the result goes to ViewPermissionHandler.
     */
    private val viewPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        ViewPermissionHandler(this)
    )

    /**
     * Called when the Fragment is created.
     *
     * @param savedInstanceState The saved instance state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playWhenReady = requireArguments().getBoolean(EXTRA_VIEW_WHEN_READY)
        // A missing id gives -1, which is still passed to the DAO.
        val msgId = requireArguments().getLong(EXTRA_MSG_IDS, -1L)
        currentPosition = requireArguments().getLong(EXTRA_CURRENT_POSITION, 0)
        this.attachment = AppDatabase.getAttachmentDao().load(msgId)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // An unset preference counts as true, so the export menu shows by default.
        val showExports = preferenceService.getBoolean(SHOW_EXPORTS, true)
        if (showExports) inflater.inflate(R.menu.menu_view_image, menu) else super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Initialise the Fragment's user interface, and return its `View` to the system.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view: View = inflater.inflate(R.layout.fragment_view_video, container, false)
        videoView = view.findViewById(R.id.videoView)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()

        // With no player, currentPosition becomes null, currentWindow becomes null and
        // playWhenReady becomes false.
        currentPosition = viewModel.player?.currentPosition
        currentWindow = viewModel.player?.currentMediaItemIndex
        playWhenReady = viewModel.player?.playWhenReady ?: false
        // The ViewModel and its player outlive a configuration change, so they are kept then.
        if (activity?.isChangingConfigurations != true) {
            viewModel.player?.release()
        }
    }

    /**
     * Called when an options item has been selected.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> activity?.finish()

            // With permission, shareVideo runs at once; otherwise the request path is told this
            // was a share (false).
            R.id.share -> if(permissionService.hasGalleryPermission()) shareVideo() else requestGalleryPermissions(false)

            R.id.view -> if(permissionService.hasGalleryPermission()) openVideo() else requestGalleryPermissions(true)
        }
        // Returns true for every item, including ids this when does not match.
        return true
    }

    override fun onPause() {
        super.onPause()

        // Pauses but keeps the player, so playback can continue from the same point.
        viewModel.player?.pause()
    }

    /**
     * Called after the view has been created, here the player is prepared.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a local path or a decrypted copy there is no file to play, so the user is told
        // and the activity is closed.
        viewModel.tempFile = attachment.local_path?.let { fileService.getAttachmentFile(attachment, ".mp4") }
        // tempFile is null either when local_path is null (the let is skipped) or when
        // getAttachmentFile returns null.
        if (viewModel.tempFile != null) {
            videoView.player = viewModel.player

            val encryptedFileUri = Uri.fromFile(viewModel.tempFile)
            val dataSpec = DataSpec(encryptedFileUri)

            // The source is opened up front. A failed open is only logged, and setup goes on with
            // the same instance.
            val fileDataSource = FileDataSource()
            try {
                fileDataSource.open(dataSpec)
            } catch (e: FileDataSource.FileDataSourceException) {
                Timber.e(e)
            }

            // Create a data source factory.
            val dataSourceFactory: DataSource.Factory =  DataSourceSupplier(fileDataSource)
            // Create a extractor factory.
            val extractorsFactory = DefaultExtractorsFactory()

            // Create a progressive media source pointing to a stream uri.
            val mediaSource =  ProgressiveMediaSource.Factory(
                dataSourceFactory,
                extractorsFactory
            ).createMediaSource(MediaItem.fromUri(encryptedFileUri))

            // Prepare the player with the media source.
            viewModel.player?.setMediaSource(mediaSource, currentPosition == 0L)

            // Set before prepare so that, when true, playback begins as soon as the source is
            // buffered.
            viewModel.player?.playWhenReady = playWhenReady
            viewModel.player?.prepare()

            // Seeks only when both values are non-null; from fresh arguments that means window 0
            // at the passed offset.
            if (currentPosition != null && currentWindow != null) {
                viewModel.player?.seekTo(currentWindow!!, currentPosition!!)
            }
        } else {
            Toast.makeText(requireContext(), getString(R.string.file_load_failed), Toast.LENGTH_SHORT).show()
            requireActivity().finish()
        }
    }

    fun requestGalleryPermissions(viewRequested: Boolean) {
        // The permission request runs only inside the dialog's callback, after the rationale for
        // "VIDEO_STORAGE" has been shown.
        PermissionDialog.show(requireActivity(), arrayListOf("VIDEO_STORAGE")) {
            Timber.i("Gallery dialog dismissed, requesting gallery permissions")

            // From API 33 the video media permission replaces the legacy external storage read and
            // write pair.
            val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
            } else {
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }

            // The launcher decides which handler gets the result, and so which action follows once
            // permission is granted.
            if (viewRequested) {
                viewPermissionLauncher.launch(permissions)
            } else {
                sharePermissionLauncher.launch(permissions)
            }
        }
    }

    fun openVideo() {
        // The boolean becomes shareRequested; false means open in a viewer.
        ExportVideoTask(attachment, exportUtils).execute(false)
    }

    fun shareVideo() {
        ExportVideoTask(attachment, exportUtils).execute(true)
    }

    companion object Factory {
        /**
         * Argument keys shared by newInstance and onCreate; SHOW_EXPORTS is a preference key
         * instead.
         */
        private const val EXTRA_MSG_IDS = "EXTRA_MSG_IDS"
        private const val EXTRA_VIEW_WHEN_READY = "EXTRA_VIEW_WHEN_READY"
        private const val EXTRA_CURRENT_POSITION = "EXTRA_CURRENT_POSITION"
        private const val SHOW_EXPORTS = "allow_exports"

        /**
         * Create a [ViewVideoFragment] with the given message ID.
         */
        fun newInstance(msgId: Long, currentPosition: Long, viewWhenReady: Boolean): ViewVideoFragment {
            // Stores the three values that onCreate reads back with requireArguments.
            Timber.d("newInstance -> currentPosition = $currentPosition")
            val fragment = ViewVideoFragment()
            val args = Bundle()
            args.putLong(EXTRA_MSG_IDS, msgId)
            args.putBoolean(EXTRA_VIEW_WHEN_READY, viewWhenReady)
            args.putLong(EXTRA_CURRENT_POSITION, currentPosition)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * A nested, non-inner class, so it holds no reference to the fragment and uses the application
     * context instead.
     */
    private class ExportVideoTask(private val attachment: Attachment, private val exportUtils: AttachmentNames) : AsyncTask<Boolean, Any, Any?>() {

        /**
         * Null until doInBackground runs; onPostExecute treats anything but true as a view
         * request.
         */
        private var shareRequested: Boolean? = null

        override fun doInBackground(vararg params: Boolean?): Any? {
            Thread.currentThread().name = "Salt-AT-ExportVideo"

            val app = SaltIMApplication.AppHelper.getInstance()
            this.shareRequested = params[0]
            // The exported attachment comes back as Any, and onPostExecute casts it to Uri.
            return exportUtils.exportAttachment(app.applicationContext, attachment , AttachmentNames.AttachmentType.VIDEO)
        }

        override fun onPostExecute(result: Any?) {
            // A null result stays a null Uri and is still put into the intent.
            val uri = result as Uri?

            val app = SaltIMApplication.AppHelper.getInstance()
            val context = app.applicationContext

            // Sharing wraps an ACTION_SEND intent with the stream extra in a chooser; viewing
            // sends ACTION_VIEW with data and type set.
            val intent: Intent = if (shareRequested == true) {
                Intent(Intent.ACTION_SEND).apply {
                    type = "video/mp4"
                    putExtra(Intent.EXTRA_STREAM, uri)
                }.let { Intent.createChooser(it, "Share video using...") }
            } else {
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "video/mp4")
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            }

            // Needed because the activity is started from the application context, not from an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the receiving app read the exported Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            val packageManager = context.packageManager
            // resolveActivity returns null when no installed app handles the intent, and then a
            // toast is shown instead.
            if (intent.resolveActivity(packageManager) != null) {
                context.startActivity(intent)
            } else {
                Toast.makeText(context, R.string.no_application, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
