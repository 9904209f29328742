package app.xmpp.support

import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.delay.packet.DelayInformation
import preferences.PreferenceService
import app.xmpp.utils.MessageUtils
import yh.b_2
import yh.l_2

class RetentionPolicy2(val preferenceService: PreferenceService) {

    /**
     * True only when the message has a urn:xmpp:delay extension, a retention period other than
     * "-1" is set, and its delay stamp passes the check against the computed scope.
     */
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
            val messageStamp = b_2(delay.stamp)
            val retentionTimestamp = b_2()
            // The preference holds seconds, so "86400" becomes 86,400,000 ms; a non-numeric value
            // makes toLong throw.
            val retentionPeriod = (preferenceService.getString("retention_period", "-1") ?: "-1").toLong() * 1000

            // A zero period uses retentionTimestamp unchanged; any other period is applied to it
            // in milliseconds.
            val retentionScope = if (retentionPeriod == 0L) retentionTimestamp else retentionTimestamp.F(
                retentionTimestamp.o.a(retentionTimestamp.c, retentionPeriod))

            return messageStamp.d(retentionScope)
        }

        return false
    }

    companion object {

        /**
         * -1 means no retention limit, so every timestamp counts as within it.
         */
        fun isWithinRetentionPeriod(timestamp: l_2, retentionPeriod: Int): Boolean {
            if (retentionPeriod == -1)
                return true

            var now = l_2()
            // A zero period leaves now unchanged as the bound.
            if (retentionPeriod != 0) {
                val fromTimeMillis = now.o.i()
                        .A(retentionPeriod, now.c)
                val fromTime = now.o.f()
                        .W(fromTimeMillis)

                if (fromTime != now.c)
                    now = l_2(fromTime, now.o)
            }

            // A timestamp equal to the bound counts as within the period.
            return timestamp.compareTo(now) >= 0
        }
    }
}
