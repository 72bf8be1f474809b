/*
 * Carries the login result: access token, plus optional token type, role-selection flag and user
 * info.
 */
package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

data class LoginData(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("token_type") val tokenType: String? = null,
    @SerializedName("need_select_role") val needSelectRole: Boolean? = null,
    val user: UserInfo? = null,
)
