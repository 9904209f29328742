package dates

import java.text.DateFormat
import java.util.Date

/** A time in milliseconds as a date and time in the user's locale ("12 Mar 2024, 14:05"). */
fun Long.formatDateTime(): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(this))
