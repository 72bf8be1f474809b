/*
 * A page of DagRunStatus runs, defaulting to page 1 of 20.
 */
package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

data class HistoryPage(
    val runs: List<DagRunStatus> = emptyList(),
    val page: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 20,
)
