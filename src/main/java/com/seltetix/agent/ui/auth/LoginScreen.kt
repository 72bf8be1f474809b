/*
 * Compose login page whose text fields live in local remembered state, while every request,
 * loading flag, captcha image and message comes from LoginViewModel. The tab index picks password
 * login, SMS login or registration; showReset swaps all of that for a two-step reset form whose
 * step is read from uiState.resetStep. Captcha-protected actions pass the typed captcha together
 * with uiState.captchaId, so a captcha must have loaded first. WeChat login goes through
 * WechatLoginManager, whose code or error is fed back into the view model.
 */
package com.seltetix.agent.ui.auth

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.seltetix.agent.data.repository.WechatLoginManager

/**
 * The order sets the tab indices used by the when below: 0 is password, 1 is SMS and anything else
 * is registration.
 */
private val LOGIN_TABS = listOf("密码登录", "短信登录", "注册")

/**
 * Login page: password login, SMS login, registration, password reset and WeChat login. All
 * results come back through LoginViewModel's state; onLoginSuccess runs once isLoggedIn is true.
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    // viewModel() keeps one instance per owner across recompositions, while the remembered field
    // values below start over when the activity is recreated.
    val viewModel: LoginViewModel = viewModel()
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Field values are kept here so they survive switching between tabs and reset steps.
    var tab by remember { mutableIntStateOf(0) }
    var showReset by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // phone, captcha and smsCode are shared by the SMS tab and the reset form, so a value typed in
    // one is prefilled in the other.
    var phone by remember { mutableStateOf("") }
    var captcha by remember { mutableStateOf("") }
    var smsCode by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // Kept apart from phone, so the optional number on the register tab never goes into an SMS or
    // reset request.
    var registerPhone by remember { mutableStateOf("") }
    // Seeded with the step at first composition, so the effect below compares against a real
    // previous value.
    var previousResetStep by remember { mutableIntStateOf(uiState.resetStep) }

    LaunchedEffect(uiState.isLoggedIn) {
        // Keyed on the flag, so the callback fires once per change to true, not on every
        // recomposition.
        if (uiState.isLoggedIn) onLoginSuccess()
    }
    // One captcha is fetched when the screen first enters composition; later ones are fetched only
    // on tap.
    LaunchedEffect(Unit) { viewModel.loadCaptcha() }
    // A successful reset replaces the state with step 0, so a move from 2 to 0 closes the form
    // and leaves the success notice in error on the login form.
    LaunchedEffect(uiState.resetStep) {
        val step = uiState.resetStep
        // Only the change from 2 to 0 closes the form; any other change just records the new step.
        if (previousResetStep == 2 && step == 0) showReset = false
        previousResetStep = step
    }

    // Every action button is disabled while a request runs, so a second tap cannot start another
    // request.
    val enabled = !uiState.isLoading
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "登录",
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.semantics { heading() },
        )
        if (showReset) {
            // Any step other than 2 shows the first step; once the view model reaches 2, the form
            // switches to code and new password entry.
            if (uiState.resetStep != 2) {
                LabeledField(phone, { phone = it }, "手机号")
                CaptchaRow(captcha, { captcha = it }, uiState, onRefresh = viewModel::loadCaptcha)
                // A missing captcha id is sent as an empty string rather than blocking the tap.
                Button(
                    onClick = { viewModel.sendResetCode(phone, captcha, uiState.captchaId ?: "") },
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("发送重置验证码") }
            } else {
                LabeledField(smsCode, { smsCode = it }, "短信验证码")
                LabeledField(newPassword, { newPassword = it }, "新密码", password = true)
                // Sends the phone number from the first step, which is no longer shown here.
                Button(
                    onClick = { viewModel.resetPassword(phone, smsCode, newPassword) },
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("重置密码") }
            }
            // Clears the view model's reset progress as well as the local flag.
            TextButton(onClick = {
                viewModel.closeReset()
                showReset = false
            }) { Text("返回登录") }
        } else {
            // Mode switch: the current mode is a filled button, the others are text buttons.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the current tab reassigns the same index, which changes nothing.
                LOGIN_TABS.forEachIndexed { index, title ->
                    val modifier = Modifier.semantics { selected = tab == index }
                    if (tab == index) {
                        Button(onClick = { tab = index }, modifier = modifier) { Text(title) }
                    } else {
                        TextButton(onClick = { tab = index }, modifier = modifier) { Text(title) }
                    }
                }
            }
            when (tab) {
                0 -> {
                    LabeledField(username, { username = it }, "用户名")
                    LabeledField(password, { password = it }, "密码", password = true)
                    Button(
                        onClick = { viewModel.login(username, password) },
                        enabled = enabled,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("登录") }
                    // Opens the reset form without touching tab, so closing it returns to password
                    // login.
                    TextButton(onClick = { showReset = true }) { Text("忘记密码") }
                }
                1 -> {
                    LabeledField(phone, { phone = it }, "手机号")
                    CaptchaRow(captcha, { captcha = it }, uiState, onRefresh = viewModel::loadCaptcha)
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        LabeledField(smsCode, { smsCode = it }, "短信验证码", Modifier.weight(1f))
                        // Read on each composition; the label shows the remaining seconds until
                        // the view model brings the count down to 0.
                        val countdown = uiState.smsCountdown
                        // Disabled while counting down or while any request is loading; a value of
                        // zero or less enables it again.
                        TextButton(
                            onClick = { viewModel.sendSmsCode(phone, captcha, uiState.captchaId ?: "") },
                            enabled = enabled && countdown <= 0,
                        ) { Text(if (countdown > 0) "${countdown}s" else "发送验证码") }
                    }
                    // Sends only phone and code; the captcha was used when the code was requested.
                    Button(
                        onClick = { viewModel.smsLogin(phone, smsCode) },
                        enabled = enabled,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("登录") }
                }
                else -> {
                    LabeledField(username, { username = it }, "用户名")
                    LabeledField(password, { password = it }, "密码", password = true)
                    // Passed as typed, so an untouched field sends an empty string.
                    LabeledField(registerPhone, { registerPhone = it }, "手机号（选填）")
                    Button(
                        onClick = { viewModel.register(username, password, registerPhone) },
                        enabled = enabled,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("注册") }
                }
            }
            // Sits under every tab, so WeChat login is offered in all three modes but not in the
            // reset form.
            OutlinedButton(
                onClick = {
                    val activity = context.findActivity()
                    if (activity == null) {
                        // WechatLoginManager.login needs an Activity; when none is found, the
                        // failure is reported through the normal error text.
                        viewModel.notifyError("微信登录失败")
                    } else {
                        // The callback may arrive on another thread; the view model only writes a StateFlow.
                        WechatLoginManager.login(activity) { code, error ->
                            if (code != null) viewModel.wechatLogin(code) else viewModel.notifyError(error ?: "微信登录失败")
                        }
                    }
                },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("微信登录") }
        }
        // error also carries the success notice after a password reset.
        uiState.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        if (uiState.isLoading) {
            // The spinner is added below the form rather than covering it; input is blocked
            // through enabled instead.
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
        }
    }
}

/**
 * Single-line outlined field; password masks the input. The default modifier fills the width, so
 * callers that pass their own modifier must size it themselves, as the weighted rows do.
 */
@Composable
private fun LabeledField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    password: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = modifier,
    )
}

/**
 * Captcha input next to the captcha image; tapping the image loads a new one. Used by SMS login
 * and by the password reset form.
 */
@Composable
private fun CaptchaRow(
    captcha: String,
    onCaptchaChange: (String) -> Unit,
    uiState: LoginUiState,
    onRefresh: () -> Unit,
) {
    val png = uiState.captchaPng
    // Decoded once per captcha string; a bad string gives null and the retry button.
    val bitmap = remember(png) {
        png?.let {
            runCatching {
                // Strips an optional data-URL prefix, so both raw base64 and data URLs decode.
                val bytes = Base64.decode(it.removePrefix("data:image/png;base64,"), Base64.DEFAULT)
                // decodeByteArray returns null for bytes that are not an image, and runCatching
                // covers the IllegalArgumentException that Base64.decode throws on bad input.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        LabeledField(captcha, onCaptchaChange, "图形验证码", Modifier.weight(1f))
        // Fixed size, so the row does not jump between spinner, image and retry button.
        Box(modifier = Modifier.width(120.dp).height(48.dp), contentAlignment = Alignment.Center) {
            when {
                // Loading takes priority over an old bitmap, so the stale image is hidden while a
                // new one is fetched.
                uiState.captchaLoading -> CircularProgressIndicator(modifier = Modifier.size(24.dp))
                bitmap != null -> Image(
                    bitmap = bitmap,
                    contentDescription = "图形验证码图片",
                    modifier = Modifier.fillMaxSize().clickable { onRefresh() },
                )
                else -> TextButton(onClick = onRefresh) { Text("获取验证码") }
            }
        }
    }
}

// Unwraps ContextWrappers until the hosting Activity is found.
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
