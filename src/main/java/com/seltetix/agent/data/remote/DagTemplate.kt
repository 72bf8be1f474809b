/*
 * Describes a DAG template whose steps are kept as an untyped List<Any>.
 */
package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

data class DagTemplate(
    @SerializedName("dag_id") val dagId: String = "",
    val name: String = "",
    val description: String = "",
    val steps: List<Any> = emptyList(),
)
