/*
 * JSON body for username and password login.
 */
package com.seltetix.agent.data.remote

data class LoginRequest(
    val username: String,
    val password: String,
)
