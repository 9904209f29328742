/*
 * Static regex check, callable without an instance, for a "?q=" coordinate pair in a message body.
 */
package chat.helpers

import app.attachments.FileService
import com.fenvotor.saltim.db.Message2

class LocationLinkDetector(private val fileService: FileService)
{
    companion object
    {
        fun hasLocationLink(message2: Message2): Boolean
        {
            val body = message2.body
            if (body.isNullOrEmpty()) return false
            // Needs "?q=" then two decimals split by a comma, each allowing leading minus signs:
            // "?q=51.5074,-0.1278" matches, "?q=51,0" does not.
            Regex("(?:\\?q=)(-*\\d+\\.\\d+,-*\\d+\\.\\d+)")
                .find(body)?.let { matchResult ->
                    val parts = matchResult.groups[1]?.value?.split(",")
                    return parts != null
                }
            return false
        }
    }
}
