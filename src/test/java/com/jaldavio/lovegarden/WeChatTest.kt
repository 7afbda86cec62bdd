package com.jaldavio.lovegarden

import com.jaldavio.common.getStringForKey
import com.jaldavio.common.setStringForKey
import com.jaldavio.lib.wechat.WeChatManager
import com.jaldavio.lovegarden.wxapi.WXEntryActivity
import com.jaldavio.lovegarden.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import wechat.signin.WeChatSignInServer
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WeChatTest : AppTestSupport() {
    /**
     * Every BaseReq the app passes to sendReq once installWeChat ran; tests compare its size to
     * tell whether WeChat was asked again.
     */
    private val requests = mutableListOf<BaseReq>()

    /** WeChat as if installed on the device; what the app sends it is kept. */
    private fun installWeChat() {
        // The proxy answers only these three methods, and every other call returns null; sendReq
        // returns the list's add result, which is true.
        WeChatManager.get().api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            when (method.name) {
                "isWXAppInstalled" -> true
                "handleIntent" -> false
                "sendReq" -> requests.add(args[0] as BaseReq)
                else -> null
            }
        } as IWXAPI
    }

    /**
     * The empty paydata shows the WeChat order fields travel in result, as a JSON string.
     */
    private fun pay(result: String) =
        engine.callFromGame("TTPayAndroid", JSONObject().put("type", "wx").put("paydata", "").put("result", result).toString())

    /** WeChat hands the app's entry activity the login's answer. */
    private fun answerLogin(code: String) {
        // A fresh activity is built for each answer because the assertion below requires it to be
        // finishing afterwards.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; this.code = code })
        assertTrue(entry.isFinishing)
    }

    /**
     * Each message the app has sent for TTGetUserInfo, parsed; the list only grows until
     * sentToGame is cleared.
     */
    private fun userInfoAnswers() = sent("TTGetUserInfo-js").map { JSONObject(it) }

    @Test
    fun loginWithoutWeChatToastsAndEachFailedSignInAnswersCode1() {
        val main = startMain().get()
        engine.callFromGame("TTGetUserInfo", "wx")
        // installWeChat is not called here, so the login stops at the toast and sends no answer.
        waitFor { ShadowToast.getTextOfLatestToast() == "没有安装微信！" }

        // Counts failed answers so far, so each waitFor below expects the running total.
        val failed = { userInfoAnswers().count { it.getInt("code") == 1 && it.getString("errMsg") == "验证登录失败" } }
        // The server never issued this code, so the exchange gets error 40029.
        answerLogin("not-issued")
        waitFor { failed() == 1 }
        // WeChat's server out of reach, then behind a gateway that answers with an HTML page:
        // the code's exchange and a stored token's profile each fail once.
        setStringForKey(main, "openid", "openid-1")
        try {
            for ((n, outage) in listOf(
                MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST),
                MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>")
            ).withIndex()) {
                WeChatSignInServer.outage = outage
                answerLogin("code-$n")
                // Worked totals: with n = 0 the code fails to 2 and the stored token's profile to
                // 3; with n = 1 they reach 4 and then 5.
                waitFor { failed() == 2 + 2 * n }
                setStringForKey(main, "access_token", "token-$n")
                engine.callFromGame("TTGetUserInfo", "wx")
                waitFor { failed() == 3 + 2 * n }
            }
        } finally {
            // The server lives once per JVM, so an outage left set would fail every later sign-in.
            WeChatSignInServer.outage = null
        }
    }

    @Test
    fun loginGoesCodeTokenProfileAndTheStoredTokenStraightToTheProfile() {
        val main = startMain().get()
        installWeChat()
        engine.callFromGame("TTGetUserInfo", "wx")
        waitFor { requests.any { it is SendAuth.Req } }
        val user = WeChatSignInServer.User("小园丁", 2, "广东", "深圳", "中国", "https://example.com/head.png")
        // authorize keeps the user and returns a one-use code, which the app exchanges for tokens
        // and then a profile.
        answerLogin(WeChatSignInServer.authorize(user))
        waitFor { userInfoAnswers().isNotEmpty() }
        val info = userInfoAnswers().last()
        assertEquals(1, info.getInt("code"))
        assertEquals("小园丁", info.getString("nickName"))
        assertEquals(2, info.getInt("gender"))
        assertEquals("https://example.com/head.png", info.getString("avatarUrl"))
        // The answer's ids must match what the login stored in preferences.
        assertEquals(getStringForKey(main, "openid", ""), info.getString("h5game_openid"))
        assertEquals(getStringForKey(main, "access_token", ""), info.getString("h5sdk_sessionid"))
        assertTrue(getStringForKey(main, "refresh_token", "").isNotEmpty())

        val authRequests = requests.size
        engine.sentToGame.clear()
        // With a valid stored token the app goes straight to /sns/userinfo, so requests must not
        // grow.
        engine.callFromGame("TTGetUserInfo", "wx")
        waitFor { userInfoAnswers().any { it.getString("nickName") == "小园丁" } }
        assertEquals(authRequests, requests.size)

        // A stored token the server no longer knows asks WeChat again.
        setStringForKey(main, "access_token", "expired")
        engine.callFromGame("TTGetUserInfo", "wx")
        waitFor { requests.size > authRequests }
    }

    @Test
    fun payWithoutWeChatAnswersCode4() {
        startMain()
        pay("{}")
        // Without installWeChat, pay answers code 4 and never reaches WeChat.
        waitFor { """{"isSucceed":false,"code":4,"errMsg":"没有安装微信"}""" in sent("TTPayAndroid-js") }
    }

    @Test
    fun payDataWithRetcodeOrBrokenAnswersCode5AndGoodDataReachesWeChat() {
        startMain()
        installWeChat()
        val badData = """{"isSucceed":false,"code":5,"errMsg":"支付数据错误！"}"""
        // A retcode in the data and unparsable data both answer code 5; clearing in between keeps
        // the second wait from passing on the first answer.
        pay("""{"retcode":-1,"retmsg":"expired"}""")
        waitFor { badData in sent("TTPayAndroid-js") }
        engine.sentToGame.clear()
        pay("not json")
        waitFor { badData in sent("TTPayAndroid-js") }

        val keys = listOf("appid", "partnerid", "prepayid", "noncestr", "timestamp", "package", "sign")
        // Each field is set to "v-" plus its key, so the PayReq shows which value landed where.
        pay(JSONObject(keys.associateWith { "v-$it" }).toString())
        waitFor { requests.isNotEmpty() }
        assertEquals("v-prepayid", (requests.last() as PayReq).prepayId)
        assertEquals("v-package", (requests.last() as PayReq).packageValue)
    }

    @Test
    fun payEntryMapsWeChatErrCodesAndFinishes() {
        startMain()
        // Zero is success; -1 and -2 map to codes 1 and 2, and -5 checks that a code outside those
        // maps to 3.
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
