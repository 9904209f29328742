/*
 * Dialog confirmation handler whose behaviour depends on action. Action 0 abandons a pending
 * restore and goes to the main screen; any other value wipes local data according to stored
 * preferences and then resynchronises from the server. target is cast to the type the chosen
 * branch needs, so a mismatch throws ClassCastException.
 */
package app.backup.ui

import android.content.DialogInterface
import android.content.Intent
import android.preference.PreferenceManager
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.ui.main.MainActivity
import app.groupsync.GroupChatNetworkUtils
import app.xmpp.support.ConnectionManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ui.dialogs.DialogServices

class ConfirmDialogListener(
    private val target: Any, private val action: Int): DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, l: Int) {
        when(action) {
            0 -> {
                with(target as RestoreBackupActivity) {
                    preferences!!.setBoolean("restore_todo", false)
                    startActivity(Intent(target, MainActivity::class.java))
                    finish()
                    helper.cancelRestore()
                    ConnectionManager.tryServiceStart()
                    finish()
                }
            }
            else -> with(target as DialogServices) {
                val prefs = preferenceService
                val burnService = burnService
                // Each category is wiped only when its preference is set, and for that category
                // both the burn call and the DAO deletes run.
                if (prefs.shouldDeleteMessages()) {
                    burnService.burnAllMessages()
                    AppDatabase.getMessageDao().deleteAll()
                }
                if (prefs.shouldDeleteContacts()) {
                    burnService.burnAllContacts()
                    AppDatabase.getConferenceParticipantDao().deleteAll()
                    // chatService may be null, in which case its rows are left in place.
                    chatService?.dao?.deleteAll()
                }
                if (prefs.shouldDeleteBroadcasts()) {
                    AppDatabase.getBroadcastMessageDao().deleteAll()
                    AppDatabase.getAttachmentDao().deleteAll()
                }
                settings
                // Reset the stored sync etags
                PreferenceManager.getDefaultSharedPreferences(
                    SaltIMApplication.AppHelper.getInstance().applicationContext
                ).edit().putString("broadcasts_etag", null).apply()
                PreferenceManager.getDefaultSharedPreferences(
                    SaltIMApplication.AppHelper.getInstance().applicationContext
                ).edit().putString("roster_etag", null).apply()
                PreferenceManager.getDefaultSharedPreferences(
                    SaltIMApplication.AppHelper.getInstance().applicationContext
                ).edit().putString("groups_etag", null).apply()
                // This runs on GlobalScope, so the roster sync is not cancelled when the dialog or
                // its host goes away; the empty lambda ignores its completion.
                GlobalScope.launch { rosterService.syncRoster {} }
                GroupChatNetworkUtils.GroupListTask().execute()
            }
        }
    }
}
