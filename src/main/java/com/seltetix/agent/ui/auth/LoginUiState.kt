/*
 * Immutable login screen state covering loading, error, SMS countdown, captcha and reset step; the
 * defaults describe a logged-out screen.
 */
package com.seltetix.agent.ui.auth

data class LoginUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val isLoggedIn: Boolean = false,
    val smsCountdown: Int = 0,
    // Captcha
    val captchaId: String? = null,
    val captchaPng: String? = null,
    val captchaLoading: Boolean = false,
    // Password reset step
    val resetStep: Int = 0,
)
