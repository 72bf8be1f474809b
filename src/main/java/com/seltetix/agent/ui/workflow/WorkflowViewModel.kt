/*
 * Holds workflow screen state in a StateFlow for the UI to observe. Construction runs one full
 * load of templates, active runs, tasks and task stats, then starts a loop that refreshes every
 * ten seconds. Each result is copied into the current state one field at a time, so a failed fetch
 * leaves that field at its previous value. Templates are fetched only in the full load, while
 * polling updates runs, tasks and stats.
 */
package com.seltetix.agent.ui.workflow

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seltetix.agent.data.repository.WorkflowRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WorkflowViewModel : ViewModel() {
    private val repository = WorkflowRepository()

    private val _uiState = MutableStateFlow(WorkflowUiState())
    val uiState: StateFlow<WorkflowUiState> = _uiState

    private var pollJob: Job? = null

    init {
        loadAll()
        startPolling()
    }

    private fun loadAll() {
        // Clears any earlier error before the fetches, so error reflects only failures from this
        // load.
        _uiState.value = _uiState.value.copy(loading = true, error = null)
        viewModelScope.launch {
            // The four fetches run one after another in one coroutine, and each failure overwrites
            // error, so if several fail only the last message remains.
            repository.getDagTemplates().onSuccess {
                _uiState.value = _uiState.value.copy(templates = it)
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(error = e.message)
            }
            repository.getActiveRuns().onSuccess {
                _uiState.value = _uiState.value.copy(activeRuns = it)
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(error = e.message)
            }
            repository.getTasks().onSuccess {
                _uiState.value = _uiState.value.copy(tasks = it)
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(error = e.message)
            }
            repository.getTaskStats().onSuccess { s ->
                _uiState.value = _uiState.value.copy(
                    stats = mapOf("pending" to s.pending, "running" to s.running, "success" to s.success, "failed" to s.failed)
                )
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(error = e.message)
            }
            // Runs after all four fetches whatever their outcome, so loading ends false even if
            // every fetch failed.
            _uiState.value = _uiState.value.copy(loading = false)
        }
    }

    private fun startPolling() {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes before the call, so the first refresh happens ten seconds after
                // init, not at once.
                delay(10_000)
                refresh()
            }
        }
    }

    /**
     * Failures here are not copied into error, so the previous runs, tasks, stats and any earlier
     * message stay in place.
     */
    fun refresh() {
        viewModelScope.launch {
            repository.getActiveRuns().onSuccess {
                _uiState.value = _uiState.value.copy(activeRuns = it)
            }
            repository.getTasks().onSuccess {
                _uiState.value = _uiState.value.copy(tasks = it)
            }
            repository.getTaskStats().onSuccess { s ->
                _uiState.value = _uiState.value.copy(
                    stats = mapOf("pending" to s.pending, "running" to s.running, "success" to s.success, "failed" to s.failed)
                )
            }
        }
    }

    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }
}
