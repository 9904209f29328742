package backup

import android.content.Context
import com.fenvotor.saltim.api.ApiUtils
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Reads the details of the account's latest backup from the portal: "Last-Modified" (a Date) and
 * "Content-Length" (its size in bytes, a Long). The map is empty when there is no backup yet.
 */
class BackupDetailsLoader {

    /** Blocking: runs a portal request. Throws when the portal can't be reached or answers badly. */
    fun loadDetails(context: Context): Map<String, Any?> {
        val details = HashMap<String, Any?>()
        ApiUtils.apiGetBackupDetails().use { response ->
            check(response.isSuccessful) { "Backup details request failed: ${response.code} ${response.message}" }
            val json = JSONObject(response.body!!.string())
            if (json.has(LAST_MODIFIED) && json.has(CONTENT_LENGTH)) {
                details[LAST_MODIFIED] = SimpleDateFormat(HTTP_DATE, Locale.US).parse(json.getString(LAST_MODIFIED))
                details[CONTENT_LENGTH] = json.getLong(CONTENT_LENGTH)
            }
        }
        return details
    }

    private companion object {
        const val LAST_MODIFIED = "Last-Modified"
        const val CONTENT_LENGTH = "Content-Length"
        /** The HTTP date format (RFC 7231), e.g. "Tue, 15 Nov 1994 08:12:31 GMT". */
        const val HTTP_DATE = "EEE, dd MMM yyyy HH:mm:ss zzz"
    }
}
