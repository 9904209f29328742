package remote

import android.content.Context
import com.fenvotor.saltim.api.datasource.BaseDataSource
import com.fenvotor.saltim.api.model.ApiResult
import com.fenvotor.saltim.imanage.network.entities.GetFoldersResponse
import com.fenvotor.saltim.imanage.network.entities.GetUserInfoResponse
import com.fenvotor.saltim.imanage.network.entities.GetWorkspacesResponse
import network.api.DocumentLibraryApi
import retrofit2.Response

/**
 * The iManage document server (its REST API, signed in with the stored iManage token). Each call
 * comes back as an ApiResult: failures (refused, unreachable) as an error result, never thrown.
 */
class IManageRemoteDataSource(val context: Context, val api: DocumentLibraryApi) : BaseDataSource() {

    /** Runs one call of this data source, e.g. `execute { userInfo() }`. */
    suspend fun <T> execute(call: suspend IManageRemoteDataSource.() -> Response<T>): ApiResult<T> = getResult { call() }

    /** The signed-in user (its customer id is the one every other call is made for). */
    suspend fun userInfo(): Response<GetUserInfoResponse> = api.getUserInfo()

    /** The subfolders of folder [id] in library [libraryId]. */
    suspend fun subFolders(customerId: Int, libraryId: String, id: String): Response<GetFoldersResponse> =
        api.getLibraryFolders(customerId, libraryId, id)

    /** The top folders of workspace [workspaceId] in library [libraryId]. */
    suspend fun workspaceChildren(customerId: Int, libraryId: String, workspaceId: String): Response<GetFoldersResponse> =
        api.getWorkspaceChildren(customerId, libraryId, workspaceId)

    suspend fun fetchUserInfo(): ApiResult<GetUserInfoResponse> = execute { userInfo() }

    suspend fun fetchWorkspaces(customerId: Int): ApiResult<GetWorkspacesResponse> = execute { api.getWorkspaces(customerId) }

    suspend fun fetchBoxFolders(customerId: Int): ApiResult<GetFoldersResponse> = execute { api.getFolders(customerId) }
}
