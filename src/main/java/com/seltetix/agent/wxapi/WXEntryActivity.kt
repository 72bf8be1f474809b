package com.seltetix.agent.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.seltetix.agent.data.repository.WechatLoginManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * The WeChat app answers an authorization request by starting this activity; the SDK requires
 * the class name `<package>.wxapi.WXEntryActivity`. The intent is handed to the SDK, which calls
 * onResp with a SendAuth.Resp, and the result goes on to WechatLoginManager.
 *
 * The WeChat app itself does not run here: a test or the README's stand-in delivers a
 * SendAuth.Resp to onResp directly.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WechatLoginManager.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        WechatLoginManager.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        // Requests from WeChat are not used by this app.
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // SDK fields are plain Java fields, so they are read into locals before checking.
        val code = (resp as? SendAuth.Resp)?.code
        if (resp != null && resp.errCode == BaseResp.ErrCode.ERR_OK && code != null) {
            WechatLoginManager.onAuthSuccess(code)
        } else {
            val errStr = resp?.errStr
            val message = when {
                !errStr.isNullOrEmpty() -> errStr
                resp?.errCode == BaseResp.ErrCode.ERR_USER_CANCEL -> "用户取消授权"
                resp?.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED -> "用户拒绝授权"
                else -> "微信授权失败"
            }
            WechatLoginManager.onAuthCancel(message)
        }
        finish()
    }
}
