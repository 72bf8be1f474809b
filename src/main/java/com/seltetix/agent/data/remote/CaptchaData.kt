package com.seltetix.agent.data.remote

/**
 * A picture captcha: png is base64 image data, svg the same picture as SVG text.
 */
data class CaptchaData(
    val id: String = "",
    val png: String = "",
    val svg: String = "",
)
