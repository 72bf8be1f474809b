package com.seltetix.agent

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltetix.agent.data.repository.ChatEvent
import com.seltetix.agent.data.repository.ChatRepository
import com.seltetix.agent.data.repository.VoiceManager
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(AndroidJUnit4::class)
class ChatTest : AppTest() {
    private fun sse(vararg blocks: String) =
        MockResponse().setHeader("Content-Type", "text/event-stream").setBody(blocks.joinToString("") { "$it\n\n" })

    private fun openChat(topics: String = """[{"session_id":"s1","preview":"旧会话预览","message_count":2,"updated_at":"2024-05-01"}]""") {
        TestBackend.on("GET api/chat/topics") { TestBackend.ok(topics) }
        saveLogin()
        start()
        waitForText("AI 对话")
        compose.onNodeWithText("AI 对话").performClick()
        waitForText("Send")
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("Send").performClick()
    }

    @Test
    fun sentMessageStreamsReplyAndStreamErrorIsShown() {
        TestBackend.on("POST api/chat/stream") {
            sse(
                "event: meta\ndata: {\"session_id\":\"s9\"}",
                "event: token\ndata: {\"content\":\"你好，\"}",
                "event: token\ndata: {\"content\":\"我是助手\"}",
                "event: done\ndata: {\"session_id\":\"s9\"}",
            )
        }
        openChat()
        send("讲个笑话")
        waitForText("你好，我是助手")
        compose.onNodeWithText("讲个笑话").assertExists()
        val first = TestBackend.requestsTo("POST api/chat/stream").single()
        assertEquals("Bearer token-1", first.getHeader("Authorization"))
        assertTrue(first.body.readUtf8().contains("\"message\":\"讲个笑话\""))

        TestBackend.on("POST api/chat/stream") { sse("event: error\ndata: {\"error\":\"配额已用完\"}") }
        waitForText("Send")
        send("再来一个")
        waitForText("配额已用完")
        // The next send continues the session the meta event named.
        assertTrue(TestBackend.requestsTo("POST api/chat/stream")[1].body.readUtf8().contains("\"session_id\":\"s9\""))
        // Still shown once the stream has ended and the topics were reloaded.
        compose.waitUntil(10_000) { TestBackend.requestsTo("GET api/chat/topics").size >= 3 }
        compose.waitForIdle()
        compose.onNodeWithText("配额已用完").assertExists()
    }

    @Test
    fun drawerOpensAndDeletesSessionsAndNewSessionIsCreated() {
        TestBackend.on("GET api/chat/sessions/s1/history") {
            TestBackend.ok("""{"session_id":"s1","messages":[{"role":"user","content":"历史问题"},{"role":"assistant","content":"历史回答"}]}""")
        }
        TestBackend.on("DELETE api/chat/sessions/s1") { TestBackend.ok() }
        TestBackend.on("POST api/chat/sessions") { TestBackend.ok("""{"session_id":"s2"}""") }
        openChat()
        compose.onNodeWithContentDescription("会话列表").performClick()
        waitForText("旧会话预览")
        compose.onNodeWithText("打开").performClick()
        waitForText("历史回答")
        compose.onNodeWithText("历史问题").assertExists()

        compose.onNodeWithContentDescription("新会话").performClick()
        waitForNoText("历史回答")
        assertEquals(1, TestBackend.requestsTo("POST api/chat/sessions").size)

        compose.onNodeWithContentDescription("会话列表").performClick()
        compose.onNodeWithText("打开").performClick()
        waitForText("历史回答")
        compose.onNodeWithContentDescription("会话列表").performClick()
        compose.onNodeWithText("删除").performClick()
        waitForNoText("历史回答")
        assertEquals(1, TestBackend.requestsTo("DELETE api/chat/sessions/s1").size)
    }

    @Test
    fun switchingToSessionWithoutPreviewOrMessagesMidReplyStillEndsTheSend() {
        val replyHeld = CountDownLatch(1)
        TestBackend.on("POST api/chat/stream") {
            replyHeld.await(10, TimeUnit.SECONDS)
            sse("event: token\ndata: {\"content\":\"迟到的回答\"}")
        }
        TestBackend.on("GET api/chat/sessions/s1/history") { TestBackend.ok("""{"session_id":"s1"}""") }
        openChat("""[{"session_id":"s1"}]""")
        send("讲个笑话")
        compose.onNodeWithContentDescription("会话列表").performClick()
        waitForText("（空会话）")
        compose.onNodeWithText("打开").performClick()
        waitForNoText("讲个笑话")
        replyHeld.countDown()
        waitForText("Send")
        compose.onNodeWithText("迟到的回答").assertDoesNotExist()
    }

    @Test
    fun voiceInputUploadsWavAndFillsInput() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A microphone whose read is still blocked when Stop is tapped and returns half a second
        // later, as on a slow device.
        val micHeld = CountDownLatch(1)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) =
                size.also { micHeld.await(10, TimeUnit.SECONDS) }
        })
        TestBackend.on("POST voice/v1/audio/transcriptions") { TestBackend.json("""{"text":"语音转写结果"}""") }
        openChat()
        compose.onNodeWithContentDescription("Voice input").performClick()
        waitForDescription("Stop recording")
        compose.onNodeWithContentDescription("Stop recording").performClick()
        compose.waitForIdle()
        Thread.sleep(500)
        micHeld.countDown()
        waitForText("语音转写结果")
        val body = TestBackend.requestsTo("POST voice/v1/audio/transcriptions").single().body.readString(Charsets.ISO_8859_1)
        assertTrue(body.substringAfter("filename=").substringAfter("\r\n\r\n").startsWith("RIFF"))
    }

    @Test
    fun scorePronunciationReturnsScoreOrNullOnServerFailure() {
        val wav = File.createTempFile("score", ".wav").apply { writeBytes("RIFF0000WAVE".toByteArray()) }
        val voice = VoiceManager(context)
        TestBackend.on("POST voice/v1/pronunciation") { TestBackend.json("""{"success":true,"text":"你好","score":87}""") }
        assertEquals(87, runBlocking { voice.scorePronunciation(wav, "你好") }!!.score)
        assertTrue(TestBackend.requestsTo("POST voice/v1/pronunciation").single().body.readUtf8().contains("你好"))
        TestBackend.on("POST voice/v1/pronunciation") { TestBackend.json("{}", 500) }
        assertNull(runBlocking { voice.scorePronunciation(wav, "你好") })
    }

    @Test
    fun streamReaderTurnsSseBlocksIntoEventsAndHttpErrorIntoFailure() {
        TestBackend.on("POST api/chat/stream") {
            sse(
                "event: meta\ndata: {\"session_id\":\"s1\"}",
                "event: token\ndata: {\"content\":\"a\"}",
                "event: token\ndata: {\"text\":\"b\"}\ndata: {\"message\":\"c\"}\ndata: {\"other\":1}",
                "event: token\ndata: hello\ndata: \"hi\"\ndata: [DONE]\ndata:",
                "event: progress\ndata: {\"message\":\"检索中\"}",
                "event: done\ndata: {\"session_id\":\"s1\",\"type\":\"chat\"}",
                "event: error\ndata: {\"error\":\"坏了\"}",
            )
        }
        val events = mutableListOf<ChatEvent>()
        assertTrue(runBlocking { ChatRepository().streamChat("q", null) { events += it } }.isSuccess)
        assertEquals(
            listOf(
                ChatEvent.Meta("s1"), ChatEvent.Token("a"), ChatEvent.Token("b"), ChatEvent.Token("c"),
                ChatEvent.Token("hello"), ChatEvent.Token("hi"), ChatEvent.Progress("检索中"),
                ChatEvent.Done("s1", "chat"), ChatEvent.Error("坏了"),
            ),
            events,
        )
        TestBackend.on("POST api/chat/stream") { TestBackend.json("{}", 500) }
        val failed = runBlocking { ChatRepository().streamChat("q", null) {} }
        assertEquals("服务器错误: 500", failed.exceptionOrNull()?.message)
    }
}
