/*
 * Reset request carrying a phone number, its verification code and the new password.
 */
package com.seltetix.agent.data.remote

data class ResetPasswordRequest(
    val phone: String,
    val code: String,
    val password: String,
)
