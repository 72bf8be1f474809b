/*
 * Checks AuthRepository against TestBackend with no UI. A successful login stores the returned
 * access token, and later calls send it as a bearer header until logout. Refused answers become
 * failed results that carry either the server's message or a fixed fallback. Each test starts with
 * no routes, no recorded requests and a logged-out repository.
 */
package com.seltetix.agent

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltetix.agent.data.repository.AuthRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NetworkTest {
    /**
     * Lazy, so the repository is built only after reset() has touched TestBackend and pointed
     * agent.baseUrl at its server.
     */
    private val repository by lazy { AuthRepository(ApplicationProvider.getApplicationContext<Context>()) }

    @Before
    fun reset() {
        TestBackend.reset()
        // Clears any token a previous test stored, so every test starts logged out.
        runBlocking { repository.logout() }
    }

    @Test
    fun loginStoresTheTokenThatLaterCallsCarryUntilLogout() = runBlocking {
        TestBackend.on("POST api/auth/login") { TestBackend.ok("""{"access_token":"tok-9","user":{"id":"7","username":"bob"}}""") }
        TestBackend.on("GET api/auth/me") { TestBackend.ok("""{"id":"7","username":"bob","nickname":"Bob"}""") }

        assertTrue(repository.login("bob", "secret1").isSuccess)
        // The recorded bytes are compared as a string, so the login body must be exactly this
        // JSON, key order included.
        assertEquals("""{"username":"bob","password":"secret1"}""", TestBackend.requestsTo("POST api/auth/login").single().body.readUtf8())
        assertTrue(repository.isLoggedIn.first())
        assertEquals("Bob", repository.refreshUser()?.nickname)
        assertEquals("Bob", repository.user.first()?.nickname)
        assertEquals("Bearer tok-9", TestBackend.requestsTo("GET api/auth/me").last().getHeader("Authorization"))

        repository.logout()
        assertFalse(repository.isLoggedIn.first())
        repository.refreshUser()
        // After logout the request is still sent, but with no Authorization header.
        assertNull(TestBackend.requestsTo("GET api/auth/me").last().getHeader("Authorization"))
    }

    @Test
    fun refusedAnswersGiveTheServerMessageOrTheFixedFallback() = runBlocking {
        TestBackend.on("POST api/auth/login") { TestBackend.refused() }
        TestBackend.on("GET api/auth/captcha") { TestBackend.refused("验证码服务繁忙") }
        // This answer has no message field at all, which must also lead to a fixed fallback.
        TestBackend.on("POST api/auth/sms/send") { TestBackend.json("""{"success":false}""") }

        // refused() sends an empty message, so the repository's fixed fallback text is expected
        // here.
        assertEquals("登录失败", repository.login("bob", "x").exceptionOrNull()?.message)
        assertEquals("验证码服务繁忙", repository.getCaptcha().exceptionOrNull()?.message)
        assertEquals("发送失败", repository.sendSmsCode("13800138000", "1234", "c1").exceptionOrNull()?.message)
        assertEquals(
            """{"phone":"13800138000","code_type":"login","captcha":"1234","captcha_id":"c1"}""",
            TestBackend.requestsTo("POST api/auth/sms/send").single().body.readUtf8(),
        )
        assertFalse(repository.isLoggedIn.first())
    }
}
