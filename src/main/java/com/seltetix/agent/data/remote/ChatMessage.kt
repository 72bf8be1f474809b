package com.seltetix.agent.data.remote

/**
 * One history entry; role is "user" or "assistant".
 */
data class ChatMessage(
    val role: String = "",
    val content: String = "",
)
