package com.fenvotor.saltim.conversation.viewmodel

import androidx.lifecycle.ViewModel
import com.fenvotor.saltim.db.Attachment
import permissions.PermissionService
import java.util.concurrent.Semaphore

/**
 * What both conversation screens keep across configuration changes: whether the camera may be
 * used, the lock held while a recorded voice message is previewed, and the attachment being
 * exported while the system's document picker is open.
 */
abstract class ConversationViewModel(permissionService: PermissionService) : ViewModel() {

    val cameraState = CameraState(permissionService)

    val wakeLockHolder = PlaybackLock()

    /** The attachment to write to the document the user picks. */
    var attachment: Attachment? = null

    class CameraState(private val permissionService: PermissionService) {
        val isGranted: Boolean
            get() = permissionService.hasCameraPermission()
    }

    /**
     * One preview plays at a time when [enabled]: a start takes the permit, a stop gives it back.
     */
    class PlaybackLock {
        var enabled = false
        var acquired = false
        val semaphore = Semaphore(1)
    }
}
