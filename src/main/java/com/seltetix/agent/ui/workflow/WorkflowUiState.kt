/*
 * Immutable snapshot of the workflow screen: fetched templates, active runs, tasks, task counts
 * keyed by status name, a loading flag and an optional error message.
 */
package com.seltetix.agent.ui.workflow

import com.seltetix.agent.data.remote.DagRunStatus
import com.seltetix.agent.data.remote.DagTemplate
import com.seltetix.agent.data.remote.TaskItem

data class WorkflowUiState(
    val templates: List<DagTemplate> = emptyList(),
    val activeRuns: List<DagRunStatus> = emptyList(),
    val tasks: List<TaskItem> = emptyList(),
    val stats: Map<String, Int> = emptyMap(),
    val loading: Boolean = false,
    val error: String? = null
)
