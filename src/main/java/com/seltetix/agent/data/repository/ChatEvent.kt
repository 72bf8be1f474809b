/*
 * Defines the closed set of events a chat stream can emit: session metadata, text tokens, progress
 * messages, completion and errors.
 */
package com.seltetix.agent.data.repository

sealed class ChatEvent {
    data class Meta(val sessionId: String?) : ChatEvent()
    data class Token(val text: String) : ChatEvent()
    data class Progress(val message: String) : ChatEvent()
    data class Done(val sessionId: String?, val type: String?) : ChatEvent()
    data class Error(val message: String) : ChatEvent()
}
