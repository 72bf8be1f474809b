/*
 * Closes the given Material 3 drawer, suspending until its closing animation ends, so callers need
 * a coroutine.
 */
package com.seltetix.agent.ui.chat

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
