/*
 * Retrofit suspend endpoints for browsing a document library's workspaces and folders and for
 * uploading documents. Relative paths resolve against the Retrofit base URL, and each
 * {placeholder} is filled from the @Path argument of the same name. Every call returns a Response,
 * so callers check the status themselves.
 */
package network.api

import com.fenvotor.saltim.imanage.network.entities.GetFoldersResponse
import com.fenvotor.saltim.imanage.network.entities.GetUserInfoResponse
import com.fenvotor.saltim.imanage.network.entities.GetWorkspacesResponse
import com.fenvotor.saltim.imanage.network.entities.UploadDocumentResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface DocumentLibraryApi
{
    // The exclude_docs=true query is part of the path, so every call sends it; the
    // workspace-children call below sends none.
    @GET("api/v2/customers/{customer_id}/libraries/{library_id}/folders/{folder_id}/children?exclude_docs=true")
    suspend fun getLibraryFolders(
        @Path("customer_id") customerId: Int,
        @Path("library_id") libraryId: String,
        @Path("folder_id") folderId: String
    ): Response<GetFoldersResponse>

    @GET("api/v2/customers/{customer_id}/workspaces")
    suspend fun getWorkspaces(@Path("customer_id") customerId: Int): Response<GetWorkspacesResponse>

    // Plain "api" path with no arguments; unlike the others it needs no customer id.
    @GET("api")
    suspend fun getUserInfo(): Response<GetUserInfoResponse>

    @GET("api/v2/customers/{customer_id}/folders")
    suspend fun getFolders(@Path("customer_id") customerId: Int): Response<GetFoldersResponse>

    @GET("api/v2/customers/{customer_id}/libraries/{library_id}/workspaces/{workspace_id}/children")
    suspend fun getWorkspaceChildren(
        @Path("customer_id") customerId: Int,
        @Path("library_id") libraryId: String,
        @Path("workspace_id") workspaceId: String
    ): Response<GetFoldersResponse>

    // Multipart body: a part named "profile" holding the RequestBody, plus the file part, whose
    // name and filename come from the MultipartBody.Part itself.
    @Multipart
    @POST("api/v2/customers/{customer_id}/libraries/{library_name}/folders/{folder_id}/documents")
    suspend fun uploadDocument(
        @Path("customer_id") customerId: Int,
        @Path("library_name") libraryName: String,
        @Path("folder_id") folderId: String,
        @Part("profile") profile: RequestBody,
        @Part file: MultipartBody.Part
    ): Response<UploadDocumentResponse>
}
