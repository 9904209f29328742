package muting

import android.content.Context
import android.preference.PreferenceManager
import com.cascade.secure.R
import durations.MuteDuration

/** The mute setting of each chat (contact or group), by JID, kept in the default preferences. */
class MuteService(private val context: Context) {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    private fun key(jid: String) = "mute_duration_$jid"

    /** The chat's mute setting, or null when none was chosen. */
    fun getMuteDuration(jid: String): MuteDuration? =
        if (prefs.contains(key(jid))) MuteDuration(prefs.getLong(key(jid), 0L)) else null

    fun setMute(jid: String, muteDuration: MuteDuration) {
        prefs.edit().putLong(key(jid), muteDuration.duration).apply()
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
