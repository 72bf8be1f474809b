/*
 * Login request pairing a phone number with a verification code.
 */
package com.seltetix.agent.data.remote

data class SmsLoginRequest(
    val phone: String,
    val code: String,
)
