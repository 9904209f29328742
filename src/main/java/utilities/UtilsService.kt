package utilities

import android.content.Context
import app.attachments2.MessageRepository
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/** Chat export. */
class UtilsService(private val messageRepository: MessageRepository) {

    /**
     * Writes the conversation with [jid] as plain text, one message a line ("date time sender:
     * body"), into the cache's "exports" folder and returns the file.
     */
    fun getExportFile(context: Context, jid: String): File {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val file = File(dir, "chat_" + jid.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".txt")
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        file.bufferedWriter().use { out ->
            for (message in messageRepository.loadMessages(-1, jid)) {
                val sender = if (message.outgoing) "me" else message.related_jid
                out.write("${format.format(message.created_time)} $sender: ${message.body ?: ""}")
                out.newLine()
            }
        }
        return file
    }
}
