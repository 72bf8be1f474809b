/*
 * Signed-in landing screen that picks a display name from the user, draws a top bar with logout
 * and lists three entry cards. The cards only call the navigation callbacks passed in, and the
 * screen keeps no state of its own.
 */
package com.seltetix.agent.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seltetix.agent.data.remote.UserInfo

/**
 * Home screen with a greeting and one card per feature. The name falls back from nickname to
 * username to phone, skipping blank values, and ends at "用户".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    user: UserInfo?,
    onNavigateToChat: () -> Unit,
    onNavigateToWorkflow: () -> Unit,
    onNavigateToStorage: () -> Unit,
    onLogout: () -> Unit,
) {
    // Example: nickname "  " and username "u1" give "u1"; a null user skips every step and gives
    // "用户".
    val name = user?.nickname?.takeIf { it.isNotBlank() }
        ?: user?.username?.takeIf { it.isNotBlank() }
        ?: user?.phone?.takeIf { it.isNotBlank() }
        ?: "用户"
    // The Scaffold padding is applied before the inner 16dp, so the content clears the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("首页") },
                actions = {
                    IconButton(onClick = onLogout) {
                        // Logout is only forwarded; the caller decides what signing out does.
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "退出登录")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Recomposes with a new name whenever the caller passes a changed user.
            Text("你好，$name", style = MaterialTheme.typography.headlineSmall)
            // The call order sets the on-screen order: chat, workflow, storage.
            HomeEntryCard("AI 对话", onNavigateToChat)
            HomeEntryCard("工作流", onNavigateToWorkflow)
            HomeEntryCard("文件存储", onNavigateToStorage)
        }
    }
}

// A full-width clickable card carrying one feature title.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeEntryCard(title: String, onClick: () -> Unit) {
    // The onClick overload of Card makes the whole card the touch target and gives it button
    // semantics.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(
            text = title,
            modifier = Modifier.padding(20.dp),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
