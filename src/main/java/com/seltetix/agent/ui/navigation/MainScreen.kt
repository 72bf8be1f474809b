package com.seltetix.agent.ui.navigation

/**
 * Private, so these destinations can only be referenced within this file.
 */
private enum class MainScreen { HOME, CHAT, WORKFLOW, STORAGE }
