/*
 * Decides whether messages fall outside a retention window. The instance method reads
 * retention_period from PreferenceService as a string of seconds, where -1 switches the check off.
 * It then compares a message's urn:xmpp:delay stamp with now minus that period. The companion
 * function does a day-based check on a LocalDate.
 */
package app.xmpp.support

import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.delay.packet.DelayInformation
import preferences.PreferenceService
import app.xmpp.utils.MessageUtils
import org.joda.time.DateTime
import org.joda.time.LocalDate

class RetentionPolicy2(val preferenceService: PreferenceService) {

    fun isDelayedBeyondRetention(message: Message): Boolean {
        if (!message.hasExtension("delay", "urn:xmpp:delay"))
            return false

        if ((preferenceService.getString("retention_period", "-1") ?: "-1") == "-1")
            return false

        if (!message.hasExtension("delay", "urn:xmpp:delay"))
            return false

        if ((preferenceService.getString("retention_period", "-1") ?: "-1") == "-1")
            return false

        val delay: DelayInformation? = MessageUtils.getDelayInformation(message)
        if (delay != null) {
            val messageStamp = DateTime(delay.stamp)
            val retentionTimestamp = DateTime()
            // Seconds are turned into milliseconds for DateTime.minus. A non-numeric preference
            // value makes toLong throw NumberFormatException.
            val retentionPeriod = (preferenceService.getString("retention_period", "-1") ?: "-1").toLong() * 1000

            // A period of 0 puts the cutoff at now, so any earlier delay stamp counts as beyond
            // retention. A value of 3600 puts the cutoff one hour back.
            val retentionScope = if (retentionPeriod == 0L) retentionTimestamp else retentionTimestamp.minus(retentionPeriod)

            return messageStamp.isBefore(retentionScope)
        }

        return false
    }

    companion object {

        /**
         * -1 always returns true. 0 compares against today. A value of 7 accepts dates from seven
         * days ago onward, and the boundary day counts.
         */
        fun isWithinRetentionPeriod(timestamp: LocalDate, retentionPeriod: Int): Boolean {
            if (retentionPeriod == -1)
                return true

            var now = LocalDate()
            if (retentionPeriod != 0) {
                now = now.minusDays(retentionPeriod)
            }

            return timestamp.compareTo(now) >= 0
        }
    }
}
