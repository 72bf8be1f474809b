/*
 * Describes a user record in which only id is required, so any other key missing from the response
 * stays null.
 */
package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the snake_case keys onto camelCase properties; the nullable Booleans let callers tell
 * an absent flag from false.
 */
data class UserInfo(
    val id: String,
    val username: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    @SerializedName("user_type")
    val userType: String? = null,
    @SerializedName("user_role")
    val userRole: String? = null,
    @SerializedName("is_admin")
    val isAdmin: Boolean? = null,
    @SerializedName("need_select_role")
    val needSelectRole: Boolean? = null
)
