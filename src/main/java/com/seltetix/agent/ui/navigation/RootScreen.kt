/*
 * Root composable that chooses between a spinner, the login page and the signed-in screens from
 * AuthRepository's isLoggedIn flow, and shows an update dialog when checkForUpdate finds a newer
 * version. Navigation among the signed-in screens is a single remembered MainScreen value that
 * each screen's back callback resets to HOME. Every login state change is also passed to
 * syncLoginState, which schedules or cancels the background check. Logging out only calls the
 * repository, and the UI follows the flow.
 */
package com.seltetix.agent.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.seltetix.agent.data.remote.AppVersionInfo
import com.seltetix.agent.data.repository.AuthRepository
import com.seltetix.agent.ui.auth.LoginScreen
import com.seltetix.agent.ui.chat.ChatScreen
import com.seltetix.agent.ui.home.HomeScreen
import com.seltetix.agent.ui.storage.StorageScreen
import com.seltetix.agent.ui.workflow.WorkflowScreen

import kotlinx.coroutines.launch

// 应用根界面：根据登录状态切换登录页与主界面，并检查应用更新
internal object RootScreen {
    /**
     * invoke lets callers write RootScreen() like a composable function.
     */
    @Composable
    operator fun invoke() {
        // 获取上下文
        val context = LocalContext.current
        // 获取认证仓库
        val authRepository = remember { AuthRepository(context) }
        // 获取登录状态
        val isLoggedIn by authRepository.isLoggedIn.collectAsState(initial = null)
        // 获取用户信息
        val user by authRepository.user.collectAsState(initial = null)
        // 获取协程作用域
        val scope = rememberCoroutineScope()
        // 当前屏幕状态
        var currentScreen by remember { mutableStateOf(MainScreen.HOME) }
        // 可用更新信息
        var availableUpdate by remember { mutableStateOf<AppVersionInfo?>(null) }
        // 是否已检查更新
        var hasCheckedUpdate by remember { mutableStateOf(false) }

        // 启动时检查应用更新
        LaunchedEffect(Unit) {
            // The flag is set before the suspending check starts, so the check is already marked
            // done while it is still running.
            if (!hasCheckedUpdate) {
                // remember starts over when the activity is recreated, so this flag does not
                // prevent another check after a rotation.
                hasCheckedUpdate = true
                // A null result leaves the dialog hidden. A non-null result shows it until one of
                // the three dismiss paths clears it.
                availableUpdate = checkForUpdate()
            }
        }

        // 显示更新对话框
        availableUpdate?.let { update ->
            AlertDialog(
                onDismissRequest = { availableUpdate = null },
                title = {
                    Text(UpdateDialogTitle(update))
                },
                text = {
                    Text(UpdateDialogText(update))
                },
                confirmButton = {
                    UpdateDialogConfirm(context, update) {
                        // Clearing the update removes the dialog. Confirm, dismiss and tapping
                        // outside all end the same way.
                        availableUpdate = null
                    }
                },
                dismissButton = {
                    UpdateDialogDismiss(update) {
                        // Dismissing only hides the dialog and nothing records the choice. The
                        // dialog is composed before the when, so it can appear over the spinner,
                        // the login page or any signed-in screen.
                        availableUpdate = null
                    }
                }
            )
    }

        // 获取应用上下文
        val app = context.applicationContext

        // 监听登录状态变化
        LaunchedEffect(isLoggedIn) {
            // Keyed on isLoggedIn, so this runs again on every change, including the initial null.
            // It uses the application context rather than the activity context.
            syncLoginState(app, isLoggedIn)
        }

        // 根据状态渲染不同屏幕
        when (isLoggedIn) {
            // Null is the collectAsState initial value before the repository emits. A spinner is
            // shown instead of the login page until the real state is known.
            null -> {
                // 加载中状态，显示加载指示器
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // No login or home content is composed here, so neither LoginScreen's captcha
                    // fetch nor the home screen runs until the state is known.
                    CircularProgressIndicator()
                }
            }
            // The empty onLoginSuccess is enough, because this branch is left when isLoggedIn
            // emits true, not through the callback.
            false -> {
                // 未登录状态，显示登录屏幕
                LoginScreen(onLoginSuccess = {})
            }
            // Signed-in screens replace each other entirely with no back stack. user may still be
            // null here until the repository emits, and HomeScreen then shows its fallback name.
            true -> {
                // 已登录状态，根据当前屏幕显示不同内容
                when (currentScreen) {
                    // currentScreen is held with remember, not rememberSaveable, so it returns to
                    // HOME when the activity is recreated.
                    MainScreen.HOME -> {
                        // 显示首页
                        HomeScreen(
                            user = user,
                            onNavigateToChat = { currentScreen = MainScreen.CHAT },
                            onNavigateToWorkflow = { currentScreen = MainScreen.WORKFLOW },
                            onNavigateToStorage = { currentScreen = MainScreen.STORAGE },
                            onLogout = {
                                // 登出操作
                                scope.launch {
                                    // Logout only changes the repository. The login page appears
                                    // once isLoggedIn emits false.
                                    authRepository.logout()
                                }
                            }
                        )
                    }
                    // Leaving a feature screen removes it from composition, so its remembered
                    // state, such as the chat input and scroll position, starts fresh on return.
                    MainScreen.CHAT -> {
                        // 显示聊天屏幕
                        ChatScreen(onNavigateBack = { currentScreen = MainScreen.HOME })
                    }
                    MainScreen.WORKFLOW -> {
                        // 显示工作流屏幕
                        WorkflowScreen(onNavigateBack = { currentScreen = MainScreen.HOME })
                    }
                    MainScreen.STORAGE -> {
                        // 显示存储屏幕
                        StorageScreen(onNavigateBack = {
                            currentScreen = MainScreen.HOME
                        })
                    }
                }
            }
        }
    }
}
