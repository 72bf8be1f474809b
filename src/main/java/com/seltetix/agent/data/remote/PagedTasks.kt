/*
 * One JSON page of TaskItem entries with paging counters; absent keys keep defaults such as page 1
 * and size 20.
 */
package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

data class PagedTasks(
    val items: List<TaskItem> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 20,
    @SerializedName("total_pages") val totalPages: Int = 0,
)
