/*
 * One chat entry: its role, its text, and whether it is still streaming.
 */
package com.seltetix.agent.ui.chat

data class UiMessage(val role: String, val content: String, val streaming: Boolean = false)
