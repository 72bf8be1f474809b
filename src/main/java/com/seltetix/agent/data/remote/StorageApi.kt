/*
 * Retrofit endpoints that list, download, upload and delete files under the server's storage
 * routes.
 */
package com.seltetix.agent.data.remote

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface StorageApi {
    /**
     * With no arguments, this asks for page 1, 50 entries, of the photos folder.
     */
    @GET("api/storage/files")
    suspend fun listFiles(
        @Query("folder") folder: String = "photos",
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 50
    ): StorageFileResponse

    /**
     * Returns the raw body, and Retrofit URL-encodes path, so any slash in it becomes %2F.
     */
    @GET("api/storage/files/{path}")
    suspend fun downloadFile(@Path("path") path: String): ResponseBody

    /**
     * Response wrappers let callers read the HTTP status instead of catching an exception.
     */
    @Multipart
    @POST("api/storage/upload")
    suspend fun uploadFile(
        @Part file: MultipartBody.Part,
        @Part("folder") folder: String
    ): Response<UploadResponse>

    @DELETE("api/storage/files/{path}")
    suspend fun deleteFile(@Path("path") path: String): Response<StorageFileResponse>
}
