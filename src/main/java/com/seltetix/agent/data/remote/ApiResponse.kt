package com.seltetix.agent.data.remote

/**
 * The backend's wrapper around every JSON answer except storage and voice. Every parameter has a
 * default, so Gson keeps them for keys the answer leaves out; message stays "" when absent.
 */
data class ApiResponse<T>(
    val success: Boolean = false,
    val message: String = "",
    val data: T? = null,
)
