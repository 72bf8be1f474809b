/*
 * Registration request data, where phone is optional and defaults to null.
 */
package com.seltetix.agent.data.remote

data class RegisterRequest(
    val username: String,
    val password: String,
    val phone: String? = null,
)
