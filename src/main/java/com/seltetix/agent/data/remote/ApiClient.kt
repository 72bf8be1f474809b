/*
 * Builds the app's single Retrofit setup: one OkHttpClient whose interceptor attaches the current
 * token, shared by five service interfaces created from the same base URL. The token lives in a
 * volatile field that setAuthToken writes and every request reads. A change therefore applies to
 * the next request without rebuilding the client or the services.
 */
package com.seltetix.agent.data.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * One HTTP client for the whole app. The base URL is the setting agent.baseUrl (a JVM system
 * property), read once; once setAuthToken was given a token every request carries it as a bearer
 * token, until setAuthToken(null).
 */
object ApiClient {
    val baseUrl: String = System.getProperty("agent.baseUrl") ?: "https://ai.agent-chat.example/"

    /**
     * Volatile so a token set on one thread is seen by requests running on OkHttp's threads.
     */
    @Volatile
    private var authToken: String? = null

    fun setAuthToken(token: String?) {
        authToken = token
    }

    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        // A streamed chat reply may pause for a while between tokens.
        .readTimeout(120, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val token = authToken
            // An empty string counts as no token, so setAuthToken("") also stops the header.
            val request = if (token.isNullOrEmpty()) chain.request()
            else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            chain.proceed(request)
        }
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        // Scalars come first, so plain @Part strings are sent as text rather than as JSON strings.
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * Retrofit rejects a malformed base URL, so a bad agent.baseUrl makes the first access to
     * ApiClient throw.
     */
    val apiService: ApiService = retrofit.create(ApiService::class.java)
    val chatApi: ChatApi = retrofit.create(ChatApi::class.java)
    val workflowApi: WorkflowApi = retrofit.create(WorkflowApi::class.java)
    val storageApi: StorageApi = retrofit.create(StorageApi::class.java)
    val voiceApi: VoiceApi = retrofit.create(VoiceApi::class.java)
}
