/*
 * Uploads the document behind a content Uri through documentUploader under the stored customer id.
 * It first checks that a display name and an input stream can both be obtained, then posts a
 * message through the view model for each result status.
 */
package app.imanage2

import android.net.Uri
import android.webkit.MimeTypeMap
import com.fenvotor.saltim.api.model.ApiResult as Resource
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageActivityViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

internal suspend fun CoroutineScope.uploadFile(viewModel: IManageActivityViewModel, uri: Uri) {
    val fileName = viewModel.fileService.getDisplayName(uri)
    val inputStream = viewModel.documentUploader.dataSource.context.contentResolver.openInputStream(uri)
    // Both the name and the stream must exist before uploading, and a stream that did open is
    // closed even when the name is missing.
    if (fileName == null || inputStream == null) {
        Timber.e("Failed to get filename($fileName) or input stream for file upload")
        inputStream?.close()
        return
    }
    inputStream.close()
    // The extension comes from the file name and is stripped to leave the base name, so
    // "report.pdf" gives ext "pdf" and name "report".
    val ext = MimeTypeMap.getFileExtensionFromUrl(File(fileName).absolutePath)!!
    val name = fileName.removeSuffix(".$ext")
    val fileSize = viewModel.fileService.getFileSize(uri)
    // A value of -1 is used when no customer id has been saved.
    val customerId = viewModel.preferenceService.getInt("imanage_customer", -1)
    val result = viewModel.documentUploader.upload(customerId, "ACTIVE!46", uri, name, fileSize)
    when (result.status) {
        Resource.Status.SUCCESS -> {
            Timber.i("Upload file success: ${result.data}")
            result.data?.let {
                viewModel.postMessage(it.toString())
            }
        }
        Resource.Status.ERROR -> {
            Timber.e("Failed to get upload file: ${result.message}")
            viewModel.postMessage("Failed to upload file: ${result.message}")
        }
        Resource.Status.LOADING -> {
            Timber.i("Attempting to upload file")
            viewModel.postMessage("Attempting to upload file")
        }
    }
}
