package com.seltetix.agent.ui.navigation

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Root composable: always shows ChatPage inside the default MaterialTheme.
 */
@Composable
fun AgentApp() {
    MaterialTheme {
        ChatPage()
    }
}
