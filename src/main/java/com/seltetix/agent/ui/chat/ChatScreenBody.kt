/*
 * Draws the chat screen content for the padding it is given: a loading spinner or the message
 * list, an optional error line, and an input row with a voice button, a text field and a send
 * button. Message, loading, error and sending flags come from the shared UI state, while the typed
 * text lives in the shared input state, which both voice transcription and the send button write.
 * Voice input runs in order: permission check, start recording, stop, transcribe, then replace the
 * input text. Sending hands the current text to the view model and clears the field.
 */
package com.seltetix.agent.ui.chat

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.seltetix.agent.data.repository.VoiceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the composable function type itself, so an instance can be passed wherever a content
 * lambda taking PaddingValues is expected. All state is received through the constructor rather
 * than created here.
 */
internal class ChatScreenBody(
    private val listState: LazyListState,
    private val state: State<ChatUiState>,
    private val scope: CoroutineScope,
    private val viewModel: ChatViewModel,
    private val input: MutableState<String>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            if (state.value.isLoadingMessages) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                // weight(1f) gives the list whatever height is left after the error text and input
                // row are measured, so those stay visible below it.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Draws one bubble per message, in the order the state lists them.
                    items(state.value.messages) { message ->
                        ChatBubble(message)
                    }
                }
            }
            // Renders only when error is non-null; an empty string still adds an empty padded
            // line.
            state.value.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)
            }
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // These flags and the VoiceManager are remembered inside the row, so they survive
                // recomposition but are not part of the view model state.
                val isRecording = remember { mutableStateOf(false) }
                val isTranscribing = remember { mutableStateOf(false) }
                val ctx = LocalContext.current
                val voiceManager = remember { VoiceManager(ctx) }

                // Runs after the system permission dialog. On grant it starts recording just as
                // the button does when permission is already held; on denial nothing changes and
                // the mic stays idle.
                val permLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { granted ->
                    if (granted) scope.launch { voiceManager.startRecording(); isRecording.value = true }
                }

                IconButton(
                    onClick = {
                        if (isRecording.value) {
                            // isRecording is cleared before stopping, so the icon leaves the Stop
                            // state at once. If stopRecording returns null, the coroutine ends
                            // without transcribing and no spinner is shown.
                            scope.launch {
                                isRecording.value = false
                                val file = voiceManager.stopRecording() ?: return@launch
                                isTranscribing.value = true
                                // While this suspends, isTranscribing disables the mic button and
                                // shows a spinner in its place.
                                val text = voiceManager.transcribe(file)
                                isTranscribing.value = false
                                // A null or blank result keeps whatever was typed. Otherwise the
                                // transcript replaces the field contents rather than being
                                // appended.
                                if (!text.isNullOrBlank()) {
                                    input.value = text
                                }
                            }
                        } else {
                            if (voiceManager.hasRecordPermission()) {
                                // isRecording is set only after startRecording returns, so the
                                // Stop icon appears once recording has begun.
                                scope.launch { voiceManager.startRecording(); isRecording.value = true }
                            } else {
                                permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        }
                    },
                    enabled = !state.value.sending && !isTranscribing.value,
                ) {
                    // Checks recording first, then transcribing, and falls back to the mic icon.
                    when {
                        isRecording.value -> Icon(Icons.Default.Stop, contentDescription = "Stop recording", tint = MaterialTheme.colorScheme.error)
                        isTranscribing.value -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        else -> Icon(Icons.Default.Mic, contentDescription = "Voice input", tint = MaterialTheme.colorScheme.primary)
                    }
                }

                Spacer(Modifier.width(4.dp))
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    placeholder = { Text("Message…") },
                    modifier = Modifier.weight(1f),
                    maxLines = 4,
                )
                Spacer(Modifier.width(8.dp))
                // Sends the current text and clears the field at once, without waiting for the
                // view model. The button is enabled only for non-blank text while nothing is
                // sending, so whitespace-only input can't be sent.
                TextButton(
                    onClick = { viewModel.sendMessage(input.value); input.value = "" },
                    enabled = input.value.isNotBlank() && !state.value.sending,
                ) {
                    // While sending, a small spinner replaces the Send label.
                    if (state.value.sending) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        Text("Send")
                    }
                }
            }
        }
    }
}
