/*
 * One character with its start and end times in milliseconds, read from JSON.
 */
package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

data class PronunciationChar(
    val char: String = "",
    @SerializedName("start_ms") val startMs: Int = 0,
    @SerializedName("end_ms") val endMs: Int = 0,
)
