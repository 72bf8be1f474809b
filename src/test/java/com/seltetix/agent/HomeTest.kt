package com.seltetix.agent

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.*
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.seltetix.agent.data.local.SessionStore
import com.seltetix.agent.service.WorkflowCheckWorker
import com.seltetix.agent.ui.navigation.checkForUpdate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment.getApplication as app

@RunWith(AndroidJUnit4::class)
class HomeTest : AppTest() {
    private fun work() = WorkManager.getInstance(context).getWorkInfosForUniqueWork(WorkflowCheckWorker.WORK_NAME).get()

    @Test
    fun entriesOpenPagesLoginSyncsAndLogoutClears() {
        TestBackend.on("GET api/auth/me") { TestBackend.ok("""{"id":"1","username":"alice","nickname":"Bob"}""") }
        saveLogin()
        start()
        waitForText("你好，Bob")
        compose.waitUntil(10_000) { work().any { it.state == WorkInfo.State.ENQUEUED } }
        for ((entry, mark) in listOf("AI 对话" to "会话列表", "工作流" to "刷新", "文件存储" to "拍照上传")) {
            compose.onNodeWithText(entry).performClick()
            waitForDescription(mark)
            compose.onNodeWithText(entry).assertExists()
            compose.onNodeWithContentDescription("返回").performClick()
            waitForText("你好，Bob")
        }
        compose.onNodeWithContentDescription("退出登录").performClick()
        waitForText("微信登录")
        assertNull(runBlocking { SessionStore.getInstance(context).currentToken() })
        compose.waitForIdle()
        assertEquals(listOf(WorkInfo.State.CANCELLED), work().map { it.state })
    }

    @Test
    fun updateDialogOpensLinkOrCloses() {
        var code = 2
        TestBackend.on("GET api/app/version") {
            TestBackend.ok("""{"version_code":$code,"version_name":"1.1","download_url":"http://example.invalid/a.apk","release_notes":"修复"}""")
        }
        val first = start()
        waitForText("发现新版本 1.1")
        compose.onNodeWithText("修复").assertExists()
        compose.onNodeWithText("立即更新").performClick()
        waitForNoText("发现新版本 1.1")
        val link = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("http://example.invalid/a.apk", link.dataString)
        first.close()
        start()
        waitForText("发现新版本 1.1")
        compose.onNodeWithText("稍后再说").performClick()
        waitForNoText("发现新版本 1.1")
        code = 1
        assertNull(runBlocking { checkForUpdate() })
    }

    @Test
    fun workerNotifiesOncePerNewStatus() {
        var status = "running"
        TestBackend.on("GET api/orchestrator/active-runs") { TestBackend.ok("""[{"run_id":"r1","dag_id":"d","status":"$status"}]""") }
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val worker = TestListenableWorkerBuilder<WorkflowCheckWorker>(context).build()
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java))
        val counts = listOf("running", "running", "success").map {
            status = it
            runBlocking { worker.doWork() }
            shown.allNotifications.size
        }
        assertEquals(listOf(1, 1, 2), counts)
    }
}
