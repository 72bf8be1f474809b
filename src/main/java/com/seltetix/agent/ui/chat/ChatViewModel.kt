/*
 * Holds the chat screen state in one StateFlow of ChatUiState and replaces it with a modified copy
 * on every change. Topics load when the model is created, and again after a session is created, a
 * session is deleted or a send finishes. Selecting a session clears the messages before its
 * history is fetched. Sending appends a user message and an empty streaming assistant message.
 * Repository events then extend that assistant message until finishStreaming clears the sending
 * and streaming flags.
 */
package com.seltetix.agent.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seltetix.agent.data.repository.ChatEvent
import com.seltetix.agent.data.repository.ChatRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatViewModel : ViewModel() {

    private val repository = ChatRepository()

    private val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState

    /**
     * Only the latest send's job is kept, and starting a new send cancels the previous one.
     */
    private var streamJob: Job? = null

    init {
        loadTopics()
    }

    fun loadTopics() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoadingTopics = true)
            repository.getTopics()
                .onSuccess { topics ->
                    _uiState.value = _uiState.value.copy(isLoadingTopics = false, topics = topics)
                }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(isLoadingTopics = false, error = e.message)
                }
        }
    }

    fun selectSession(sessionId: String) {
        // Reselecting the session already shown does nothing, so its history is not fetched again.
        if (_uiState.value.currentSessionId == sessionId) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                currentSessionId = sessionId,
                messages = emptyList(),
                isLoadingMessages = true,
                error = null
            )
            repository.getHistory(sessionId)
                .onSuccess { list ->
                    val ui = list.map { m -> UiMessage(m.role, m.content) }
                    _uiState.value = _uiState.value.copy(isLoadingMessages = false, messages = ui)
                }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(isLoadingMessages = false, error = e.message)
                }
        }
    }

    fun newSession() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(error = null)
            repository.createSession()
                .onSuccess { id ->
                    _uiState.value = _uiState.value.copy(
                        currentSessionId = id,
                        messages = emptyList()
                    )
                    // Topics are reloaded so the new session appears in the list.
                    loadTopics()
                }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(error = e.message)
                }
        }
    }

    fun sendMessage(text: String) {
        val msg = text.trim()
        // Blank input, or a send while another is still running, is ignored. For example, "  hi "
        // is sent as "hi".
        if (msg.isEmpty() || _uiState.value.sending) return

        // The id is read before the coroutine starts. It may be null, and a later Meta event can
        // then set it.
        val sessionId = _uiState.value.currentSessionId
        // Optimistically append user message + empty assistant placeholder
        val userMsg = UiMessage("user", msg)
        val assistantPlaceholder = UiMessage("assistant", "", streaming = true)
        _uiState.value = _uiState.value.copy(
            messages = _uiState.value.messages + userMsg + assistantPlaceholder,
            sending = true,
            error = null
        )

        streamJob?.cancel()
        streamJob = viewModelScope.launch {
            repository.streamChat(
                message = msg,
                sessionId = sessionId,
                onEvent = { event ->
                    when (event) {
                        is ChatEvent.Token -> appendToken(event.text)
                        is ChatEvent.Meta -> {
                            // The state changes only when the event carries a non-null id that
                            // differs from the current one.
                            if (event.sessionId != null && _uiState.value.currentSessionId != event.sessionId) {
                                _uiState.value = _uiState.value.copy(currentSessionId = event.sessionId)
                            }
                        }
                        is ChatEvent.Error -> {
                            // A stream error is shown but does not stop the coroutine, so
                            // finishStreaming still runs once streamChat returns.
                            _uiState.value = _uiState.value.copy(error = event.message)
                        }
                        else -> {}
                    }
                }
            ).onFailure { e ->
                _uiState.value = _uiState.value.copy(
                    error = e.message ?: "发送失败"
                )
            }
            // Runs after streamChat returns, whether it succeeded or failed.
            finishStreaming()
        }
    }

    private fun appendToken(text: String) {
        val msgs = _uiState.value.messages
        if (msgs.isEmpty()) return
        val lastIdx = msgs.lastIndex
        val last = msgs[lastIdx]
        // Tokens are only added to a trailing assistant message that is still streaming. If the
        // last message is anything else, for example after a session switch, the token is dropped.
        if (last.role == "assistant" && last.streaming) {
            val updated = msgs.toMutableList()
            // For example, content "Hel" plus the token "lo" gives "Hello".
            updated[lastIdx] = last.copy(content = last.content + text)
            _uiState.value = _uiState.value.copy(messages = updated)
        }
    }

    private fun finishStreaming() {
        // Reset even when a session switch or delete has replaced the placeholder.
        _uiState.value = _uiState.value.copy(sending = false)
        val msgs = _uiState.value.messages
        if (msgs.isEmpty()) return
        val lastIdx = msgs.lastIndex
        val last = msgs[lastIdx]
        // Only the last message has its streaming flag cleared, whatever its role.
        if (last.streaming) {
            val updated = msgs.toMutableList()
            updated[lastIdx] = last.copy(streaming = false)
            _uiState.value = _uiState.value.copy(messages = updated)
        }
        // Refresh sidebar topics
        loadTopics()
    }

    fun deleteSession(sessionId: String) {
        viewModelScope.launch {
            repository.deleteSession(sessionId)
                .onSuccess {
                    // The view is cleared only when the deleted session is the one currently
                    // shown.
                    if (_uiState.value.currentSessionId == sessionId) {
                        _uiState.value = _uiState.value.copy(currentSessionId = null, messages = emptyList())
                    }
                    loadTopics()
                }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(error = e.message)
                }
        }
    }
}
