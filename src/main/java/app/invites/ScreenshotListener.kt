/*
 * Responds to a detected screenshot on a document screen by notifying the other party of the
 * conversation. Files whose names start with a dot are skipped. Otherwise, when screenshots are
 * enabled and the fragment has a conversation id, it builds a SendMessageRequest with one
 * recipient and localized notice text. A second preference then decides whether the request goes
 * to the fragment's outgoingVelvatorHandler or is posted on the default EventBus.
 */
package app.invites

import com.cascade.secure.R
import timber.log.Timber
import calls.events.actions.MessageRequests
import app.audio2.ScreenshotDetector
import app.xmpp.support.LocalUserIdentity
import org.greenrobot.eventbus.EventBus
import java.io.File

class ScreenshotListener(private val fragment: DocumentFragment) : ScreenshotDetector.Listener {

    override fun onPermissionDenied() {
        // This callback only logs, and no notice is sent.
        Timber.i("Screenshot taken with denied permission")
    }

    override fun onScreenshotTaken(path: String) {
        Timber.i("Screenshot taken: $path")
        // Only the last path segment is tested, so a dot at the start of a directory name does not
        // cause skipping.
        val fileName = File(path).name
        if (fileName.startsWith(".", false)) {
            Timber.i("Ignoring screenshot file as it is a temp file")
            return
        }

        val preferenceService = fragment.preferenceService

        @Suppress("LiftReturnOrAssignment")
        if (preferenceService.isScreenshotsEnabled()) {
            // Without a conversation id there is no recipient, so the method returns without
            // logging anything.
            val to = fragment.conversationId ?: return

            val tos = ArrayList<String>()
            tos.add(to)

            // The local user's alias is the format argument, so the notice names who took the
            // screenshot.
            val text =
                fragment.getString(R.string.icn_screenshot_other_user, LocalUserIdentity.alias)

            // Both branches build an identical request; only the sending path changes when the
            // velvator is enabled.
            if (preferenceService.isVelvatorEnabled()) {
                fragment.outgoingVelvatorHandler.send(
                    MessageRequests.SendMessageRequest(
                        tos,
                        text,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        false,
                        null,
                        null,
                        null,
                        null,
                        true,
                        "screenshot",
                        null,
                        false,
                        null
                    )
                )

            } else {
                // Any change to the request arguments must be mirrored in the velvator branch above.
                EventBus.getDefault().post(
                    MessageRequests.SendMessageRequest(
                        tos,
                        text,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        false,
                        null,
                        null,
                        null,
                        null,
                        true,
                        "screenshot",
                        null,
                        false,
                        null
                    )
                )
            }

        } else {
            // Temp files never reach this log because they return earlier.
            Timber.i("Attempted screenshot but screenshots not enabled")
        }
    }
}
