package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Gson builds it through the no-arg constructor: a missing
 * preview stays empty and count 0.
 */
data class Topic(
    @SerializedName("session_id") val sessionId: String = "",
    val preview: String = "",
    @SerializedName("message_count") val messageCount: Int = 0,
    @SerializedName("updated_at") val updatedAt: String? = null
)
