package com.seltetix.agent

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.seltetix.agent.data.local.SessionStore
import com.seltetix.agent.data.remote.UserInfo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule

/**
 * Starts the app as the launcher does, against TestBackend, with no saved session unless a test
 * logs in first.
 */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun resetAppState() {
        TestBackend.reset()
        // Robolectric starts no content provider, so WorkManager's own start-up never runs here.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        runBlocking { SessionStore.getInstance(context).clear() }
    }

    @After
    fun closeApp() {
        scenario?.close()
    }

    protected fun start(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    protected fun saveLogin(user: UserInfo = UserInfo(id = "1", username = "alice", nickname = "Alice")) {
        runBlocking { SessionStore.getInstance(context).saveAuth("token-1", user) }
    }

    protected fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    protected fun waitForNoText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    protected fun waitForDescription(description: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
}
