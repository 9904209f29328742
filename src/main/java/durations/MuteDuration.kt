package durations

/** A chat's mute setting: one of the values of R.array.mute_chat_settings_values. */
data class MuteDuration(val duration: Long)
