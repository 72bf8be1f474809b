package com.seltetix.agent

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltetix.agent.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LoginTest : AppTest() {
    private val captchas = AtomicInteger()

    private fun loginData(name: String) =
        TestBackend.ok("""{"access_token":"t-$name","user":{"id":"1","username":"$name","nickname":"$name"}}""")

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    // Clicks the index-th clickable node with this text ("登录" is also the heading, "注册" also a tab).
    private fun click(text: String, index: Int = 0) {
        val node = hasText(text) and hasClickAction()
        compose.waitUntil(10_000) { compose.onAllNodes(node).fetchSemanticsNodes().size > index }
        compose.onAllNodes(node)[index].performClick()
    }

    private fun body(route: String, index: Int = 0) =
        JSONObject(TestBackend.requestsTo(route)[index].body.clone().readUtf8())

    // Each captcha answer carries a new id c1, c2, ... and a real PNG.
    private fun serveCaptcha() {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        val png = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        TestBackend.on("GET api/auth/captcha") {
            TestBackend.ok("""{"id":"c${captchas.incrementAndGet()}","png":"$png","svg":""}""")
        }
    }

    private fun openSmsLogin() {
        start()
        click("短信登录")
        waitForDescription("图形验证码图片")
    }

    @Test
    fun passwordLoginSendsTypedCredentialsAndOpensHome() {
        var reachable = false
        TestBackend.on("POST api/auth/login") {
            if (reachable) loginData("alice") else MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        }
        start()
        waitForText("忘记密码")
        type("用户名", " alice ")
        type("密码", " pw 1")
        // An unreachable server shows its error on the page and the next try goes through.
        click("登录")
        waitForText("unexpected end of stream", substring = true)
        reachable = true
        click("登录")
        waitForText("你好，alice")
        val sent = body("POST api/auth/login")
        assertEquals("alice", sent.getString("username"))
        assertEquals(" pw 1", sent.getString("password"))
    }

    @Test
    fun invalidInputIsRefusedBeforeAnyRequest() {
        serveCaptcha()
        openSmsLogin()
        type("手机号", "12345678901")
        click("发送验证码")
        waitForText("手机号格式不正确")
        compose.onNodeWithText("手机号").performTextReplacement("13800138000")
        click("发送验证码")
        waitForText("请输入图形验证码")

        click("密码登录")
        click("登录")
        waitForText("请输入账号和密码")

        click("注册")
        type("用户名", "ab")
        type("密码", "12345")
        click("注册", 1)
        waitForText("用户名至少 3 个字符")
        compose.onNodeWithText("用户名").performTextReplacement("abc")
        click("注册", 1)
        waitForText("密码至少 6 位")

        for (route in listOf("POST api/auth/login", "POST api/auth/sms/send", "POST api/auth/register")) {
            assertTrue(route, TestBackend.requestsTo(route).isEmpty())
        }
    }

    @Test
    fun smsCodeIsSentWithCaptchaAndLogsIn() {
        serveCaptcha()
        TestBackend.on("POST api/auth/sms/send") { TestBackend.ok() }
        TestBackend.on("POST api/auth/sms/login") { loginData("sam") }
        openSmsLogin()
        type("手机号", "13800138000")
        type("图形验证码", "ab12")
        click("发送验证码")
        waitForText("60s")
        val sent = body("POST api/auth/sms/send")
        assertEquals("13800138000", sent.getString("phone"))
        assertEquals("login", sent.getString("code_type"))
        assertEquals("ab12", sent.getString("captcha"))
        assertEquals("c1", sent.getString("captcha_id"))

        type("短信验证码", "654321")
        click("登录")
        waitForText("你好，sam")
        val login = body("POST api/auth/sms/login")
        assertEquals("13800138000", login.getString("phone"))
        assertEquals("654321", login.getString("code"))
    }

    @Test
    fun refusedSmsSendShowsServerMessageAndLoadsNewCaptcha() {
        serveCaptcha()
        TestBackend.on("POST api/auth/sms/send") { TestBackend.refused("图形验证码错误") }
        openSmsLogin()
        type("手机号", "13800138000")
        type("图形验证码", "zz")
        click("发送验证码")
        waitForText("图形验证码错误")
        // A refused send asks for a fresh captcha (waitForIdle lets the answers reach the page).
        compose.waitUntil(10_000) { compose.waitForIdle(); TestBackend.requestsTo("GET api/auth/captcha").size == 2 }
        waitForText("图形验证码错误")
    }

    @Test
    fun registrationRegistersThenLogsIn() {
        TestBackend.on("POST api/auth/register") { TestBackend.ok() }
        TestBackend.on("POST api/auth/login") { loginData("bob") }
        start()
        click("注册")
        type("用户名", "bob")
        type("密码", "secret1")
        type("手机号（选填）", "13900139000")
        click("注册", 1)
        waitForText("你好，bob")
        val reg = body("POST api/auth/register")
        assertEquals("bob", reg.getString("username"))
        assertEquals("secret1", reg.getString("password"))
        assertEquals("13900139000", reg.getString("phone"))
        assertEquals("secret1", body("POST api/auth/login").getString("password"))
        val paths = TestBackend.requests.map { it.path }.filter { it!!.endsWith("register") || it.endsWith("login") }
        assertEquals(listOf("/api/auth/register", "/api/auth/login"), paths)
    }

    @Test
    fun passwordResetReturnsToLoginWithNotice() {
        serveCaptcha()
        TestBackend.on("POST api/auth/sms/send") { TestBackend.ok() }
        TestBackend.on("POST api/auth/password/reset") { TestBackend.ok() }
        start()
        click("忘记密码")
        waitForDescription("图形验证码图片")
        type("手机号", "13800138000")
        type("图形验证码", "ab12")
        click("发送重置验证码")
        waitForText("新密码")
        val sent = body("POST api/auth/sms/send")
        assertEquals("reset", sent.getString("code_type"))
        assertEquals("c1", sent.getString("captcha_id"))

        type("短信验证码", "111222")
        type("新密码", "newpass1")
        click("重置密码")
        waitForText("密码已重置，请用新密码登录")
        compose.onNodeWithText("忘记密码").assertExists()
        val reset = body("POST api/auth/password/reset")
        assertEquals("13800138000", reset.getString("phone"))
        assertEquals("111222", reset.getString("code"))
        assertEquals("newpass1", reset.getString("password"))
    }

    @Test
    fun wechatAnswerLogsInAndCancelShowsError() {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
            signatures = arrayOf(Signature("00"))
        })
        TestBackend.on("POST api/auth/wechat/mobile") { loginData("wei") }
        serveCaptcha()
        start()
        // The captcha loads at start; a late failure of it would overwrite the error shown below.
        click("短信登录")
        waitForDescription("图形验证码图片")
        fun answer(err: Int) {
            click("微信登录")
            Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
                .onResp(SendAuth.Resp().apply { errCode = err; code = "wx-code" })
        }
        answer(BaseResp.ErrCode.ERR_USER_CANCEL)
        waitForText("用户取消授权")
        assertTrue(TestBackend.requestsTo("POST api/auth/wechat/mobile").isEmpty())

        answer(BaseResp.ErrCode.ERR_OK)
        waitForText("你好，wei")
        assertEquals("wx-code", body("POST api/auth/wechat/mobile").getString("code"))
    }
}
