package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Gson builds it through the no-arg constructor and missing
 * messages fall back to an empty list.
 */
data class HistoryData(
    @SerializedName("session_id") val sessionId: String = "",
    val messages: List<ChatMessage> = emptyList(),
)
