/*
 * Chat message body; the session and profile fields are optional and sent under snake_case keys.
 */
package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

data class StreamChatRequest(
    val message: String,
    @SerializedName("session_id") val sessionId: String? = null,
    @SerializedName("profile_name") val profileName: String? = null
)
