/*
 * Transcribed text; it stays empty when the JSON has no text key.
 */
package com.seltetix.agent.data.remote

data class TranscriptionResult(
    val text: String = ""
)
