/*
 * Read-only GET endpoints for tasks and DAG orchestration, each wrapping its payload in
 * ApiResponse; all are suspend functions, so they must be called from a coroutine.
 */
package com.seltetix.agent.data.remote

import retrofit2.http.GET
import retrofit2.http.Query

/** 工作流 DAG 执行 API */
interface WorkflowApi {
    /**
     * Retrofit drops a null status from the query, so the default lists tasks of every status;
     * pages start at 1, with 20 per page.
     */
    @GET("api/tasks/")
    suspend fun getTasks(
        @Query("status") status: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<PagedTasks>

    @GET("api/tasks/stats")
    suspend fun getTaskStats(): ApiResponse<TaskStats>

    @GET("api/orchestrator/dag/history")
    suspend fun getDagHistory(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<HistoryPage>

    /**
     * Templates come back as a map keyed by string.
     */
    @GET("api/orchestrator/dag/templates")
    suspend fun getDagTemplates(): ApiResponse<Map<String, DagTemplate>>

    @GET("api/orchestrator/active-runs")
    suspend fun getActiveRuns(): ApiResponse<List<DagRunStatus>>
}
