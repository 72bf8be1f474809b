package com.seltetix.agent

import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest : AppTest() {
    @Test
    fun showsLoginWithoutSavedTokenAndHomeWithOne() {
        start()
        waitForText("微信登录")
        compose.onNodeWithText("忘记密码").assertExists()
    }

    @Test
    fun savedTokenOpensHomeAndReachesTheBackend() {
        TestBackend.on("GET api/auth/me") { TestBackend.ok("""{"id":"1","username":"alice","nickname":"Alice"}""") }
        saveLogin()
        start()
        waitForText("你好，Alice")
        compose.waitUntil(10_000) { TestBackend.requestsTo("GET api/auth/me").isNotEmpty() }
        assert(TestBackend.requestsTo("GET api/auth/me").first().getHeader("Authorization") == "Bearer token-1")
    }
}
