package app.style

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Times of posts as the message rows show them.
 */
object DateFormatter {

    /** The time of day of millis, 24-hour, in the device's locale and time zone ("14:05"). */
    @JvmStatic
    fun formatTime(millis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))
}
