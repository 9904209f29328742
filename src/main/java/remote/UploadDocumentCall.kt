package remote

import com.fenvotor.saltim.imanage.network.entities.UploadDocumentResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response

/**
 * Uploads one document into iManage folder [folderId] ("<library>!<number>"; the library is the
 * part before the "!") for customer [customerId]: the document [profile] (JSON) and its [file].
 */
class UploadDocumentCall(
    private val dataSource: IManageRemoteDataSource,
    private val customerId: Int,
    private val folderId: String?,
    private val profile: RequestBody,
    private val file: MultipartBody.Part
) : suspend (IManageRemoteDataSource) -> Response<UploadDocumentResponse> {

    override suspend fun invoke(source: IManageRemoteDataSource): Response<UploadDocumentResponse> {
        val folder = requireNotNull(folderId) { "No folder to upload to" }
        return dataSource.api.uploadDocument(customerId, folder.substringBefore("!"), folder, profile, file)
    }
}
