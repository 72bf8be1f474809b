/*
 * Wraps the chat backend for the rest of the app. The session calls go through the shared chatApi
 * and turn each response into a Result, and an unsuccessful response becomes a failure. streamChat
 * posts a message with the shared OkHttp client and reads the reply as Server-Sent Events line by
 * line. Each data line is paired with the latest event name and passed to handleSseEvent, which
 * parses it into ChatEvent values delivered in order through the caller's suspend callback.
 */
package com.seltetix.agent.data.repository

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.seltetix.agent.data.remote.ApiClient
import com.seltetix.agent.data.remote.ChatMessage
import com.seltetix.agent.data.remote.StreamChatRequest
import com.seltetix.agent.data.remote.Topic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class ChatRepository {
    private val api = ApiClient.chatApi
    private val client = ApiClient.okHttpClient
    private val gson = Gson()

    suspend fun getTopics(limit: Int = 20): Result<List<Topic>> = runCatching {
        val resp = api.getTopics(limit)
        // A response fails when success is false or data is null; the server message, or a fixed
        // fallback when it is empty, becomes the exception, which runCatching turns into
        // Result.failure.
        if (!resp.success || resp.data == null) throw Exception(resp.message.ifEmpty { "获取会话列表失败" })
        resp.data
    }

    suspend fun createSession(): Result<String> = runCatching {
        val resp = api.createSession()
        if (!resp.success || resp.data == null) throw Exception(resp.message.ifEmpty { "创建会话失败" })
        resp.data.sessionId
    }

    suspend fun getHistory(sessionId: String, limit: Int = 50): Result<List<ChatMessage>> = runCatching {
        val resp = api.getHistory(sessionId, limit)
        if (!resp.success || resp.data == null) throw Exception(resp.message.ifEmpty { "加载历史失败" })
        resp.data.messages
    }

    suspend fun deleteSession(sessionId: String): Result<Unit> = runCatching {
        val resp = api.deleteSession(sessionId)
        // Only the success flag is checked, since there is no payload to return.
        if (!resp.success) throw Exception(resp.message.ifEmpty { "删除失败" })
    }

    suspend fun streamChat(
        message: String,
        sessionId: String?,
        onEvent: suspend (ChatEvent) -> Unit
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = gson.toJson(StreamChatRequest(message, sessionId))
            val request = Request.Builder()
                .url("${ApiClient.baseUrl}api/chat/stream")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            // use closes the response once all lines are read or an exception escapes.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw Exception("服务器错误: ${response.code}")
                }
                val source = response.body ?: throw Exception("响应为空")
                // Holds the last event: name until a blank line ends the SSE block.
                var currentEvent = ""

                source.charStream().buffered().useLines { lines ->
                    for (line in lines) {
                        when {
                            line.startsWith("event:") -> currentEvent = line.removePrefix("event:").trim()
                            line.startsWith("data:") -> {
                                val data = line.removePrefix("data:").trim()
                                // Empty payloads and the [DONE] sentinel never reach the handler.
                                if (data.isEmpty() || data == "[DONE]") continue
                                handleSseEvent(currentEvent, data, onEvent)
                            }
                            // After a reset, a data line with no event: line of its own is handled
                            // with an empty type, which matches no branch below.
                            line.isEmpty() -> currentEvent = ""
                        }
                    }
                }
            }
        }
    }

    private suspend fun handleSseEvent(eventType: String, data: String, onEvent: suspend (ChatEvent) -> Unit) {
        try {
            // Data that is not a JSON object throws JSONException here and goes to the plain-text
            // path.
            val json = JSONObject(data)
            when (eventType) {
                "token" -> {
                    // The first key present wins, so {"text":"hi"} emits Token("hi"), and an
                    // object with none of the three keys emits nothing.
                    val text = when {
                        json.has("content") -> json.getString("content")
                        json.has("text") -> json.getString("text")
                        json.has("message") -> json.getString("message")
                        else -> ""
                    }
                    if (text.isNotEmpty()) onEvent(ChatEvent.Token(text))
                }
                "meta" -> onEvent(ChatEvent.Meta(json.optString("session_id").ifEmpty { null }))
                "done" -> onEvent(
                    ChatEvent.Done(
                        json.optString("session_id").ifEmpty { null },
                        json.optString("type").ifEmpty { null }
                    )
                )
                "progress" -> onEvent(ChatEvent.Progress(json.optString("message", "处理中...")))
                "error" -> onEvent(ChatEvent.Error(json.optString("error", "未知错误")))
            }
            // Returning here keeps parsed events from also reaching the plain-text path.
            return
        } catch (_: JSONException) {
            // Not a JSON object; handled as plain text below
        }
        // Only token events fall back to plain text, so other event types whose data is not a JSON
        // object are dropped.
        if (eventType == "token") {
            try {
                // A JSON string literal is emitted unquoted, and if parsing or conversion throws,
                // the raw data is emitted instead.
                val text = JsonParser.parseString(data).asString
                onEvent(ChatEvent.Token(text))
            } catch (_: Exception) {
                onEvent(ChatEvent.Token(data))
            }
        }
    }
}
