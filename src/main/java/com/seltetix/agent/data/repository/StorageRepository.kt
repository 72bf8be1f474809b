/*
 * Wraps the storage API to list, download, delete and upload NAS files, and returns each outcome
 * as a Kotlin Result. Each method catches Throwable, so unsuccessful responses, HTTP errors and
 * I/O errors all come back as Result.failure. Download and delete turn a NAS path into the API's
 * URL path first, and upload works out a MIME type from the file extension.
 */
package com.seltetix.agent.data.repository

import com.seltetix.agent.data.remote.ApiClient
import com.seltetix.agent.data.remote.NasFile
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class StorageRepository {
    private val api = ApiClient.storageApi

    suspend fun listFiles(folder: String = "photos"): Result<List<NasFile>> {
        return try {
            val resp = api.listFiles(folder)
            // A response marked unsuccessful becomes a failure instead of returning its file list.
            if (!resp.success) throw Exception("获取文件列表失败")
            Result.success(resp.files)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun downloadFile(nasPath: String, saveTo: File): Result<File> {
        return try {
            // strip the NAS user prefix to get the path the storage API expects
            val urlPath = nasPath.removePrefix("/jdoe/users-by-name/")
            val body = api.downloadFile(urlPath)
            // Creates any missing parent directories so the output stream can open.
            saveTo.parentFile?.mkdirs()
            // The use blocks close both streams even if the copy throws.
            body.byteStream().use { input ->
                saveTo.outputStream().use { output -> input.copyTo(output) }
            }
            Result.success(saveTo)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun deleteFile(nasPath: String): Result<Unit> {
        return try {
            val urlPath = nasPath.removePrefix("/jdoe/users-by-name/")
            val resp = api.deleteFile(urlPath)
            // A non-2xx HTTP status becomes a failure that carries the status code.
            if (!resp.isSuccessful) throw Exception("删除失败: ${resp.code()}")
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun uploadFile(file: File, folder: String): Result<String> {
        return try {
            // Unknown or missing extensions fall back to application/octet-stream; for example,
            // report.PDF lowercases to pdf and maps to application/pdf.
            val mime = when (file.extension.lowercase()) {
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "gif" -> "image/gif"
                "webp" -> "image/webp"
                "pdf" -> "application/pdf"
                "mp3" -> "audio/mpeg"
                "wav" -> "audio/wav"
                "m4a", "mp4" -> "audio/mp4"
                "txt" -> "text/plain"
                "md" -> "text/markdown"
                "json" -> "application/json"
                "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                else -> "application/octet-stream"
            }
            val body = file.asRequestBody(mime.toMediaType())
            val part = MultipartBody.Part.createFormData("file", file.name, body)
            val resp = api.uploadFile(part, folder)
            if (!resp.isSuccessful) throw Exception("上传失败: ${resp.code()}")
            // Returns the URL from the response body when there is one, otherwise the local file
            // name.
            Result.success(resp.body()?.url ?: file.name)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
