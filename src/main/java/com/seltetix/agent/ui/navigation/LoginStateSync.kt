/*
 * Keeps background work in step with login; RootScreen calls syncLoginState each time isLoggedIn
 * changes.
 */
package com.seltetix.agent.ui.navigation

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.seltetix.agent.data.repository.AuthRepository
import com.seltetix.agent.service.WorkflowCheckWorker
import java.util.concurrent.TimeUnit

/**
 * Logged in: the background workflow check is queued as unique periodic work (work already queued
 * is kept) and the stored user is refreshed. Logged out: the check is cancelled. Null, while the
 * state is not known yet, changes nothing.
 */
suspend fun syncLoginState(app: Context, isLoggedIn: Boolean?) {
    when (isLoggedIn) {
        true -> {
            // 15 minutes is WorkManager's minimum periodic interval; shorter values are raised to
            // it.
            val request = PeriodicWorkRequestBuilder<WorkflowCheckWorker>(15, TimeUnit.MINUTES).build()
            // KEEP means repeated logins or recompositions do not reset the schedule.
            WorkManager.getInstance(app)
                .enqueueUniquePeriodicWork(WorkflowCheckWorker.WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
            // refreshUser throws when the backend can't be reached; the stored user then stays.
            runCatching { AuthRepository(app).refreshUser() }
        }
        // Cancelling by unique name stops both pending and running runs of the check.
        false -> WorkManager.getInstance(app).cancelUniqueWork(WorkflowCheckWorker.WORK_NAME)
        null -> Unit
    }
}
