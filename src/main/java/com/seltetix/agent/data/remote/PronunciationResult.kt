/*
 * Pronunciation scoring result read from JSON, with per-character timings in chars; absent keys
 * keep the false, zero or empty defaults.
 */
package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

data class PronunciationResult(
    val success: Boolean = false,
    val text: String = "",
    val score: Int = 0,
    @SerializedName("score_detail") val scoreDetail: String = "",
    val chars: List<PronunciationChar> = emptyList(),
    @SerializedName("elapsed_seconds") val elapsedSeconds: Double = 0.0,
)
