/*
 * Wraps the remote auth API and the local session store so that most calls return a Result instead
 * of a raw response. The password, SMS and WeChat logins each send one request. Only when the
 * response reports success and carries data do they save the session through persistLogin.
 * Registration is followed by a password login with the same credentials. isLoggedIn and user are
 * read straight from the session store.
 */
package com.seltetix.agent.data.repository

import android.content.Context
import com.seltetix.agent.data.local.SessionStore
import com.seltetix.agent.data.remote.ApiClient
import com.seltetix.agent.data.remote.ApiResponse
import com.seltetix.agent.data.remote.ApiService
import com.seltetix.agent.data.remote.CaptchaData
import com.seltetix.agent.data.remote.LoginData
import com.seltetix.agent.data.remote.LoginRequest
import com.seltetix.agent.data.remote.RegisterRequest
import com.seltetix.agent.data.remote.ResetPasswordRequest
import com.seltetix.agent.data.remote.SmsLoginRequest
import com.seltetix.agent.data.remote.SmsSendRequest
import com.seltetix.agent.data.remote.UserInfo
import com.seltetix.agent.data.remote.WechatMobileLoginRequest
import kotlinx.coroutines.flow.Flow

class AuthRepository(context: Context) {

    private val sessionStore = SessionStore.getInstance(context)
    private val api = ApiClient.apiService

    val isLoggedIn: Flow<Boolean> = sessionStore.isLoggedIn
    val user: Flow<UserInfo?> = sessionStore.user

    /**
     * Exceptions thrown by the api call are not caught here and reach the caller. A false success
     * flag or missing data becomes a failed Result.
     */
    suspend fun login(username: String, password: String): Result<LoginData> {
        val resp = api.login(LoginRequest(username = username, password = password))
        if (resp.success && resp.data != null) {
            persistLogin(resp.data)
            return Result.success(resp.data)
        }
        // A blank server message is replaced by a fixed fallback text, so the failure always has a
        // message.
        return Result.failure(Exception(resp.message.ifEmpty { "登录失败" }))
    }

    suspend fun smsLogin(phone: String, code: String): Result<LoginData> {
        val resp = api.smsLogin(SmsLoginRequest(phone = phone, code = code))
        if (resp.success && resp.data != null) {
            persistLogin(resp.data)
            return Result.success(resp.data)
        }
        return Result.failure(Exception(resp.message.ifEmpty { "登录失败" }))
    }

    /**
     * runCatching turns both call errors and the thrown failure into Result.failure. codeType
     * "login" is what separates this from sendResetCode, which sends "reset".
     */
    suspend fun sendSmsCode(phone: String, captcha: String? = null, captchaId: String? = null): Result<Unit> = runCatching {
        val resp = api.sendSmsCode(SmsSendRequest(phone = phone, codeType = "login", captcha = captcha, captchaId = captchaId))
        if (!resp.success) throw Exception(resp.message.ifEmpty { "发送失败" })
    }

    suspend fun getCaptcha(): Result<CaptchaData> = runCatching {
        val resp = api.getCaptcha()
        // Unlike the SMS sends, a success without data is also treated as a failure.
        if (!resp.success || resp.data == null) {
            throw Exception(resp.message.ifEmpty { "获取验证码失败" })
        }
        resp.data
    }

    suspend fun sendResetCode(phone: String, captcha: String?, captchaId: String?): Result<Unit> = runCatching {
        val resp = api.sendSmsCode(SmsSendRequest(phone = phone, codeType = "reset", captcha = captcha, captchaId = captchaId))
        if (!resp.success) throw Exception(resp.message.ifEmpty { "发送失败" })
    }

    suspend fun resetPassword(phone: String, code: String, newPassword: String): Result<Unit> = runCatching {
        val resp = api.resetPassword(ResetPasswordRequest(phone = phone, code = code, password = newPassword))
        if (!resp.success) throw Exception(resp.message.ifEmpty { "重置失败" })
    }

    /**
     * The account is created first, then logged in. If that login fails, the caller gets the login
     * failure even though registration succeeded.
     */
    suspend fun register(username: String, password: String, phone: String? = null): Result<LoginData> {
        val resp = api.register(RegisterRequest(username = username, password = password, phone = phone))
        if (!resp.success) {
            return Result.failure(Exception(resp.message.ifEmpty { "注册失败" }))
        }
        return login(username, password)
    }

    suspend fun wechatLogin(code: String): Result<LoginData> {
        val resp = api.wechatMobileLogin(WechatMobileLoginRequest(code = code))
        if (resp.success && resp.data != null) {
            persistLogin(resp.data)
            return Result.success(resp.data)
        }
        return Result.failure(Exception(resp.message.ifEmpty { "微信登录失败" }))
    }

    /**
     * Returns null on an unsuccessful response or missing data, and leaves the stored user
     * unchanged in that case.
     */
    suspend fun refreshUser(): UserInfo? {
        val resp = api.getMe()
        if (resp.success && resp.data != null) {
            sessionStore.updateUser(resp.data)
            return resp.data
        }
        return null
    }

    /**
     * Only the local session is cleared. No request is sent to the server.
     */
    suspend fun logout() {
        sessionStore.clear()
    }

    /**
     * Stores the access token and user from the login response, which feeds isLoggedIn and user.
     */
    private suspend fun persistLogin(data: LoginData) {
        sessionStore.saveAuth(data.accessToken, data.user)
    }
}
