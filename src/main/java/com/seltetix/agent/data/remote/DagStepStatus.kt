/*
 * Holds one step's name, status string and optional result text.
 */
package com.seltetix.agent.data.remote

data class DagStepStatus(
    val name: String = "",
    val status: String = "pending",
    val result: String? = null,
)
