/*
 * Request body for sending an SMS code to a phone; the captcha fields are optional.
 */
package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

data class SmsSendRequest(
    val phone: String,
    @SerializedName("code_type") val codeType: String,
    val captcha: String? = null,
    @SerializedName("captcha_id") val captchaId: String? = null
)
