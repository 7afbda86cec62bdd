/*
 * Receives WeChat pay results. The incoming intent goes to the shared WeChatManager API, which
 * calls onResp, and a pay-type response becomes either paySuccess or payError on WeChatManager.
 * The activity finishes after every response, whether it is a pay response or not.
 */
package com.jaldavio.lovegarden.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.jaldavio.lib.wechat.WeChatManager
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : Activity(),IWXAPIEventHandler{
    companion object {
        private val TAG = WXPayEntryActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike the sign-in entry activity, this call has no try block, so an exception from
        // handleIntent propagates out of onCreate.
        WeChatManager.get().api.handleIntent(intent,this)

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        WeChatManager.get().api.handleIntent(intent,this)
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        // The error code is logged for every response type, before the pay-type check.
        Log.d(TAG, "onPayFinish, errCode = " + resp.errCode)
        if(resp.type == ConstantsAPI.COMMAND_PAY_BY_WX){
            // ERR_OK is success. ERR_COMM maps to code 1 (failed), ERR_USER_CANCEL to code 2 (user
            // cancelled), and any other value to code 3.
            when(resp.errCode){
                BaseResp.ErrCode.ERR_OK->WeChatManager.get().paySuccess()
                BaseResp.ErrCode.ERR_COMM->WeChatManager.get().payError(1,"支付失败")
                BaseResp.ErrCode.ERR_USER_CANCEL->WeChatManager.get().payError(2,"用户取消")
                else->WeChatManager.get().payError(3,"未知错误")
            }
        }
        // finish also runs for responses that are not pay responses, so no response leaves this
        // activity open.
        finish()
    }
}
