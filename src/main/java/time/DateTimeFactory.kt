package time

import org.joda.time.DateTime
import org.joda.time.base.BaseDateTime

/**
 * An instant of the real clock (a Joda-Time date-time in the default zone): now, or the given
 * milliseconds since the epoch.
 */
class DateTimeFactory @JvmOverloads constructor(millis: Long = System.currentTimeMillis()) : BaseDateTime(millis) {

    /** Milliseconds since the epoch. */
    @JvmField
    val timestamp: Long = getMillis()

    /** Whole seconds since the epoch. */
    @JvmField
    val unixTimestamp: Long = getMillis() / 1000

    /** This instant moved back by the given milliseconds. */
    fun minus(durationMillis: Long): DateTimeFactory = DateTimeFactory(getMillis() - durationMillis)

    companion object {
        /** Parses an ISO-8601 date-time, such as "2024-05-01T10:15:30.000Z". */
        @JvmStatic
        fun parse(text: String): DateTimeFactory = DateTimeFactory(DateTime.parse(text).millis)
    }
}
