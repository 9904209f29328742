/*
 * Uploads a local file as a multipart request. It reads the whole content behind the URI into
 * memory and builds a JSON document profile from the title, one timestamp and the size. It then
 * hands the file part and the profile to the data source as a single upload call. The URI and its
 * stream must be non-null, or the non-null assertions throw.
 */
package documents

import android.net.Uri
import com.fenvotor.saltim.api.model.ApiResult
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.imanage.network.entities.UploadDocumentResponse
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject
import remote.IManageRemoteDataSource
import remote.UploadDocumentCall
import time.DateTimeFactory
import app.conversation.IoUtils

class DocumentUploader(val dataSource: IManageRemoteDataSource) {

    suspend fun upload(
        sourceId: Int,
        folderId: String?,
        uri: Uri?,
        title: String,
        sizeAsBytes: Long
    ): ApiResult<UploadDocumentResponse?> {
        val inputStream = AttachmentUtils.getInputStreamFromUri(uri)
        val type = dataSource.context.contentResolver.getType(uri!!)
        // The content resolver's MIME type sets the part's media type; when the resolver reports
        // no type, the media type stays null.
        val fileBody = inputStream!!.use { IoUtils.readAllBytes(it) }.toRequestBody(type?.toMediaTypeOrNull())
        val part1 = MultipartBody.Part.createFormData("file", title, fileBody)

        // Both document dates share one timestamp
        val date = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ").print(DateTimeFactory())

        val data = JSONObject()
        // For "report.final.pdf", name becomes "report.final" and extension "pdf"; with no dot in
        // the title, both name and extension are the whole title.
        data.put("name", title.substringBeforeLast("."))
        data.put("extension", title.substringAfterLast(".", title))
        data.put("file_edit_date", date)
        data.put("file_create_date", date)
        data.put("size", sizeAsBytes)

        val params = JSONObject()
        params.put("warnings_for_required_and_disabled_fields", true);
        params.put("doc_profile", data);
        val profile = params.toString().toRequestBody("text/plain".toMediaTypeOrNull())

        return dataSource.execute(
            UploadDocumentCall(
                dataSource,
                sourceId,
                folderId,
                profile,
                part1
            )
        )
    }
}
