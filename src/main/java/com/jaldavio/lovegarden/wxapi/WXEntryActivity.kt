/*
 * Receives WeChat SDK callbacks in a short-lived activity. onCreate and onNewIntent pass the
 * incoming intent to the shared WeChatManager API, which calls back onReq or onResp here. A
 * successful sign-in response hands its auth code to WeChatManager.loginWXResp, and every onReq or
 * onResp path ends by finishing the activity.
 */
package com.jaldavio.lovegarden.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.jaldavio.lib.wechat.R
import com.jaldavio.lib.wechat.WeChatManager
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Errors from handleIntent are only printed, so the activity stays open if no callback
        // follows. onNewIntent has no such guard.
        try {
            WeChatManager.get().api.handleIntent(intent,this)
        }catch (e:Exception){
            e.printStackTrace()
        }

    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest intent before that intent is handled.
        setIntent(intent)
        WeChatManager.get().api.handleIntent(intent,this)
    }
    override fun onReq(req: BaseReq) {
        when (req.type){
            ConstantsAPI.COMMAND_LAUNCH_BY_WX->{
            }
        }
        finish()
    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_SENDAUTH){
            val result = when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    // The cast holds because the type check above limits this branch to send-auth
                    // responses, whose success carries the code.
                    val code = (resp as SendAuth.Resp).code
                    WeChatManager.get().loginWXResp(this,code)
                    R.string.errcode_success

                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> R.string.errcode_cancel
                BaseResp.ErrCode.ERR_AUTH_DENIED -> R.string.errcode_deny
                BaseResp.ErrCode.ERR_UNSUPPORT -> R.string.errcode_unsupported
                else -> R.string.errcode_unknown
            }
        }

        finish()
    }

}
