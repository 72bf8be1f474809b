package com.seltetix.agent.ui.navigation

/**
 * The destinations RootScreen switches between once logged in.
 */
internal enum class MainScreen { HOME, CHAT, WORKFLOW, STORAGE }
