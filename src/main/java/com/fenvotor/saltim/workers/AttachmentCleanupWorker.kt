package com.fenvotor.saltim.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.attachments.FileService
import java.io.File
import repositories.AttachmentRepository
import timber.log.Timber

/**
 * Removes the attachment files no longer needed: stored (encrypted) attachment files that no
 * attachment row points at any more, and the temporary decrypted copies. Stored files are the
 * UUID-named files FileService writes at the top of internal storage.
 */
class AttachmentCleanupWorker(
    appContext: Context,
    params: WorkerParameters,
    private val attachmentRepository: AttachmentRepository
) : Worker(appContext, params) {

    companion object {
        private val STORED_ATTACHMENT_NAME =
            Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}(\\..*)?$")
    }

    override fun doWork(): Result {
        val referenced = attachmentRepository.attachmentDao.loadAll().mapNotNull { it.local_path }.toHashSet()
        val unused = applicationContext.filesDir.listFiles()
            ?.filter { it.isFile && STORED_ATTACHMENT_NAME.matches(it.name) && it.absolutePath !in referenced }
            ?: emptyList()
        Timber.i("[ATTACHMENT-CLEANUP] Removing %d unused attachment files", unused.size)
        unused.forEach(File::delete)
        FileService.deleteTempFiles()
        return Result.success()
    }
}
