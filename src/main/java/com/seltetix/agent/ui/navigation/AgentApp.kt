package com.seltetix.agent.ui.navigation

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Root composable: shows the root screen (login or home, see RootScreen) inside the default MaterialTheme.
 */
@Composable
fun AgentApp() {
    MaterialTheme {
        RootScreen()
    }
}
