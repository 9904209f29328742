/*
 * A suspend block, run in a coroutine scope, that builds a ringtone player from the application
 * context and stores it in the activity's mediaPlayer.
 */
package app.conversation.listeners

import app.audio2.AudioHelper
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import kotlinx.coroutines.CoroutineScope

class InitMessageTonePlayerCoroutine(val activity: AbstractConversationActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.mediaPlayer = AudioHelper.createRingtonePlayer(activity.applicationContext)
    }
}
