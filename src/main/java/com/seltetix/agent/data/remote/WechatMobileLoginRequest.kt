package com.seltetix.agent.data.remote

/**
 * The code WeChat handed to the app after the user agreed.
 */
data class WechatMobileLoginRequest(
    val code: String,
)
