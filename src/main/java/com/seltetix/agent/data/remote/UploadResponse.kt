/*
 * Result of an upload call, defaulting to success with an empty message and no URL.
 */
package com.seltetix.agent.data.remote

data class UploadResponse(
    val success: Boolean = true,
    val message: String = "",
    val url: String? = null
)
