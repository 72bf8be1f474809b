/*
 * Suspending session endpoints that list topics, open a session, page history and delete a
 * session, each wrapped in ApiResponse.
 */
package com.seltetix.agent.data.remote

import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** 对话会话 API; the streamed reply itself goes through ChatRepository.streamChat. */
interface ChatApi {
    @GET("api/chat/topics")
    suspend fun getTopics(@Query("limit") limit: Int = 20): ApiResponse<List<Topic>>

    /**
     * Answers the new, empty session.
     */
    @POST("api/chat/sessions")
    suspend fun createSession(): ApiResponse<Topic>

    /**
     * Without an explicit limit, 50 entries are asked for; topics default to 20.
     */
    @GET("api/chat/sessions/{id}/history")
    suspend fun getHistory(@Path("id") sessionId: String, @Query("limit") limit: Int = 50): ApiResponse<HistoryData>

    @DELETE("api/chat/sessions/{id}")
    suspend fun deleteSession(@Path("id") sessionId: String): ApiResponse<Any>
}
