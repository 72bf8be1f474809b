/*
 * Suspending Retrofit endpoints for the auth and version calls, each answered in the ApiResponse
 * wrapper. Paths are relative to ApiClient.baseUrl, and requests carry the bearer header once a
 * token is set.
 */
package com.seltetix.agent.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** 认证与应用版本 API */
interface ApiService {
    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): ApiResponse<LoginData>

    @POST("api/auth/sms/login")
    suspend fun smsLogin(@Body request: SmsLoginRequest): ApiResponse<LoginData>

    /**
     * Data is typed Any here and for reset and register, so callers can only use success and
     * message.
     */
    @POST("api/auth/sms/send")
    suspend fun sendSmsCode(@Body request: SmsSendRequest): ApiResponse<Any>

    @GET("api/auth/captcha")
    suspend fun getCaptcha(): ApiResponse<CaptchaData>

    @POST("api/auth/password/reset")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): ApiResponse<Any>

    @POST("api/auth/register")
    suspend fun register(@Body request: RegisterRequest): ApiResponse<Any>

    @POST("api/auth/wechat/mobile")
    suspend fun wechatMobileLogin(@Body request: WechatMobileLoginRequest): ApiResponse<LoginData>

    @GET("api/auth/me")
    suspend fun getMe(): ApiResponse<UserInfo>

    @GET("api/app/version")
    suspend fun getAppVersion(): ApiResponse<AppVersionInfo>
}
