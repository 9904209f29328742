/*
 * Reads the attachment id, conversation id and caption from the arguments that newInstance builds.
 * The picture loads in a coroutine once the view exists, and loads again when a download-finished
 * event arrives while the view is up. The greenrobot bus subscription lasts from onStart to
 * onStop, and the screenshot detector runs from onResume to onPause. When gallery permission is
 * missing, the menu's view and share items each request it through their own launcher and
 * callback.
 */
package app.invites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.attachment.download.ExportImageTask
import app.attachments.FileService
import app.audio2.AttachmentNames
import app.audio2.ScreenshotDetector
import app.velvator.OutgoingVelvatorHandler
import com.cascade.secure.R
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.db.Attachment
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import permissions.PermissionService
import preferences.PreferenceService

/**
 * A picture attachment shown full screen with its caption. It can be opened in another app or
 * shared (when exports are allowed); a screenshot taken of it is announced in its conversation.
 */
class DocumentFragment : BaseFragment() {

    lateinit var fileService: FileService
    lateinit var preferenceService: PreferenceService
    lateinit var outgoingVelvatorHandler: OutgoingVelvatorHandler
    lateinit var permissionService: PermissionService
    lateinit var exportUtils: AttachmentNames

    lateinit var imageView: ImageView

    /** The attachment shown; null until it is loaded, or when it is gone. */
    var attachment: Attachment? = null
    /**
     * -1 means no attachment id: newInstance writes it when the id is null, and onCreate reads it
     * back when the argument is absent.
     */
    var attachmentId: Long = -1

    /** The conversation the picture belongs to. */
    var conversationId: String? = null

    /**
     * Created in onViewCreated, so it is null before the first view exists, and the ?. calls in
     * onResume and onPause skip it until then.
     */
    private var screenshotDetector: ScreenshotDetector? = null

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the fragment is created.
     */
    private val viewPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), GalleryPermissionCallback(this))

    /**
     * Requests the same permissions as the view launcher but with a separate callback, so the
     * answer reaches the action that asked.
     */
    private val sharePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), GalleryPermissionRetryCallback(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        attachmentId = args.getLong(EXTRA_ATTACHMENT_ID, -1)
        conversationId = args.getString(EXTRA_JID)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_document, container, false)
        imageView = view.findViewById(R.id.document_image)
        val caption = view.findViewById<TextView>(R.id.document_caption)
        val text = requireArguments().getString(EXTRA_CAPTION)
        caption.text = text
        // isNullOrEmpty hides the caption both when the argument is missing and when it has no
        // text.
        caption.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showImage()
        screenshotDetector = ScreenshotDetector(requireContext(), ScreenshotListener(this))
    }

    private fun showImage() {
        // The coroutine runs in the fragment's lifecycle scope, so it is cancelled when the
        // fragment is destroyed.
        lifecycleScope.launch { ShowImageSuspendLambda(this@DocumentFragment).invoke(this) }
    }

    override fun onStart() {
        super.onStart()
        // Checked first because greenrobot's register throws if this subscriber is already
        // registered.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        screenshotDetector?.start()
    }

    override fun onPause() {
        screenshotDetector?.stop()
        super.onPause()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Exports count as allowed unless the allow_exports preference is stored as false;
        // otherwise the view and share items never appear.
        if (preferenceService.getBoolean("allow_exports", true)) inflater.inflate(R.menu.menu_view_image, menu)
        else super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> activity?.finish()
            // With the permission already held the action runs at once; otherwise the request goes
            // out and the launcher's callback decides what follows.
            R.id.view -> if (permissionService.hasGalleryPermission()) openGallery()
                else viewPermissionLauncher.launch(permissionService.galleryPermissions())
            R.id.share -> if (permissionService.hasGalleryPermission()) retryGallery()
                else sharePermissionLauncher.launch(permissionService.galleryPermissions())
            else -> return super.onOptionsItemSelected(item)
        }
        // Every handled item, home included, consumes the event; only unknown ids reach the
        // superclass.
        return true
    }

    /** Opens the picture in the gallery app. */
    fun openGallery() {
        // Does nothing until the attachment is loaded; the boolean passed to execute is the only
        // difference from retryGallery.
        attachment?.let { ExportImageTask(requireActivity(), it, permissionService, exportUtils).execute(false) }
    }

    /** Shares the picture with another app. */
    fun retryGallery() {
        attachment?.let { ExportImageTask(requireActivity(), it, permissionService, exportUtils).execute(true) }
    }

    /** The picture finished downloading: it is shown. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AttachmentEvents.AttachmentDataReceived) {
        // Skips the reload when the fragment currently has no view.
        if (view != null) showImage()
    }

    companion object {
        private const val EXTRA_CAPTION = "extra_msg_caption"
        private const val EXTRA_ATTACHMENT_ID = "extra_attachment_id"
        private const val EXTRA_JID = "extra_jid"

        @JvmStatic
        fun newInstance(caption: String?, attachmentId: Long?, jid: String): DocumentFragment =
            DocumentFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_CAPTION, caption)
                    putLong(EXTRA_ATTACHMENT_ID, attachmentId ?: -1)
                    putString(EXTRA_JID, jid)
                }
            }
    }
}
