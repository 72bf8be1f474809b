/*
 * Holds the storage screen's state in one StateFlow and runs listing, download, delete and upload
 * through StorageRepository in viewModelScope. Each step replaces the state with a copy, so fields
 * a step doesn't name keep their values. Construction lists the starting folder at once, and
 * delete and upload list again afterwards.
 */
package com.seltetix.agent.ui.storage

import android.os.Environment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seltetix.agent.data.remote.NasFile
import com.seltetix.agent.data.repository.StorageRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class StorageViewModel : ViewModel() {

    private val repository = StorageRepository()

    private val _uiState = MutableStateFlow(StorageUiState())
    val uiState: StateFlow<StorageUiState> = _uiState

    init {
        load()
    }

    /**
     * The default is read at call time, so load() re-lists the current folder; currentFolder
     * changes before the fetch, and on failure the previous folder's files stay listed.
     */
    fun load(folder: String = _uiState.value.currentFolder) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                currentFolder = folder, loading = true, error = null
            )
            repository.listFiles(folder)
                .onSuccess { files ->
                    _uiState.value = _uiState.value.copy(files = files, loading = false)
                }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(
                        loading = false, error = e.message
                    )
                }
        }
    }

    fun download(file: NasFile) {
        viewModelScope.launch {
            // Clears earlier feedback so a stale message or error isn't shown beside this result.
            _uiState.value = _uiState.value.copy(error = null, message = null)
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // A null result means the name escapes the directory, so nothing is written.
            val dest = resolveInside(dir, file.name)
            if (dest == null) {
                _uiState.value = _uiState.value.copy(error = "下载失败: 无效的文件名 ${file.name}")
                return@launch
            }
            repository.downloadFile(file.path, dest)
                .onSuccess { saved ->
                    _uiState.value = _uiState.value.copy(message = "已保存到 ${saved.absolutePath}")
                }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(error = "下载失败: ${e.message}")
                }
        }
    }

    fun delete(file: NasFile) {
        viewModelScope.launch {
            repository.deleteFile(file.path)
                .onSuccess {
                    // 删除成功后刷新列表
                    load()
                    // load() only launches a coroutine, so this message is set before the
                    // refreshed list arrives, and load's copies keep it.
                    _uiState.value = _uiState.value.copy(message = "已删除 ${file.name}")
                }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(error = "删除失败: ${e.message}")
                }
        }
    }

    fun upload(file: File, folder: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(error = null, message = null)
            repository.uploadFile(file, folder)
                .onSuccess {
                    _uiState.value = _uiState.value.copy(message = "上传成功: ${file.name}")
                    // 上传后删除本地文件
                    file.delete()
                    // 刷新当前文件夹
                    load(folder)
                }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(error = "上传失败: ${e.message}")
                    // The local file is removed on failure too, so retrying needs it recreated.
                    file.delete()
                }
        }
    }

    fun notifyError(msg: String) {
        _uiState.value = _uiState.value.copy(error = msg)
    }

    /**
     * Canonicalising resolves '..' and symlinks before the prefix test: in Downloads, 'a.jpg'
     * passes, while '../a.jpg' and '.' both return null, the latter because the trailing separator
     * is required.
     */
    private fun resolveInside(dir: File, name: String): File? {
        val base = dir.canonicalFile
        val target = File(base, name).canonicalFile
        return if (target.path.startsWith(base.path + File.separator)) target else null
    }
}
