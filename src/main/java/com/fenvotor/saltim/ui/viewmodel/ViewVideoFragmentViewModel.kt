/*
 * Owns a video player and a temporary file, and deletes that file through FileService when the
 * ViewModel is cleared.
 */
package com.fenvotor.saltim.ui.viewmodel

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import com.google.android.exoplayer2.ExoPlayer
import app.attachments.FileService
import java.io.File

@StabilityInferred(parameters = 0)
class ViewVideoFragmentViewModel(
    val fileService: FileService,
    val player: ExoPlayer
): ViewModel() {

    /**
     * Null means there is nothing to delete.
     */
    var tempFile: File? = null

    override fun onCleared() {
        tempFile?.let { _tempFile -> FileService.deleteFile(_tempFile) }
        super.onCleared()
    }
}
