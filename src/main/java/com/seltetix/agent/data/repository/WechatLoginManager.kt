/*
 * Wraps the WeChat OpenSDK so a screen can ask for an OAuth authorization code and get the outcome
 * through a one-shot callback, the authState flow, or both. init must run first: it keeps the
 * application context used by the install check, and it creates and registers the IWXAPI object
 * once. login stores the caller's callback and sends a SendAuth request. onAuthSuccess and
 * onAuthCancel deliver the outcome: they invoke and clear that callback, then publish to
 * authState.
 */
package com.seltetix.agent.data.repository

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 微信登录管理器（单例）
 * 封装微信 SDK 的初始化、授权请求、回调处理
 */
object WechatLoginManager {

    private const val TAG = "WechatLoginManager"
    private const val APP_ID = "YOUR_WECHAT_APP_ID"
    private const val SCOPE = "snsapi_userinfo"

    private var api: IWXAPI? = null
    /**
     * Holds only one pending caller, so a second login before any result replaces the first, and
     * only the newest caller is notified.
     */
    private var callback: ((code: String?, error: String?) -> Unit)? = null
    private var appContext: Context? = null

    // 授权结果 StateFlow
    data class WechatAuthResult(val code: String? = null, val error: String? = null, val cancelled: Boolean = false)
    /**
     * Starts as null so collectors can tell that no attempt has finished yet, and it keeps the
     * last result until a new one replaces it.
     */
    private val _authState = MutableStateFlow<WechatAuthResult?>(null)
    val authState: StateFlow<WechatAuthResult?> = _authState

    /**
     * 初始化微信 SDK
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        // Repeated init calls refresh appContext but create and register the API object only once.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, APP_ID, true)
            api?.registerApp(APP_ID)
        }
    }

    /**
     * 检查微信是否已安装
     */
    fun isWechatInstalled(): Boolean {
        val pm = appContext?.packageManager ?: return false
        return try {
            // getPackageInfo throws when the package is absent, and the catch turns that into
            // false; before init, the null appContext also gives false.
            pm.getPackageInfo("com.tencent.mm", 0) != null
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 发起微信登录授权
     * @param activity 当前 Activity（用于跳转微信）
     * @param onResult 授权结果回调 (code, error)
     */
    fun login(activity: Activity, onResult: (code: String?, error: String?) -> Unit) {
        if (api == null) {
            onResult(null, "微信 SDK 未初始化")
            return
        }
        if (!isWechatInstalled()) {
            onResult(null, "未安装微信，请先安装微信")
            return
        }

        // The callback is stored only after both checks pass, so an early failure leaves any
        // earlier pending callback in place.
        callback = onResult

        val req = SendAuth.Req()
        req.scope = SCOPE
        // The millisecond suffix makes each request's state value differ from the previous one.
        req.state = "ai_agent_login_${System.currentTimeMillis()}"
        api?.sendReq(req)
    }

    /**
     * 转发 IWXAPI handleIntent（在 Activity 中调用）
     */
    fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler) {
        api?.handleIntent(intent, handler)
    }

    /**
     * 授权成功回调
     */
    fun onAuthSuccess(code: String) {
        Log.d(TAG, "onAuthSuccess: code=${code.take(10)}... callback=${callback != null}")
        callback?.invoke(code, null)
        // The callback runs before the flow update and is cleared afterwards, so a repeated
        // success call only updates the flow.
        _authState.value = WechatAuthResult(code = code)
        callback = null
    }

    /**
     * 直接更新 authState
     */
    fun updateAuthState(code: String) {
        // Unlike onAuthSuccess, this leaves the pending callback untouched.
        _authState.value = WechatAuthResult(code = code)
    }

    /**
     * 授权取消/失败回调
     */
    fun onAuthCancel(error: String) {
        Log.d(TAG, "onAuthCancel: error=$error callback=${callback != null}")
        callback?.invoke(null, error)
        // cancelled is set to true for failures as well as cancellations.
        _authState.value = WechatAuthResult(error = error, cancelled = true)
        callback = null
    }
}
