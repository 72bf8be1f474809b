/*
 * Immutable snapshot of chat screen state: topics, messages, current session, busy flags and an
 * optional error.
 */
package com.seltetix.agent.ui.chat

import com.seltetix.agent.data.remote.Topic

/**
 * Defaults give an idle, empty screen.
 */
data class ChatUiState(
    val topics: List<Topic> = emptyList(),
    val messages: List<UiMessage> = emptyList(),
    val currentSessionId: String? = null,
    val isLoadingTopics: Boolean = false,
    val isLoadingMessages: Boolean = false,
    val sending: Boolean = false,
    val error: String? = null,
)
