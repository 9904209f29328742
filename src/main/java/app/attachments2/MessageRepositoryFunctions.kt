/*
 * Stream helper functions: one keeps at most the first element of a list, and the other gives a
 * message's attachment_id as a string, or null.
 */
package app.attachments2

import com.fenvotor.saltim.db.Message2
import java.util.stream.Stream

object FirstItemStream : (List<Any?>) -> Stream<Any?> {
    override fun invoke(p1: List<Any?>): Stream<Any?> {
        return p1.stream().limit(1)
    }
}

object AttachmentIdSelector : (Message2) -> String? {
    override fun invoke(p1: Message2): String? {
        return p1.attachment_id?.toString()
    }
}
