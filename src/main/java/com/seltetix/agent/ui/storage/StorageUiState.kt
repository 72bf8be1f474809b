/*
 * Immutable snapshot of the storage screen, starting unloaded in the photos folder.
 */
package com.seltetix.agent.ui.storage

import com.seltetix.agent.data.remote.NasFile

data class StorageUiState(
    val files: List<NasFile> = emptyList(),
    val currentFolder: String = "photos",
    val loading: Boolean = false,
    val error: String? = null,
    val message: String? = null
)
