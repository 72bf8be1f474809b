/*
 * Holds one DAG run's state read from JSON, mapping snake_case keys through SerializedName;
 * stepStatuses keys each step to its DagStepStatus, and timestamps are kept as raw strings.
 */
package com.seltetix.agent.data.remote

import com.google.gson.annotations.SerializedName

data class DagRunStatus(
    @SerializedName("run_id") val runId: String = "",
    @SerializedName("dag_id") val dagId: String = "",
    val status: String = "pending",
    @SerializedName("current_step") val currentStep: String? = null,
    @SerializedName("step_statuses") val stepStatuses: Map<String, DagStepStatus> = emptyMap(),
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("started_at") val startedAt: String? = null,
    @SerializedName("completed_at") val completedAt: String? = null,
)
