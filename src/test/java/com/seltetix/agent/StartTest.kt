/*
 * Starts the app through AppTest. Without a saved token it shows the login page and saves a PNG of
 * that screen. With a saved token it greets the user named in the api/auth/me answer and sends
 * that token to the backend.
 */
package com.seltetix.agent

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes view.draw produce real pixels for the screenshot.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    /** Also the README's start: it writes the screen it shows to agent.screenshot (target/screen.png). */
    @Test
    fun showsTheLoginPageWithoutSavedToken() {
        val scenario = start()
        waitForText("微信登录")
        compose.onNodeWithText("忘记密码").assertExists()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path comes from the agent.screenshot system property and falls back to
            // target/screen.png.
            File(System.getProperty("agent.screenshot", "target/screen.png")).outputStream()
                .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun savedTokenOpensHomeAndReachesTheBackend() {
        TestBackend.on("GET api/auth/me") { TestBackend.ok("""{"id":"1","username":"alice","nickname":"Alice"}""") }
        saveLogin()
        start()
        waitForText("你好，Alice")
        compose.waitUntil(10_000) { TestBackend.requestsTo("GET api/auth/me").isNotEmpty() }
        // The first call must carry token-1, the token saveLogin left stored.
        assertEquals("Bearer token-1", TestBackend.requestsTo("GET api/auth/me").first().getHeader("Authorization"))
    }
}
