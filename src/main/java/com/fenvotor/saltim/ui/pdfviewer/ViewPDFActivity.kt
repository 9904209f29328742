/*
 * Shows a stored PDF attachment in a PDFView and lets the user send a copy to other apps. onCreate
 * looks the attachment up by the id in the launching intent, restores any saved page and calls
 * loadPdf. loadPdf builds the viewer from FileService.openEncryptedStream using the attachment's
 * path and key. Page and zoom go into the saved state in onSaveInstanceState and are reapplied in
 * onRestoreInstanceState. The password lives in the ViewModel, so it outlives a configuration
 * change. EventBus registration follows onResume and onPause.
 */
package com.fenvotor.saltim.ui.pdfviewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import base.BaseActivity
import base.PdfPageListener
import com.cascade.secure.R
import com.github.barteksc.pdfviewer.PDFView
import com.fenvotor.saltim.db.Attachment
import repositories.AttachmentRepository
import app.attachments.FileService
import app.ui.tasks.PdfLoadListener
import org.greenrobot.eventbus.EventBus
import com.github.barteksc.pdfviewer.source.InputStreamSource as StreamSource
import timber.log.Timber
import java.io.File
import javax.inject.Inject

/**
 * Activity to view an encoded PDF attached to a text message
 *
 */
class ViewPDFActivity : BaseActivity() {

	companion object {

		// Log tag
		private const val TAG = "[PDF-VIEWER]"

		/**
		 * The viewer counts pages from zero, so this opens the first page.
		 */
		private const val INITIAL_PAGE = 0

	}

	@Inject
	lateinit var fileService: FileService

	@Inject
	lateinit var attachmentRepository: AttachmentRepository

	private lateinit var viewModel: ViewPdfActivityViewModel

	/**
	 * Page handed to loadPdf; replaced by the saved page when the activity is recreated.
	 */
	var currentPage = INITIAL_PAGE

	private lateinit var pdfView: PDFView

	/**
	 * Set only in onCreate; loadPdf and both menu actions dereference it with !!, so they depend
	 * on onCreate having found it.
	 */
	private var attachment: Attachment? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_view_pdf)

		viewModel = ViewModelProvider(this).get(ViewPdfActivityViewModel::class.java)

		pdfView = findViewById(R.id.pdfPreview)

		// Without this extra nothing is loaded, and the activity stays open with an empty viewer.
		if (intent.hasExtra("EXTRA_ATTACHMENT_ID")) {

			val attachmentId: Long = intent.extras!!.getLong("EXTRA_ATTACHMENT_ID")

			attachment = attachmentRepository.getAttachment(attachmentId)

			Timber.i("$TAG Attempting to open PDF attachment $attachment")

			// Load the attachment file from disk into the PDF view.
			if (attachment?.local_path != null) {

				val attachmentFile = File(attachment!!.local_path)

				// Restore the page from the saved state, if there is one
				if (savedInstanceState != null) {
					// On recreation the saved page becomes the viewer's default page, so the
					// document reopens where it was left.
					currentPage = savedInstanceState.getInt("BUNDLE_KEY_PAGE")
					savedInstanceState.getFloat("BUNDLE_KEY_ZOOM")
				}

				// On a first open viewModel.password is null; after recreation it holds the last
				// password passed to loadPdf, so a protected file is reopened with it.
				loadPdf(viewModel.password, currentPage)
			}
			else {
				// A missing attachment or path ends the screen after a short failure toast.
				Timber.e("$TAG attachment is null or has no local path to access.")
				Timber.e("$TAG Notifying failure and finishing")
				Toast.makeText(this, getString(R.string.file_load_failed), Toast.LENGTH_SHORT).show()
				finish()
			}
		}
	}

	fun loadPdf(password: String?, page: Int) {

		// A null password leaves the stored one untouched, while a non-null one is kept in the
		// ViewModel for later reloads.
		if (password == null) {
			Timber.i("$TAG Attempting to load PDF without password")
		}
		else {
			viewModel.password = password
			Timber.i("$TAG Attempting to load PDF with user-entered password")
		}

		// The stream returned for the attachment's path and key is the viewer's only source; the
		// file is not opened here by path.
		pdfView.fromSource(
				StreamSource(
					FileService.openEncryptedStream(attachment!!.local_path, attachment!!.key)
				)
			)
			.enableSwipe(true)
			.swipeHorizontal(true)
			.defaultPage(page)
			.enableAntialiasing(true)
			.password(password)
			.onTap {
				// Returning false reports the tap as not consumed by this handler.
				val ret = false
				Timber.i("PDF Viewer onTap() returning $ret")
				ret
			}
			.onLoad(PdfLoadListener(this))
			.onError { throwable ->
				Timber.i("PDV Viewer error loading: $throwable")
				// Any load error closes the screen after a toast.
				Toast.makeText(this, getString(R.string.file_load_failed), Toast.LENGTH_SHORT).show()
				finish()
			}
			.onPageChange(PdfPageListener(this, page))
			.load()

	}

	override fun onPermissionsGranted() {
		// no-op
	}

	override fun onPermissionsDenied() {
		// no-op
	}

	override fun onPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		// no-op
	}

	/**
	 * Shows the export menu when exports are allowed.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {

		// Exports count as allowed unless the preference is set to false. With them off, the
		// default menu is used. True is returned in both cases, so the menu is shown.
		if (viewModel.preferenceService.getBoolean("allow_exports", true)) {
			menuInflater.inflate(R.menu.menu_view_image, menu)
		}
		else {
			super.onCreateOptionsMenu(menu)
		}

		return true
	}

	/**
	 * Ensure that the menu buttons affect the activity.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {

		when (item.itemId) {

			android.R.id.home -> finish()

			R.id.share -> {

				Timber.i("$TAG User tapped share")

				// Without file permission the tap only requests it, and onPermissionsGranted does
				// nothing, so the user has to tap again.
				if (viewModel.permissionService.hasFilePermissions()) {

					// If getAttachmentFile returns null, nothing is shared.
					fileService.getAttachmentFile(attachment!!, "pdf.pdf")?.let { file ->

						var uri: Uri? = null
						// A FileProvider content uri lets the receiving app read the file without
						// access to its path.
						uri = FileProvider.getUriForFile(viewModel.deviceService.context, "com.cascade.secure.fileprovider", file)
						val shareIntent = Intent(Intent.ACTION_SEND)
						shareIntent.type = "application/pdf"
						shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
						startActivity(
							Intent.createChooser(
								shareIntent,
								getString(R.string.share_file_using)
							)
						)

						file.deleteOnExit()
					}
				}
				else {
					viewModel.permissionService.requestFilePermissions(this)
				}
			}
			R.id.view -> {

				Timber.i("$TAG User tapped view")

				if (viewModel.permissionService.hasFilePermissions()) {

					fileService.getAttachmentFile(attachment!!, "pdf.pdf")?.let { file ->

						val uri: Uri =
							FileProvider.getUriForFile(viewModel.deviceService.context, "com.cascade.secure.fileprovider", file)

						val intent = Intent()
						intent.action = Intent.ACTION_VIEW
						// The MIME type comes from the content resolver for that uri. The read
						// grant lets the chosen app open it.
						intent.setDataAndType(uri, viewModel.deviceService.context.getContentResolver().getType(uri))
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
						startActivity(Intent.createChooser(intent, getString(R.string.share_file_using)))

						file.deleteOnExit()
					}
				}
				else {
					viewModel.permissionService.requestFilePermissions(this)
				}

			}
		}

		// Every item, handled here or not, is also passed to the base class, and its result is
		// returned.
		return super.onOptionsItemSelected(item)
	}

	override fun onPause() {
		super.onPause()
		// Unregistering here pairs with registering in onResume, so events arrive only while the
		// screen is in the foreground.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this)
		}
	}

	override fun onRestoreInstanceState(savedInstanceState: Bundle) {
		// Runs after onCreate has started loading, so the jump and zoom apply on top of the
		// default page.
		pdfView.jumpTo(savedInstanceState.getInt("BUNDLE_KEY_PAGE"))
		pdfView.zoomTo(savedInstanceState.getFloat("BUNDLE_KEY_ZOOM"))
		super.onRestoreInstanceState(savedInstanceState)
	}

	override fun onResume() {
		super.onResume()
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this)
		}
	}

	override fun onSaveInstanceState(bundle: Bundle) {
		bundle.putFloat("BUNDLE_KEY_ZOOM", pdfView.zoom)
		// These two values feed both onCreate's default page and onRestoreInstanceState.
		bundle.putInt("BUNDLE_KEY_PAGE", pdfView.currentPage)
		super.onSaveInstanceState(bundle)
	}

}
