package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

/**
 * The latest app version the backend offers, compared by versionCode.
 */
data class AppVersionInfo(
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("version_name") val versionName: String = "",
    @SerializedName("download_url") val downloadUrl: String = "",
    @SerializedName("release_notes") val releaseNotes: String = "",
)
