/*
 * One task record mapped from snake_case JSON; only priority, error and the two timestamps have
 * defaults.
 */
package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

data class TaskItem(
    @SerializedName("task_id") val taskId: String,
    @SerializedName("task_type") val taskType: String,
    val status: String,
    val priority: Int = 0,
    val error: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
