package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only session_id is required; preview defaults to empty and count to 0.
 */
data class Topic(
    @SerializedName("session_id") val sessionId: String,
    val preview: String = "",
    @SerializedName("message_count") val messageCount: Int = 0,
    @SerializedName("updated_at") val updatedAt: String? = null
)
