package com.seltetix.agent.ui.navigation

/**
 * The destinations AgentAppLambda2 switches between once logged in.
 */
internal enum class MainScreen { HOME, CHAT, WORKFLOW, STORAGE }
