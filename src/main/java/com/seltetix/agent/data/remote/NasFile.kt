/*
 * Metadata for one file entry read from JSON, where the content_type key fills contentType.
 */
package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

data class NasFile(
    val name: String = "",
    val path: String = "",
    val size: Long = 0L,
    @SerializedName("content_type") val contentType: String = "",
    val modified: String = "",
)
