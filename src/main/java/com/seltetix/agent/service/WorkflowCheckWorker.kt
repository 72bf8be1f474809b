/*
 * Runs as a WorkManager job that fetches the server's active workflow runs and compares them with
 * the set saved by the previous check. Each run is keyed as "runId:status" in a string set in
 * private SharedPreferences. A failed fetch returns failure and leaves that set unchanged.
 */
package com.seltetix.agent.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.seltetix.agent.data.remote.ApiClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Background workflow status check via WorkManager */
class WorkflowCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override suspend fun doWork(): Result {
        val lastState = prefs.getStringSet(KEY_LAST_STATES, emptySet()) ?: emptySet()

        val activeRuns = withContext(Dispatchers.IO) {
            try {
                ApiClient.workflowApi.getActiveRuns().data ?: emptyList()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // Unreachable server: the saved state stays for the next check.
                null
            }
        } ?: return Result.failure()

        val currentState = activeRuns.map { "${it.runId}:${it.status}" }.toSet()
        // A status change gives a run a new key, so it counts as new, while vanished runs are
        // ignored. Saved {a:RUNNING} and fetched {a:DONE, b:RUNNING} give two new keys, but only
        // the first is notified.
        val newItems = currentState - lastState

        if (newItems.isNotEmpty()) {
            val first = newItems.first()
            val runId = first.substringBefore(":")
            val status = first.substringAfter(":")
            NotificationHelper.showNotification(
                applicationContext,
                title = "工作流状态更新",
                content = "DAG ${runId.take(12)}... 状态: $status",
            )
        }

        prefs.edit().putStringSet(KEY_LAST_STATES, currentState).apply()
        return Result.success()
    }

    companion object {
        const val PREFS_NAME = "workflow_check"
        const val KEY_LAST_STATES = "last_states"
        const val WORK_NAME = "workflow_check"
    }
}
