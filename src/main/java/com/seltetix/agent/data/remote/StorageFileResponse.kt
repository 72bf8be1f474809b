/*
 * One page of a storage listing; every field has a default, so missing JSON keys keep these
 * values.
 */
package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

data class StorageFileResponse(
    val success: Boolean = true,
    val files: List<NasFile> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 20
)
