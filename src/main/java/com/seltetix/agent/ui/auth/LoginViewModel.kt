/*
 * ViewModel behind the login screen: password, SMS and WeChat login, registration, password reset
 * and captcha loading. Each action checks its input first; on a bad value it only sets error and
 * returns, otherwise it sets isLoading and launches a coroutine in viewModelScope that calls
 * AuthRepository. Every outcome is written back into the one LoginUiState flow. A successful login
 * or registration replaces the whole state with a fresh one. Failures keep the other fields and
 * set only error and isLoading. Sending a code starts a 60-second countdown on success and reloads
 * the captcha on failure.
 */
package com.seltetix.agent.ui.auth

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.seltetix.agent.data.repository.AuthRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AuthRepository(application)
    /**
     * Only this class writes the state. Each update copies the current value, so a write keeps
     * fields set by other coroutines, such as the countdown.
     */
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState

    fun login(username: String, password: String) {
        if (username.isBlank() || password.isBlank()) {
            // Validation failures leave isLoading and the other fields untouched and start no
            // request.
            _uiState.value = _uiState.value.copy(error = "请输入账号和密码")
            return
        }
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            // The username is trimmed but the password is passed as typed, so surrounding spaces
            // stay part of the password. The repository lets network exceptions through; they
            // become the failure here.
            runCatching { repository.login(username.trim(), password).getOrThrow() }
                .onSuccess { _uiState.value = LoginUiState(isLoggedIn = true) }
                .onFailure { e -> _uiState.value = _uiState.value.copy(isLoading = false, error = e.message ?: "登录失败") }
        }
    }

    fun smsLogin(phone: String, code: String) {
        if (phone.isBlank() || code.isBlank()) {
            _uiState.value = _uiState.value.copy(error = "请输入手机号和验证码")
            return
        }
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            // Unlike the password in login, both phone and code are trimmed before they are sent.
            runCatching { repository.smsLogin(phone.trim(), code.trim()).getOrThrow() }
                .onSuccess { _uiState.value = LoginUiState(isLoggedIn = true) }
                .onFailure { e -> _uiState.value = _uiState.value.copy(isLoading = false, error = e.message ?: "登录失败") }
        }
    }

    fun wechatLogin(code: String) {
        // No input check is done here, and the code is passed as given, untrimmed.
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            runCatching { repository.wechatLogin(code).getOrThrow() }
                .onSuccess { _uiState.value = LoginUiState(isLoggedIn = true) }
                .onFailure { e -> _uiState.value = _uiState.value.copy(isLoading = false, error = e.message ?: "微信登录失败") }
        }
    }

    /**
     * Lets code outside this class show a message through the same error field the requests use.
     */
    fun notifyError(msg: String) {
        _uiState.value = _uiState.value.copy(error = msg)
    }

    // ── 找回密码 ───────────────────────────────────────────────────────


    fun closeReset() {
        // Leaves the reset flow by returning resetStep to 0. sendResetCode moves it to 2 once a
        // code has been sent.
        _uiState.value = _uiState.value.copy(error = null, resetStep = 0)
    }

    fun sendResetCode(phone: String, captcha: String, captchaId: String) {
        // The check runs on the trimmed number. "13812345678" passes; "12812345678" fails because
        // its second digit is 2.
        if (!phone.trim().matches(PHONE_REGEX)) {
            _uiState.value = _uiState.value.copy(error = "手机号格式不正确")
            return
        }
        if (captcha.isBlank()) {
            _uiState.value = _uiState.value.copy(error = "请输入图形验证码")
            return
        }
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            // The repository's Result is handled directly here, without runCatching and
            // getOrThrow.
            repository.sendResetCode(phone.trim(), captcha.trim(), captchaId)
                .onSuccess { startCountdown(); _uiState.value = _uiState.value.copy(isLoading = false, resetStep = 2) }
                .onFailure { e ->
                    // loadCaptcha clears error, so the message is set after it.
                    loadCaptcha()
                    _uiState.value = _uiState.value.copy(isLoading = false, error = e.message ?: "发送失败")
                }
        }
    }

    fun resetPassword(phone: String, code: String, newPassword: String) {
        if (code.isBlank()) { _uiState.value = _uiState.value.copy(error = "请输入短信验证码"); return }
        // Length counts every character as typed, spaces included, and the password is sent
        // without trimming.
        if (newPassword.length < 6) { _uiState.value = _uiState.value.copy(error = "新密码至少 6 位"); return }
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            repository.resetPassword(phone.trim(), code.trim(), newPassword)
                .onSuccess {
                    // Building a fresh state clears resetStep, the captcha fields and isLoading,
                    // and reuses error to carry the success notice. A countdown that is still
                    // running keeps writing smsCountdown into this new state.
                    _uiState.value = LoginUiState(isLoggedIn = false, error = "密码已重置，请用新密码登录")
                }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(isLoading = false, error = e.message ?: "重置失败")
                }
        }
    }

    // ── 注册 ────────────────────────────────────────────────────────────

    fun register(username: String, password: String, phone: String?) {
        if (username.length < 3) { _uiState.value = _uiState.value.copy(error = "用户名至少 3 个字符"); return }
        if (password.length < 6) { _uiState.value = _uiState.value.copy(error = "密码至少 6 位"); return }
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            // A phone that is null, empty or only spaces is sent as null.
            runCatching { repository.register(username.trim(), password, phone?.trim()?.takeIf { it.isNotEmpty() }).getOrThrow() }
                .onSuccess { _uiState.value = LoginUiState(isLoggedIn = true) }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(isLoading = false, error = e.message ?: "注册失败")
                }
        }
    }

    fun sendSmsCode(phone: String, captcha: String, captchaId: String) {
        if (!phone.trim().matches(PHONE_REGEX)) {
            _uiState.value = _uiState.value.copy(error = "手机号格式不正确")
            return
        }
        if (captcha.isBlank()) {
            _uiState.value = _uiState.value.copy(error = "请输入图形验证码")
            return
        }
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            repository.sendSmsCode(phone.trim(), captcha.trim(), captchaId)
                .onSuccess {
                    startCountdown()
                    // Unlike sendResetCode, this leaves resetStep unchanged.
                    _uiState.value = _uiState.value.copy(isLoading = false)
                }
                .onFailure { e ->
                    // loadCaptcha clears error, so the message is set after it.
                    loadCaptcha()
                    _uiState.value = _uiState.value.copy(isLoading = false, error = e.message ?: "发送失败")
                }
        }
    }

    fun loadCaptcha() {
        // This clears error, which is why the send-code failure handlers set their message after
        // calling loadCaptcha. The previous captchaId stays until a new one arrives.
        _uiState.value = _uiState.value.copy(captchaLoading = true, error = null)
        viewModelScope.launch {
            repository.getCaptcha()
                .onSuccess { info ->
                    Log.d("LoginViewModel", "captcha: id=${info.id} png_len=${info.png.length} svg_len=${info.svg.length}")
                    _uiState.value = _uiState.value.copy(
                        captchaId = info.id,
                        captchaPng = info.png.ifEmpty { null },
                        captchaLoading = false,
                    )
                }
                .onFailure { e ->
                    Log.e("LoginViewModel", "captcha 加载失败: ${e.message}")
                    // If the exception has no message, error becomes null and no message is shown.
                    _uiState.value = _uiState.value.copy(error = e.message, captchaLoading = false)
                }
        }
    }

    /**
     * Each call launches its own coroutine, and nothing cancels an earlier one.
     */
    private fun startCountdown() {
        viewModelScope.launch {
            var count = 60
            // Writes 60, 59 and so on down to 1, one second apart, then 0 after the last delay,
            // about 60 seconds in total.
            while (count > 0) {
                _uiState.value = _uiState.value.copy(smsCountdown = count)
                delay(1000)
                count--
            }
            _uiState.value = _uiState.value.copy(smsCountdown = 0)
        }
    }

    companion object {
        /**
         * Accepts 11 digits: 1, then a digit from 3 to 9, then nine more digits, with nothing
         * before or after.
         */
        private val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")
    }
}
