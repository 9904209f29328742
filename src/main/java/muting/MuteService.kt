package muting

import android.content.Context
import android.preference.PreferenceManager
import com.cascade.secure.R
import durations.MuteDuration

/** The mute setting of each chat (contact or group), by JID, and when it was chosen, kept in the default preferences. */
class MuteService(private val context: Context) {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    private fun key(jid: String) = "mute_duration_$jid"

    /** The chat's mute setting, or null when none was chosen. */
    fun getMuteDuration(jid: String): MuteDuration? =
        if (prefs.contains(key(jid))) MuteDuration(prefs.getLong(key(jid), 0L)) else null

    fun setMute(jid: String, muteDuration: MuteDuration) {
        prefs.edit().putLong(key(jid), muteDuration.duration).putLong(startKey(jid), System.currentTimeMillis()).apply()
    }

    private fun startKey(jid: String) = "mute_start_$jid"

    /** Whether the chat is muted now: muted forever (-1), or for a duration that has not ended since it was chosen. */
    fun isMuted(jid: String): Boolean {
        val duration = getMuteDuration(jid)?.duration ?: return false
        return duration == -1L || (duration > 0 && System.currentTimeMillis() < prefs.getLong(startKey(jid), 0L) + duration)
    }

    /**
     * The name of a mute setting (R.array.mute_chat_settings_names) for its value
     * (R.array.mute_chat_settings_values); the first name when the value is unknown.
     */
    fun getMuteText(duration: String): String {
        val names = context.resources.getStringArray(R.array.mute_chat_settings_names)
        val values = context.resources.getStringArray(R.array.mute_chat_settings_values)
        val index = values.indexOf(duration)
        return names[if (index in names.indices) index else 0]
    }
}
