package com.fenvotor.saltim.media.camera

import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.attachments.FileService
import app.camera.media.SendImageCoroutine
import app.camera.media.SendVideoCoroutine
import app.velvator.OutgoingVelvatorHandler
import chat.helpers.JidUtils
import chat.helpers.TextBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import preferences.PreferenceService
import javax.inject.Inject

/**
 * The picture or video being previewed, and sending it with its caption: the file is stored
 * encrypted and goes out as an attachment, as a reply when one was being written.
 */
class CameraActivityViewModel @Inject constructor(
    val attachmentFileManager: FileService,
    val messagingConfig: PreferenceService,
    val outgoingVelvatorHandler: OutgoingVelvatorHandler,
    val replyState: TextBuffer,
) : ViewModel() {

    val jidUtils = JidUtils

    /** The picture shown, when it is one. */
    var imageUri: Uri? = null

    /** The video shown, when it is one. */
    var videoUri: Uri? = null

    fun sendImage(caption: String, resolver: ContentResolver, uri: Uri, isGif: Boolean, vararg recipients: String) {
        viewModelScope.launch(Dispatchers.IO) {
            SendImageCoroutine(caption, this@CameraActivityViewModel, resolver, uri, isGif, arrayOf(*recipients))()
        }
    }

    fun sendVideo(recipient: String, caption: String, resolver: ContentResolver, uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            SendVideoCoroutine(this@CameraActivityViewModel, recipient, caption, resolver, uri)()
        }
    }
}
