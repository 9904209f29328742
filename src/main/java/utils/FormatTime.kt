package utils

import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A receipt's time: the time of day for today ("14:05"), else the date as well ("3 Mar, 14:05"). */
fun formatTime(millis: Long): String {
    val pattern = if (DateUtils.isToday(millis)) "HH:mm" else "d MMM, HH:mm"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))
}
