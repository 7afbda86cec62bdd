package com.jaldavio.lovegarden

import com.jaldavio.lib.wechat.WeChatManager
import com.jaldavio.lovegarden.wxapi.WXEntryActivity
import com.jaldavio.lovegarden.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WeChatTest : AppTestSupport() {
    private val requests = mutableListOf<BaseReq>()

    /** WeChat as if installed on the device; what the app sends it is kept. */
    private fun installWeChat() {
        WeChatManager.get().api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            when (method.name) {
                "isWXAppInstalled" -> true
                "sendReq" -> requests.add(args[0] as BaseReq)
                else -> null
            }
        } as IWXAPI
    }

    private fun pay(result: String) =
        engine.callFromGame("TTPayAndroid", JSONObject().put("type", "wx").put("paydata", "").put("result", result).toString())

    @Test
    fun loginWithoutWeChatToastsAndTheEntryHandsTheResponseToWeChatManager() {
        startMain()
        engine.callFromGame("TTGetUserInfo", "wx")
        waitFor { ShadowToast.getTextOfLatestToast() == "没有安装微信！" }

        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "c0de" })
        assertTrue(entry.isFinishing)
        // The code goes on to WeChat's token server, which this machine does not serve.
        waitFor { logs("WeChatManager").any { it.startsWith("loginWXResp onFailure") } }
    }

    @Test
    fun payWithoutWeChatAnswersCode4() {
        startMain()
        pay("{}")
        waitFor { """{"isSucceed":false,"code":4,"errMsg":"没有安装微信"}""" in sent("TTPayAndroid-js") }
    }

    @Test
    fun payDataWithRetcodeOrBrokenAnswersCode5AndGoodDataReachesWeChat() {
        startMain()
        installWeChat()
        val badData = """{"isSucceed":false,"code":5,"errMsg":"支付数据错误！"}"""
        pay("""{"retcode":-1,"retmsg":"expired"}""")
        waitFor { badData in sent("TTPayAndroid-js") }
        engine.sentToGame.clear()
        pay("not json")
        waitFor { badData in sent("TTPayAndroid-js") }

        val keys = listOf("appid", "partnerid", "prepayid", "noncestr", "timestamp", "package", "sign")
        pay(JSONObject(keys.associateWith { "v-$it" }).toString())
        waitFor { requests.isNotEmpty() }
        assertEquals("v-prepayid", (requests.last() as PayReq).prepayId)
        assertEquals("v-package", (requests.last() as PayReq).packageValue)
    }

    @Test
    fun payEntryMapsWeChatErrCodesAndFinishes() {
        startMain()
        for ((errCode, answer) in listOf(
            0 to """{"isSucceed":true}""",
            -1 to """{"isSucceed":false,"code":1,"errMsg":"支付失败"}""",
            -2 to """{"isSucceed":false,"code":2,"errMsg":"用户取消"}""",
            -5 to """{"isSucceed":false,"code":3,"errMsg":"未知错误"}"""
        )) {
            val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
            entry.onResp(PayResp().apply { this.errCode = errCode })
            assertTrue(entry.isFinishing)
            waitFor { answer in sent("TTPayAndroid-js") }
        }
    }
}
