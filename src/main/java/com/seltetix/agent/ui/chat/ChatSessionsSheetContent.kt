/*
 * Renders a drawer panel from ChatUiState: a title, a spinner while topics load, then one row per
 * topic. Each row shows the topic's preview and update time, plus two buttons that pass its
 * sessionId to the view model to open or delete it. Opening also closes the drawer through the
 * caller's coroutine scope, and the function keeps no state of its own.
 */
package com.seltetix.agent.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drawer sheet content listing the chat sessions, with a button to open and one to delete each session.
 */
@Composable
internal fun ColumnScope.ChatSessionsSheetContent(
    state: State<ChatUiState>,
    viewModel: ChatViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
) {
    Text(
        text = "会话列表",
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.titleLarge,
    )
    // The spinner appears above the topic rows rather than replacing them, so existing rows still
    // show while loading.
    if (state.value.isLoadingTopics) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }
    // Reading state.value here recomposes on state changes; every topic row is composed at
    // once, with no lazy list.
    state.value.topics.forEach { topic ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the width left over after both buttons, keeping the
            // buttons at the row's end.
            Column(modifier = Modifier.weight(1.0f)) {
                // An empty preview falls back to a placeholder label.
                Text(
                    text = topic.preview.ifEmpty { "（空会话）" },
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A null updatedAt shows as an empty line.
                Text(
                    text = topic.updatedAt ?: "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // drawerState.close() suspends, so it is launched in scope after selectSession has
            // already been called.
            TextButton(
                onClick = {
                    viewModel.selectSession(topic.sessionId)
                    // Close the drawer once a session has been picked
                    scope.launch { drawerState.close() }
                },
            ) {
                Text("打开")
            }
            // Deleting leaves the drawer open, and the row goes away only if the view model
            // removes it from topics.
            TextButton(
                onClick = { viewModel.deleteSession(topic.sessionId) },
            ) {
                Text("删除")
            }
        }
    }
}
