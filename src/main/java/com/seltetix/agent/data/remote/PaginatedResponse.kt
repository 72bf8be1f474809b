/*
 * Generic JSON page of T items, like PagedTasks but without a total_pages count.
 */
package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

data class PaginatedResponse<T>(
    val items: List<T> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 20,
)
