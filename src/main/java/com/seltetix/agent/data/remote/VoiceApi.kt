/*
 * Retrofit interface for two multipart audio uploads, transcription and pronunciation assessment,
 * each sending the audio as a file part plus text parts, with language defaulting to zh.
 */
package com.seltetix.agent.data.remote

import okhttp3.MultipartBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/** 语音 API — 语音转写和发音评估 */
interface VoiceApi {

    /**
     * Asks for verbose_json by default, and the reply is decoded into TranscriptionResult.
     */
    @Multipart
    @POST("voice/v1/audio/transcriptions")
    suspend fun transcribe(
        @Part file: MultipartBody.Part,
        @Part("language") language: String = "zh",
        @Part("response_format") responseFormat: String = "verbose_json"
    ): TranscriptionResult

    /**
     * reference_text has no default, so every caller must supply the text the recording is
     * assessed against.
     */
    @Multipart
    @POST("voice/v1/pronunciation")
    suspend fun pronunciation(
        @Part file: MultipartBody.Part,
        @Part("reference_text") referenceText: String,
        @Part("language") language: String = "zh"
    ): PronunciationResult
}
