/*
 * Wraps the WeChat OpenSDK for login and payment behind one lazily created shared instance. init
 * must run first: it creates the lateinit api and subscribes, with no lifecycle owner, to
 * LoginWeChat and PayWeChat events, which route to loginWeiXin and prepayWeixin until destroy
 * removes them. Login either reuses tokens saved in key-value storage or sends an authorization
 * request, whose code loginWXResp exchanges for tokens before the profile is fetched. Login
 * outcomes fill the LoginUserInfo singleton and are announced by posting null on GetUserInfo,
 * while payment outcomes are posted as PayResult events.
 */
package com.jaldavio.lib.wechat

import android.app.Activity
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.Observer

import com.google.gson.Gson
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jaldavio.common.getStringForKey
import com.jaldavio.common.setStringForKey
import com.jaldavio.common.bean.LoginUserInfo
import com.jaldavio.common.bean.PayInfo
import com.jaldavio.common.event.LoginWeChat
import com.jaldavio.common.event.PayResult
import com.jaldavio.common.event.PayWeChat
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class WeChatManager private constructor() {
    /**
     * One client serves every token and profile request; enqueue runs their callbacks on OkHttp
     * worker threads, not the main thread.
     */
    private val client = OkHttpClient.Builder().build()
    private val gson = Gson()
    /**
     * Assigned only by init, so any login or pay call made earlier throws because the property is
     * still uninitialized.
     */
    lateinit var api: IWXAPI
    private var payData: String? = null

    /**
     * Kept as fields so destroy can remove exactly the observer instances init added.
     */
    private val loginObserver = Observer<LoginWeChat> {
        loginWeiXin(it.activity)
    }

    private val payObserver = Observer<PayWeChat> {
        prepayWeixin(it.activity, it.payData, it.result)
    }

    // 观察者只有一组：重复 init 先移除再注册
    fun init(activity: Activity) {
        api = WXAPIFactory.createWXAPI(activity, APP_ID, false)
        api.registerApp(APP_ID)

        destroy()
        LiveEventBus.get(LoginWeChat::class.java).observeForever(loginObserver)

        LiveEventBus.get(PayWeChat::class.java).observeForever(payObserver)
    }

    /**
     * Removes only the two observers; api stays registered and usable.
     */
    fun destroy() {
        LiveEventBus.get(LoginWeChat::class.java).removeObserver(loginObserver)
        LiveEventBus.get(PayWeChat::class.java).removeObserver(payObserver)
    }

    /**
     * Saved tokens take priority: with both access_token and openid stored, the profile is
     * requested directly, and refresh_token is only checked for the log. Otherwise WeChat must be
     * installed to send an authorization request; without it, loginError reports code 0.
     */
    fun loginWeiXin(activity: Activity) {
        val access_token = getStringForKey(activity, "access_token", "")
        val refresh_token = getStringForKey(activity, "refresh_token", "")
        val openid = getStringForKey(activity, "openid", "")
        Log.d(TAG, "登录信息access_token:" + (if (access_token == "") "" else "***") + "refresh_token:" + (if (refresh_token == "") "" else "***") + "openid:" + openid);
        if (access_token != "" && openid != "") {
            reqUserInfo(access_token, openid)
            Log.d(TAG, "非:");
        } else if (api.isWXAppInstalled) {
            loginWX()
            Log.d(TAG, "正常登录:");
        } else {
            Log.d(TAG, "没有安装微信！");
            loginError(0, "没有安装微信！");
        }
    }


    /**
     * The snsapi_userinfo scope lets the resulting token read the profile; sendReq returns before
     * the user answers, and the code comes back through the SDK's response handling.
     */
    private fun loginWX() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "none"
        api.sendReq(req)
    }

    /**
     * Exchanges an authorization code for tokens. An errcode reply, a network failure or malformed
     * JSON ends in loginError code 1, while a null body only logs and returns. On success, the
     * three tokens are saved under the keys loginWeiXin reads, and reqUserInfo continues the
     * chain.
     */
    fun loginWXResp(activity: Activity, code: String) {
        val getTokenURL = String.format(
            "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
            APP_ID, AppSecret, code
        )


        val request = Request.Builder()
            .get()
            .url(getTokenURL)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d(TAG, "loginWXResp onFailure: $e")
                loginError(1, "验证登录失败")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val result = response.body?.string()
                if (result == null) {
                    Log.d(TAG, "loginWXResp onFailure")
                    return
                }
                try {
                    val t = JSONObject(result)
                    if (t.has("errcode")) {
                        Log.d(TAG, "认证失败:" + t.get("errcode"))
                        loginError(1, "验证登录失败")
                    } else {
                        val token = t.getString("access_token")
                        val refreshToken = t.getString("refresh_token")
                        val openid = t.getString("openid")
                        setStringForKey(activity, "access_token", token)
                        setStringForKey(activity, "refresh_token", refreshToken)
                        setStringForKey(activity, "openid", openid)
                        reqUserInfo(token, openid)
                    }
                } catch (e: JSONException) {
                    Log.d(TAG, e.toString())
                    loginError(1, "验证登录失败")
                }
            }
        })

    }

    /**
     * An errcode reply restarts authorization through loginWX instead of reporting an error. A
     * good reply fills LoginUserInfo with code 1, an empty errMsg, the openid and token and the
     * profile fields, then calls loginSuccess.
     */
    private fun reqUserInfo(token: String, openid: String) {
        val userInfoURL =
            "https://api.weixin.qq.com/sns/userinfo?access_token=$token&openid=$openid"
        val request = Request.Builder().get().url(userInfoURL).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d(TAG, "Req_UserInfo onFailure: $e")
                loginError(1, "验证登录失败")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val userInfo = response.body?.string()
                if (userInfo == null) {
                    Log.d(TAG, "Req_UserInfo onFailure")
                    return
                }
                try {
                    val t = JSONObject(userInfo)
                    if (t.has("errcode")) {
                        loginWX()
                    } else {
                        LoginUserInfo.get().code = 1
                        LoginUserInfo.get().errMsg = ""
                        LoginUserInfo.get().h5game_openid = openid
                        LoginUserInfo.get().h5sdk_sessionid = token
                        LoginUserInfo.get().nickName = t.getString("nickname")
                        LoginUserInfo.get().gender = t.getInt("sex")
                        LoginUserInfo.get().province = t.getString("province")
                        LoginUserInfo.get().city = t.getString("city")
                        LoginUserInfo.get().country = t.getString("country")
                        LoginUserInfo.get().avatarUrl = t.getString("headimgurl")
                        loginSuccess()
                    }
                } catch (e: JSONException) {
                    Log.d(TAG, e.toString())
                    loginError(1, "验证登录失败")
                }
            }
        })
    }
    
    /**
     * Success and failure share the GetUserInfo channel with a null payload; listeners tell them
     * apart by LoginUserInfo's code and errMsg.
     */
    private fun loginSuccess() {
        LiveEventBus.get<Void>("GetUserInfo").post(null)
    }

    /**
     * Codes used here: 0 when WeChat is not installed, 1 for any token or profile failure.
     */
    private fun loginError(code: Int, msg: String) {
        LoginUserInfo.get().errMsg = msg
        LoginUserInfo.get().code = code
        LiveEventBus.get<Void>("GetUserInfo").post(null)
    }

    /**
     * result must hold the signed order JSON. A null result throws at the !!, and like malformed
     * JSON or a missing key, it is caught and reported as payError 5.
     */
    fun prepayWeixin(activity: Activity, payData: String?, result: String?) {
        // Without WeChat installed, a toast is shown and code 4 is posted before any parsing.
        if (!api.isWXAppInstalled) {
            Toast.makeText(activity, "没有安装微信", Toast.LENGTH_SHORT).show()
            payError(4, "没有安装微信")
            return
        }
        try {
            val json = JSONObject(result!!)

            // A retcode key marks an error reply whose retmsg is logged; without it, the JSON must
            // carry all seven PayReq fields.
            if (!json.has("retcode")) {
                val req = PayReq()
                req.appId = json.getString("appid")
                req.partnerId = json.getString("partnerid")
                req.prepayId = json.getString("prepayid")
                req.nonceStr = json.getString("noncestr")
                req.timeStamp = json.getString("timestamp")
                req.packageValue = json.getString("package")
                req.sign = json.getString("sign")
                api.sendReq(req)
            } else {
                Log.d("PAY_GET_TOKEN", json.getString("retmsg"))
                payError(5, "支付数据错误！")
            }
        } catch (e: Exception) {
            Log.e("TASK_GET_TOKEN", "" + e.message)
            payError(5, "支付数据错误！")
        }

    }

    /**
     * Both post PayInfo on the PayResult channel: success with a null code and message, failure
     * with its code and text.
     */
    fun paySuccess() {
        LiveEventBus.get(PayResult::class.java).post(PayResult(PayInfo(true, null, null)))
    }

    fun payError(code: Int, msg: String) {
        LiveEventBus.get(PayResult::class.java).post(PayResult(PayInfo(false, code, msg)))
    }

    companion object {
        const val APP_ID = "YOUR_WECHAT_APP_ID"
        const val AppSecret = "YOUR_WECHAT_APP_SECRET"

        /**
         * Created on the first get and kept for the process; the private constructor leaves get as
         * the only way in.
         */
        private var instance: WeChatManager? = null
        val TAG: String = WeChatManager::class.java.simpleName
        private fun getInstance(): WeChatManager {
            if (instance == null) {
                instance = WeChatManager()
            }
            return instance!!
        }

        fun get(): WeChatManager = getInstance()
    }

}
