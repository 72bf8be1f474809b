/*
 * Chat page made of a sessions drawer around a Scaffold whose content is drawn by a ChatScreenBody
 * instance. The view model's uiState, the input text, the list scroll state and a coroutine scope
 * are created here once and handed to both the body and the drawer sheet, so all parts read and
 * write the same state. ChatBubble renders a single message and picks its side and colours from
 * the role.
 */
package com.seltetix.agent.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/**
 * The chat page: the sessions drawer, a top bar and ChatScreenBody.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(onNavigateBack: () -> Unit) {
    val viewModel: ChatViewModel = viewModel()
    // Kept as a State object rather than delegated with by, because the body and the drawer
    // receive the State itself and read it when they compose.
    val state = viewModel.uiState.collectAsState()
    val input = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // With no keys, the body is built once and keeps the first listState, state, scope, viewModel
    // and input, which stay the same objects for this composition.
    val body = remember { ChatScreenBody(listState, state, scope, viewModel, input) }

    // Keyed on the last message's length too, so the list follows a reply while it streams in.
    val messages = state.value.messages
    // Example: a reply growing from 10 to 11 characters restarts the effect and scrolls again,
    // even though the count stays the same.
    LaunchedEffect(messages.size, messages.lastOrNull()?.content?.length) {
        // animateScrollToItem suspends; a newer key cancels the running scroll and starts another.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }

    // The drawer wraps the whole Scaffold, so it opens over the top bar as well.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet { ChatSessionsSheetContent(state, viewModel, scope, drawerState) }
        },
    ) {
        // Opening the drawer suspends for its animation, so the menu button launches it in the
        // remembered scope.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("AI 对话") },
                    navigationIcon = {
                        IconButton(onClick = onNavigateBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                        }
                    },
                    actions = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }) {
                            Icon(Icons.Default.Menu, contentDescription = "会话列表")
                        }
                        IconButton(onClick = { viewModel.newSession() }) {
                            // No result is awaited here; the view model's state change is what
                            // updates the screen.
                            Icon(Icons.Default.Add, contentDescription = "新会话")
                        }
                    },
                )
            },
        ) { padding ->
            // Called through its own type: passed as the content lambda itself it fails at run time.
            body(padding)
        }
    }
}

/**
 * The user's messages sit on the right in the primary colour, the assistant's on the left.
 */
@Composable
fun ChatBubble(message: UiMessage) {
    // Any role other than "user" is drawn on the assistant side.
    val isUser = message.role == "user"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
    ) {
        // Bubbles are capped at 300dp wide, so long replies wrap instead of spanning the screen.
        Surface(
            color = if (isUser) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
            contentColor = if (isUser) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.widthIn(max = 300.dp),
        ) {
            // A streaming message with no text yet shows a placeholder, which the first characters
            // replace as they arrive.
            Text(
                text = if (message.streaming && message.content.isEmpty()) "正在思考…" else message.content,
                modifier = Modifier.padding(12.dp),
            )
        }
    }
}
