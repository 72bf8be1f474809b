/*
 * A page of NasFile entries with total count, page number and page size.
 */
package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

data class FileListData(
    val files: List<NasFile> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 20,
)
