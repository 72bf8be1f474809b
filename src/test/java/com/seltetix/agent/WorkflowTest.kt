/*
 * Checks the workflow page against TestBackend: task stats, active runs, the task list and DAG
 * templates all come from routes set in open(). open() logs in, starts the app, opens the page and
 * waits until the stats have loaded, and each test supplies only the templates answer.
 */
package com.seltetix.agent

import androidx.compose.ui.test.*
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * A 2000dp-tall screen keeps every section on screen, so assertIsDisplayed can hold for all of
 * them.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class WorkflowTest : AppTest() {
    /**
     * Read each time the active-runs route answers, so changing it before a refresh changes what
     * the next fetch returns.
     */
    private var runStatus = "running"

    private fun open(templates: () -> okhttp3.mockwebserver.MockResponse) {
        TestBackend.on("GET api/orchestrator/dag/templates") { templates() }
        TestBackend.on("GET api/orchestrator/active-runs") {
            TestBackend.ok("""[{"run_id":"r1","dag_id":"dag_a","status":"$runStatus","current_step":"fetch"}]""")
        }
        TestBackend.on("GET api/tasks/") {
            TestBackend.ok("""{"items":[{"task_id":"k1","task_type":"ocr","status":"failed","error":"超时"}],"total":1}""")
        }
        TestBackend.on("GET api/tasks/stats") { TestBackend.ok("""{"pending":1,"running":2,"success":3,"failed":4}""") }
        saveLogin()
        start()
        waitForText("工作流")
        compose.onNodeWithText("工作流").performClick()
        // Once the last stats figure shows, the first load has finished.
        waitForText("失败 4")
    }

    @Test
    fun showsServerDataAndRefreshPicksUpRunStatus() {
        open {
            // t2 has an empty name, and the test expects t2 itself to be shown in its place.
            TestBackend.ok("""{"t1":{"dag_id":"t1","name":"日报","description":"每日汇总","steps":[]},
                "t2":{"dag_id":"t2","name":"","description":"无名","steps":[]}}""")
        }
        for (t in listOf("任务统计", "待处理 1", "运行中 2", "成功 3", "运行中的工作流", "dag_a", "状态: running",
            "当前步骤: fetch", "任务", "ocr", "超时", "工作流模板", "日报", "每日汇总", "t2", "无名")) {
            compose.onNodeWithText(t).assertIsDisplayed()
        }
        assertEquals("50", TestBackend.requestsTo("GET api/tasks/").first().requestUrl!!.queryParameter("page_size"))
        runStatus = "success"
        compose.onNodeWithContentDescription("刷新").performClick()
        waitForText("状态: success")
    }

    @Test
    fun failedTemplatesShowErrorBesideOtherData() {
        open { TestBackend.refused("模板服务不可用") }
        waitForText("模板服务不可用")
        for (t in listOf("dag_a", "ocr", "待处理 1", "暂无模板")) compose.onNodeWithText(t).assertIsDisplayed()
    }
}
