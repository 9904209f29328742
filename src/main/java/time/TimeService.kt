package time

import android.text.format.DateUtils

/** Formats times for the conversation and contact screens. */
class TimeService {

    /** A message date header: "Today", "Yesterday" or the date. */
    fun getDateString(timeMillis: Long): String =
        DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString()

    /** A last-active time relative to now, such as "5 minutes ago". */
    fun formatLastActive(timeMillis: Long): String =
        DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
}
