/*
 * Turns each workflow endpoint's response envelope into a Kotlin Result. A success flag with
 * non-null data yields the unwrapped payload. Anything else becomes a failure carrying the server
 * message, or a fixed Chinese fallback when that message is empty. Because every call runs inside
 * runCatching, network and parsing exceptions also surface as Result failures instead of
 * propagating to the caller.
 */
package com.seltetix.agent.data.repository

import com.seltetix.agent.data.remote.ApiClient
import com.seltetix.agent.data.remote.DagRunStatus
import com.seltetix.agent.data.remote.DagTemplate
import com.seltetix.agent.data.remote.TaskItem
import com.seltetix.agent.data.remote.TaskStats

class WorkflowRepository {

    /**
     * The API is taken from the shared ApiClient once for each repository instance.
     */
    private val api = ApiClient.workflowApi

    suspend fun getDagTemplates(): Result<List<DagTemplate>> = runCatching {
        val resp = api.getDagTemplates()
        // For example, data mapping key x to a template with dagId x and an empty name yields a
        // one-item list whose entry is named x.
        if (resp.success && resp.data != null) {
            // 后端返回 Map，取 values 转为 List<DagTemplate>；name 为空时用 dagId 代替
            resp.data.values.map { template ->
                template.copy(
                    name = template.name.ifEmpty { template.dagId }
                )
            }
        } else {
            throw Exception(resp.message.ifEmpty { "获取工作流模板失败" })
        }
    }

    suspend fun getActiveRuns(): Result<List<DagRunStatus>> = runCatching {
        val resp = api.getActiveRuns()
        if (resp.success && resp.data != null) {
            resp.data
        } else {
            throw Exception(resp.message.ifEmpty { "获取运行中工作流失败" })
        }
    }

    /**
     * Only the runs list of the payload is returned, and page defaults to 1.
     */
    suspend fun getDagHistory(page: Int = 1, pageSize: Int = 20): Result<List<DagRunStatus>> = runCatching {
        val resp = api.getDagHistory(page, pageSize)
        if (resp.success && resp.data != null) {
            resp.data.runs
        } else {
            throw Exception(resp.message.ifEmpty { "获取工作流历史失败" })
        }
    }

    suspend fun getTasks(status: String? = null): Result<List<TaskItem>> = runCatching {
        // The page size is fixed at 50 per call, and status is passed through unchanged, including
        // null.
        val resp = api.getTasks(status = status, pageSize = 50)
        if (resp.success && resp.data != null) {
            // Only the returned items come back, and no further page is requested.
            resp.data.items
        } else {
            throw Exception(resp.message.ifEmpty { "获取任务失败" })
        }
    }

    suspend fun getTaskStats(): Result<TaskStats> = runCatching {
        val resp = api.getTaskStats()
        if (resp.success && resp.data != null) {
            // The stats object is passed through as received, with no defaults filled in.
            resp.data
        } else {
            throw Exception(resp.message.ifEmpty { "获取任务统计失败" })
        }
    }
}
