package com.fenvotor.saltim.imanage.ui.viewmodel

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.attachments2.MessageRepository
import app.imanage2.uploadFolder
import com.fenvotor.saltim.api.model.ApiResult
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.imanage.network.entities.Folder
import documents.DocumentUploader
import documents.ZipService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import preferences.PreferenceService
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The iManage folder picker of the export and the export itself: the messages (the whole
 * conversation or the selected ones) go into [folder] as a transcript document, and their
 * attachments as one ZIP document.
 */
class IManageFolderFragmentViewModel(
    val preferenceService: PreferenceService,
    val uploader: DocumentUploader,
    val zipService: ZipService,
    private val messageRepository: MessageRepository
) : ViewModel() {

    /** The folder shown, whose subfolders are listed and into which the export goes. */
    lateinit var folder: Folder

    val subFoldersLiveData = MutableLiveData<MutableList<Folder>>()

    /** Exports every message of the conversation with [jid] (a contact or a group). */
    fun exportChatConversation(jid: String): Job = viewModelScope.launch(Dispatchers.IO) {
        val messages = messageRepository.messagesFor(jid) + messageRepository.getGroupMessages(jid)
        uploadFolder(this@IManageFolderFragmentViewModel, messages.mapNotNull { it.id }.toLongArray())
    }

    /** Exports the messages [messageIds]. */
    fun exportChatMessages(messageIds: LongArray): Job = viewModelScope.launch(Dispatchers.IO) {
        uploadFolder(this@IManageFolderFragmentViewModel, messageIds)
    }

    /** Uploads the attachments ZIP [zip] into [folder]; nothing when it is empty. */
    suspend fun uploadZip(zip: ByteArray) {
        if (zip.isEmpty()) return
        upload("${exportName()}.zip", zip)
    }

    /** Uploads the transcript of messages [messageIds] (time, sender, text) into [folder]. */
    suspend fun uploadIds(messageIds: LongArray) {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val transcript = messageIds.toList().mapNotNull { messageRepository.findById(it) }
            .sortedBy { it.created_time }
            .joinToString("\n") { line(it, format) }
        upload("${exportName()}.txt", transcript.toByteArray())
    }

    private fun line(message: Message2, format: SimpleDateFormat): String {
        val time = message.created_time?.let { format.format(it) } ?: ""
        val sender = if (message.outgoing) "Me" else message.related_jid ?: ""
        return "$time $sender: ${message.body ?: ""}"
    }

    private fun exportName() = "Chat export " + SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.US).format(Date())

    private suspend fun upload(name: String, content: ByteArray) {
        val file = File(uploader.dataSource.context.cacheDir, name)
        try {
            file.writeBytes(content)
            val customerId = preferenceService.getInt("imanage_customer", -1)
            val result = uploader.upload(customerId, folder.id, Uri.fromFile(file), name, content.size.toLong())
            if (result?.status != ApiResult.Status.SUCCESS) throw IllegalStateException("Upload of $name failed: ${result?.message}")
            Timber.i("[IMANAGE] Exported $name: ${result.data}")
        } finally {
            file.delete()
        }
    }
}
