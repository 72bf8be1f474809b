package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only sessionId lacks a default. Messages fall back to an empty list.
 */
data class HistoryData(
    @SerializedName("session_id") val sessionId: String,
    val messages: List<ChatMessage> = emptyList(),
)
