/*
 * MainActivity hosts an Egret native runtime that loads an H5 game from a configured URL and
 * connects it to native modules. The game calls native code through named external interfaces
 * registered in setExternalInterfaces. Most of these calls become typed events posted on
 * LiveEventBus for other modules to handle. A few are handled here directly: toasts, storing the
 * visitor account id in a file, and downloading an APK. Replies go back to the game through the
 * observers registered in registerNativeEvent and through jsEvent/send2JS, which call
 * "-js"-suffixed interfaces. Both are set up before nativeAndroid.initialize and torn down in
 * onDestroy, and after each of onCreate and onDestroy a fixed chain of aspect modules receives a
 * join point.
 */
package com.jaldavio.lovegarden

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jaldavio.alipay.AliPayAspect
import com.jaldavio.common.DownloadUtils
import com.jaldavio.common.getDownloadPath
import com.jaldavio.common.getFileDirByUrl
import com.jaldavio.common.getSDPath
import com.jaldavio.common.getSystemInfo
import com.jaldavio.common.bean.LoginUserInfo
import com.jaldavio.common.event.LoginWeChat
import com.jaldavio.common.event.PayAli
import com.jaldavio.common.event.PayResult
import com.jaldavio.common.event.PayWeChat
import com.jaldavio.common.event.ReportAdClick
import com.jaldavio.common.event.ReportAdShow
import com.jaldavio.common.event.ReportEvent
import com.jaldavio.common.event.ReportJSONEvent
import com.jaldavio.common.event.ReportLogin
import com.jaldavio.common.event.ReportPayment
import com.jaldavio.common.event.ReportRegister
import com.jaldavio.common.event.RewardAdShowResult
import com.jaldavio.common.event.StartRewardAd
import com.jaldavio.lib.wechat.WeChatAspect
import com.jaldavio.lovegarden.ads.AdCode
import com.jaldavio.reyun.ReyunAspect
import com.jaldavio.thinkingdata.ThinkingDataAspect
import com.jaldavio.topon.TopOnAspect

import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.PrintWriter

import kotlin.io.resolve

import me.jessyan.progressmanager.body.ProgressInfo

import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.reflect.Factory
import org.egret.egretnativeandroid.EgretNativeAndroid
import org.json.JSONException
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Assigned in onCreate before any other use. onPause, onResume, every bridge handler and every
     * observer reach the game runtime through it.
     */
    private lateinit var nativeAndroid : EgretNativeAndroid
    /**
     * Created in showLoadingView and removed by hideLoadingView once the game calls
     * hideBackground.
     */
    private lateinit var launchScreenImageView : ImageView

    private val gson = Gson()
    /**
     * Prepended to every bridge name in both directions, so "ShowToast" is registered as
     * "TTShowToast" and replies go to names such as "TTGetUserInfo-js".
     */
    private val prefix: String = "TT"

    override fun onCreate(savedInstanceState: Bundle?) {
        // The join point is built before any work is done. This lets the aspect chain in the
        // finally block receive this activity and savedInstanceState even when onCreate returns
        // early or throws.
        val joinPoint = Factory.makeJP(MainActivity.joinPointOnCreate, this, this, savedInstanceState)
        try {
            super.onCreate(savedInstanceState)

            // 保持屏幕常亮
            window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            // 接收游戏参数
            val examine = intent.getIntExtra("Examine", 0)
            // "clearCache" defaults to false and is copied into config.clearCache, so only a
            // launcher that sets the extra makes the runtime refresh the H5 files.
            val refreshH5 = intent.getBooleanExtra("clearCache", false)
            nativeAndroid = EgretNativeAndroid(this)
            // On failure the method shows a toast and returns without a content view. The finally
            // block still runs the whole aspect chain.
            if (!nativeAndroid.checkGlEsVersion()) {
                Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show()
                return
            }

            /**
             * 设置项目属性
             */
            nativeAndroid.config.showFPS = false
            nativeAndroid.config.fpsLogTime = 60
            nativeAndroid.config.disableNativeRender = true
            nativeAndroid.config.clearCache = refreshH5
            nativeAndroid.config.loadingTimeout = 0
            nativeAndroid.config.immersiveMode = true //设置启用沉浸式
            nativeAndroid.config.useCutout = true
            // 预加载目录：SD路径/preloadPath/游戏地址对应的目录
            nativeAndroid.config.preloadPath = File(getSDPath(this)).resolve(resources.getString(R.string.preloadPath)).resolve(getFileDirByUrl(resources.getString(R.string.preload_game_url))).path
            /**
             * 设置对象暴露
             */
            setExternalInterfaces()
            //注册数据回调
            registerNativeEvent()
            /**
             * 设置游戏加载地址
             */
            val preload_game_url = resources.getString(R.string.preload_game_url) + "?examine=" + examine
            // The Examine extra is appended as a query parameter, so an extra of 1 loads
            // "<preload_game_url>?examine=1". If initialization fails, the method returns like the
            // GL check above.
            if (!nativeAndroid.initialize(preload_game_url)) {
                Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show()
                return
            }

            // The runtime's root layout becomes the screen, and the launch image is added on top
            // of it. That image stays visible until the game asks to hide it.
            setContentView(nativeAndroid.rootFrameLayout)
            this.showLoadingView()
        } finally {
            // 各模块在onCreate结束后依次执行
            try {
                // The nested try/finally blocks run every module's create hook in a fixed order.
                // Each hook runs even if an earlier one throws, and that exception then propagates
                // after the later hooks finish.
                ReyunAspect.aspectOf().onActivityCreate(joinPoint)
            } finally {
                try {
                    TopOnAspect.aspectOf().onActivityCreate(joinPoint)
                } finally {
                    try {
                        ThinkingDataAspect.aspectOf().onActivityCreate(joinPoint)
                    } finally {
                        try {
                            AliPayAspect.aspectOf().onActivityCreate(joinPoint)
                        } finally {
                            WeChatAspect.aspectOf().wechatOnCreate(joinPoint)
                        }
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pause and resume are forwarded so the runtime stops and restarts rendering together with
        // the activity.
        nativeAndroid.pause()
    }

    override fun onResume() {
        super.onResume()
        nativeAndroid.resume()
    }

    override fun onDestroy() {
        // This follows the same pattern as onCreate. The join point for the destroy hooks is built
        // first, so the hooks run even if super.onDestroy or an observer removal throws.
        val joinPoint = Factory.makeJP(MainActivity.joinPointOnDestroy, this, this)
        try {
            super.onDestroy()
            // These are the same three observer instances that registerNativeEvent registered with
            // observeForever. Those registrations are not tied to a lifecycle, so the bus keeps
            // this activity reachable until they are removed here.
            LiveEventBus.get<Void>("GetUserInfo").removeObserver(userInfoObserver)
            LiveEventBus.get(PayResult::class.java).removeObserver(payResultObserver)
            LiveEventBus.get(RewardAdShowResult::class.java).removeObserver(rewardAdObserver)
        } finally {
            // 各模块在onDestroy结束后依次执行
            try {
                ReyunAspect.aspectOf().onActivityDestroy(joinPoint)
            } finally {
                try {
                    TopOnAspect.aspectOf().onActivityDestroy(joinPoint)
                } finally {
                    try {
                        ThinkingDataAspect.aspectOf().onActivityDestroy(joinPoint)
                    } finally {
                        try {
                            AliPayAspect.aspectOf().onActivityDestroy(joinPoint)
                        } finally {
                            WeChatAspect.aspectOf().wechatOnDestroy(joinPoint)
                        }
                    }
                }
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "回调。。。requestCode==" + requestCode + "  resultCode==" + resultCode)
        //判断是否是8.0系统的安装未知来源权限申请成功的回调
        if (resultCode == Activity.RESULT_OK) {
            // Request code 1 is the one installApkO uses for the unknown-sources settings screen.
            // Returning with RESULT_OK retries the install from the same "loveGarden.apk" file
            // that downloadApk writes.
            if (requestCode == 1) {
                val apkFile = File(getDownloadPath(this) + "loveGarden.apk")
                startInstallAPK(apkFile)
            }
        }
    }

    private fun startInstallAPK(updateFile: File) {
        val install = Intent(Intent.ACTION_VIEW)
        install.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val contentUri = FileProvider.getUriForFile(this, "com.jaldavio.lovegarden.FileProvider", updateFile)
            val mime = MimeTypeMap.getSingleton()
            // The MIME type is looked up from the file's extension. Older versions use the
            // package-archive type directly.
            var type = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(updateFile.path))
            install.setDataAndType(contentUri, type)
        } else {
            install.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive")
        }
        startActivity(install)
        finish()
    }

    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent?): Boolean {
        // Returning true consumes every back press, so the game can never be closed with the back
        // key. All other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, keyEvent)
    }

    private fun showLoadingView() {
        // Because of WRAP_CONTENT, the view's size follows the drawable, and FIT_XY stretches the
        // image within those bounds.
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.launchScreenImageView = ImageView(this)
        val drawableBg = ContextCompat.getDrawable(this, R.drawable.bg)
        this.launchScreenImageView.setImageDrawable(drawableBg)
        this.launchScreenImageView.scaleType = ImageView.ScaleType.FIT_XY
        this.nativeAndroid.rootFrameLayout.addView(this.launchScreenImageView, layoutParams)
    }

    // 隐藏启动框
    private fun hideLoadingView() {

        // The removal is posted to the UI thread so that the view change happens on the main
        // thread, whichever thread the hideBackground callback arrives on.
        runOnUiThread {
            this@MainActivity.nativeAndroid.rootFrameLayout.removeView(this@MainActivity.launchScreenImageView)
        }
    }

    private fun handleErrorEvent(error: String) {
        // Only the two known error codes are logged; any other value is ignored.
        if (error == errorLoadFailed) {
            Log.e(TAG, "errorLoadFailed");
        } else if (error == errorJSCorrupted) {
            Log.e(TAG, "errorJSCorrupted");
        }
    }

    private fun setExternalInterfaces() {
        //游戏引擎状态的回调
        this.nativeAndroid.setExternalInterface("@onState") { message ->
            Log.e(TAG, "Get @onState: $message")
            // The state message must be a JSON object. It is wrapped in a ReportJSONEvent for the
            // reporting modules, and text that is not valid JSON is only logged.
            try {
                //上报引擎状态
                LiveEventBus.get(ReportJSONEvent::class.java).post(ReportJSONEvent(JSONObject(message)))
            } catch (e: JSONException) {
                Log.e(TAG," onState message failed " + e)
            }
        }
        //游戏加载JS错误的回调
        this.nativeAndroid.setExternalInterface("@onJSError") { message ->
            Log.e(TAG, "Get @onJSError: $message")
        }
        //游戏错误的回调
        this.nativeAndroid.setExternalInterface("@onError") { message ->
            var errStr = ""
            // The message needs an "error" key. Invalid JSON or a missing key throws
            // JSONException, which logs and returns early, so the final log line only runs for
            // parsable messages.
            try {
                 errStr = JSONObject(message).getString("error")
                 handleErrorEvent(errStr)
            } catch (e: JSONException) {
                Log.e(TAG,"onError message failed to analyze")
                return@setExternalInterface
            }
            Log.e(TAG, "Native get onError message: $message")
        }

        //隐藏背景图
        this.nativeAndroid.setExternalInterface("hideBackground") {
            hideLoadingView()
             }

        //初始化原生平台接口，不需要可以删除
        //提供 TTShowToast 给H5
        this.nativeAndroid.setExternalInterface("${prefix}ShowToast") {message ->
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            Log.e(TAG, message)
        }

        //游戏拉起微信等渠道的登录
        this.nativeAndroid.setExternalInterface("${prefix}GetUserInfo") { message ->
            Log.e(TAG, "${prefix}GetUserInfo $message")
            // Only "wx" starts a login, by posting LoginWeChat; other values are logged and
            // ignored. The outcome reaches the game later through userInfoObserver.
            when(message){
                "wx"->{
                    LiveEventBus.get(LoginWeChat::class.java).post(LoginWeChat(this))
                }
            }
        }

        this.nativeAndroid.setExternalInterface("${prefix}GetSystemInfoSync") { message ->
            Log.e(TAG, "GetSystemInfoSync");
            // This call is answered immediately. The result of getSystemInfo goes through jsEvent
            // to "TTGetSystemInfoSync-js".
            jsEvent(AdCode.GetSystemInfoSync, getSystemInfo(this))

        }

        this.nativeAndroid.setExternalInterface("${prefix}StoreVisitorAccountId") { message ->
            // H5将游客accountID保存在preloadPath后加account的目录里
            var fileDir: String = nativeAndroid.config.preloadPath + "account";
            Log.e(TAG, "StoreVisitorAccountId," + message + ",fileDir:" + fileDir)
            val root = File(fileDir)
            if (!root.exists()) {
                root.mkdirs()
            }
            val gpxfile = File(root, "account.txt")
            // The whole message overwrites account.txt. println adds a line separator, which is
            // dropped again when the file is read back.
            try {
                val out = FileOutputStream(gpxfile)
                val pw = PrintWriter(out)
                pw.println(message)
                pw.flush()
                pw.close()
                out.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                Log.i(TAG, "******* File not found. Did you add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        this.nativeAndroid.setExternalInterface("${prefix}RetrieveVisitorAccountId") { message ->
            // 读取上面保存的游客账号，没有则返回空字符串
            var fileDir:String = this.nativeAndroid.config.preloadPath+"account";
            Log.e(TAG, "RetrieveVisitorAccountId,"+message+",fileDir:"+fileDir)

            // Stays empty when the directory or the file is missing or reading fails, so the game
            // always receives a reply, possibly an empty one.
            var accountId = ""
            val path = File(fileDir)
            if (!path.exists()) {
                Log.e(TAG, "RetrieveVisitorAccountId,没找到目录："+fileDir);
            }else{
                Log.e(TAG, "RetrieveVisitorAccountId,找到目录："+fileDir)
                val file = File(fileDir, "account.txt")
                if (!file.exists()) {
                    Log.e(TAG, "RetrieveVisitorAccountId,没找到文件："+file.path)
                }else{
                    Log.e(TAG, "RetrieveVisitorAccountId,找到文件："+file.path)
                    val text = StringBuilder()

                    try {
                        val br = BufferedReader(FileReader(file))
                        var line: String? = null
                        // Lines are joined without separators. For example, a file containing
                        // "abc\n" is returned as "abc".
                        while (br.readLine().also { line = it } != null) {
                            text.append(line)
                        }
                        br.close()
                        accountId=text.toString()

                    } catch (e: IOException) {
                        Log.e(TAG,"Can not read file: " + e)
                    }
                }
            }
            jsEvent(AdCode.RetrieveVisitorAccountId,accountId)
        }

        // The message needs both "userID" and "type". If parsing fails, a failed
        // RewardAdShowResult is posted, which rewardAdObserver forwards as "false" to
        // "TTRewardVideoAd-js", so the game still gets an answer.
        this.nativeAndroid.setExternalInterface("${prefix}RewardVideoAd") { message ->
            try {
                val jsObject = (JSONObject(message))
                val userID =  jsObject.getString("userID")
                val type = jsObject.getString("type")
                LiveEventBus.get(StartRewardAd::class.java).post(StartRewardAd(userID, type))
            }catch (e : JSONException) {
                LiveEventBus.get(RewardAdShowResult::class.java).post(RewardAdShowResult(false))
            }
        }

        this.nativeAndroid.setExternalInterface("${prefix}PayAndroid") { message ->
            Log.e(TAG, "PayAndroid" + message)
            // The keys "type", "paydata" and "result" are all required. Only "wx" and "ali" post a
            // payment event; any other type, and any JSON error, produces no reply here.
            try {
                val jsObject = (JSONObject(message))
                val type =  jsObject.getString("type")
                val paydata =  jsObject.getString("paydata")
                val result = jsObject.getString("result")
                if (type == "wx"){
                    LiveEventBus.get(PayWeChat::class.java).post(PayWeChat(this,paydata,result))
                }else if(type == "ali"){
                    LiveEventBus.get(PayAli::class.java).post(PayAli(this,paydata,result))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        this.nativeAndroid.setExternalInterface("${prefix}TrackingIO") { message ->
            //上报事件
            Log.d(TAG, "TrackingIO" + message)
            try{
                val jsObject = (JSONObject(message))
                //判断上报类型
                val dataType =  jsObject.getString("dataType")
                Log.d(TAG, "TrackingIO进入try了，当前dataType：" + dataType)
                // Reporting is dispatched by dataType, and each branch reads only the keys it
                // needs. "SetAppDuration" and unknown types do nothing. The broad catch also
                // covers missing keys, which are printed and otherwise ignored.
                when(dataType){
                    "SetLogin"->{
                        val accountId =  jsObject.getString("accountId")
                        LiveEventBus.get(ReportLogin::class.java).post(ReportLogin(accountId))
                    }
                    "SetRegister"->{
                        val accountId =  jsObject.getString("accountId")
                        LiveEventBus.get(ReportRegister::class.java).post(ReportRegister(accountId))
                    }
                    "SetAdShow"->{
                        val adPlatform =  jsObject.getString("adPlatform")
                        val adId =  jsObject.getString("adId")
                        val fill =  jsObject.getString("fill")
                        LiveEventBus.get(ReportAdShow::class.java).post(ReportAdShow(adPlatform,adId,fill))
                    }
                    "SetAdClick"->{
                        val adPlatform =  jsObject.getString("adPlatform")
                        val adId =  jsObject.getString("adId")
                        LiveEventBus.get(ReportAdClick::class.java).post(ReportAdClick(adPlatform,adId))
                    }
                    "SetAppDuration"->{
                    }
                    "SetPayment"->{
                        val transactionId = jsObject.getString("transactionId")
                        val paymentType = jsObject.getString("paymentType")
                        val currencyType = jsObject.getString("currencyType")
                        // getDouble also accepts numeric strings. The value is narrowed to Float,
                        // so 6.0 becomes 6.0f, and amounts with many significant digits lose
                        // precision.
                        val currencyAmount = jsObject.getDouble("currencyAmount").toFloat()
                        LiveEventBus.get(ReportPayment::class.java).post(ReportPayment(transactionId,paymentType,currencyType,currencyAmount))
                    }
                    "SetEvent"->{
                        val eventName = jsObject.getString("eventName")
                        LiveEventBus.get(ReportEvent::class.java).post(ReportEvent(eventName))
                    }
                }
            }catch (e: Exception){
                e.printStackTrace()
            }

        }

        //下载并安装新版APK，message为APK地址
        this.nativeAndroid.setExternalInterface("${prefix}DownloadApk") { message ->
            downloadApk(message)
        }
    }


    // 各模块回调的观察者，onDestroy 时移除
    //拉起微信等渠道的登录
    private val userInfoObserver = Observer<Void> {
        // The Void payload is ignored, and the shared LoginUserInfo is read instead. A code of 0
        // shows its errMsg as a toast. Any other code sends the whole object, serialized with
        // Gson, to "TTGetUserInfo-js".
        Log.e(TAG, "LoginUserInfo ${gson.toJson(LoginUserInfo.get())}")
        if (LoginUserInfo.get().code == 0){
            //授权失败
            Toast.makeText(this, LoginUserInfo.get().errMsg, Toast.LENGTH_SHORT).show()
        }else{
            //授权成功 通知h5 登录信息
            nativeAndroid.callExternalInterface("${prefix}GetUserInfo-js", gson.toJson(LoginUserInfo.get()))
        }
    }
    private val payResultObserver = Observer<PayResult> {
        // The payment result's payInfo is serialized with Gson and passed to the game unchanged.
        this.nativeAndroid.callExternalInterface("${prefix}PayAndroid-js", gson.toJson(it.payInfo))
    }

    private val rewardAdObserver = Observer<RewardAdShowResult> {
        // The game receives the string "true" or "false".
        this.nativeAndroid.callExternalInterface("${prefix}RewardVideoAd-js", it.isSuccess.toString())
    }

    /**
     * 注册各模块回调，结果转发给H5
     */
    private fun registerNativeEvent(){
        // These registrations are made during onCreate, before the runtime initializes, so results
        // posted while the game is loading are still forwarded.
        LiveEventBus.get<Void>("GetUserInfo").observeForever(userInfoObserver)
        LiveEventBus.get(PayResult::class.java).observeForever(payResultObserver)
        LiveEventBus.get(RewardAdShowResult::class.java).observeForever(rewardAdObserver)
    }
    // 回调码对应的H5接口名，未知的回调码发送空接口名
    fun jsEvent(adcode: Int, json: String) {
        var obj = "";
        // Each code maps to the prefixed interface name plus "-js". For example,
        // AdCode.DownloadApk becomes "TTDownloadApk-js".
        when(adcode){
            AdCode.LoginGoogle ->  obj = "${prefix}LoginGoogle-js"
            AdCode.LoginWx ->  obj = "${prefix}LoginWx-js"
            AdCode.LoginFaceBook -> obj = "${prefix}LoginFaceBook-js"
            AdCode.LoginQQ ->  obj = "${prefix}LoginQQ-js"
            AdCode.GetSystemInfoSync ->  obj = "${prefix}GetSystemInfoSync-js"
            AdCode.GetUserInfo -> obj = "${prefix}GetUserInfo-js"
            AdCode.PayAndroid -> obj = "${prefix}PayAndroid-js"
            AdCode.BannerExpressAd -> obj = "${prefix}BannerExpressAd-js"
            AdCode.SplashAd -> obj = "${prefix}SplashAd-js"
            AdCode.RewardVideoAd -> obj = "${prefix}RewardVideoAd-js"
            AdCode.FullScreenVideoAd -> obj = "${prefix}FullScreenVideoAd-js"
            AdCode.InteractionAd -> obj = "${prefix}InteractionAd-js"
            AdCode.GetVersionCode -> obj = "${prefix}GetVersionCode-js"
            AdCode.RetrieveVisitorAccountId -> obj = "${prefix}RetrieveVisitorAccountId-js"
            AdCode.ShareImage -> obj = "${prefix}ShareImage-js"
            AdCode.DownloadApk -> obj = "${prefix}DownloadApk-js"
        }
        send2JS(obj, json)
    }

    //发送数据到H5方法
    fun send2JS(tag: String, json: String){
        // Passes the name and payload straight to the runtime without any checking.
        this.nativeAndroid.callExternalInterface(tag, json)

    }
    fun downloadApk(down_url: String) {
        val downloadPath = getDownloadPath(this)
        // The file name must match the one onActivityResult and onDownloadSuccess rebuild, because
        // the install step relies on that exact path.
        DownloadUtils.get().download(down_url, downloadPath, "loveGarden.apk", object : DownloadUtils.OnDownloadListener {
            override fun onDownloadSuccess() {
                Log.d(TAG, "恭喜你下载成功，开始安装！==" + downloadPath + "loveGarden.apk")
                val downloadApkPath = downloadPath + "loveGarden.apk"
                installApkO(downloadApkPath)
            }

            override fun onDownloading(progress: ProgressInfo) {
                // While the download is running, each update sends
                // {"event":"onPercent","result":percent}, for example 42 gives
                // {"event":"onPercent","result":42}. The finished update sends only
                // {"event":"onFinish"}. The install itself is started separately by
                // onDownloadSuccess.
                if (!progress.isFinish) {
                    val percent = progress.getPercent()
                    val jsObject = JsonObject()
                    jsObject.addProperty("event", "onPercent")
                    jsObject.addProperty("result", percent)
                    jsEvent(AdCode.DownloadApk,jsObject.toString())
                } else {
                    val jsObject = JsonObject()
                    jsObject.addProperty("event", "onFinish")
                    jsEvent(AdCode.DownloadApk,jsObject.toString())
                }
            }

            // On failure the game gets {"event":"onFailed"} and no install is attempted.
            override fun onDownloadFailed() {
                val jsObject = JsonObject()
                jsObject.addProperty("event", "onFailed")
                jsEvent(AdCode.DownloadApk,jsObject.toString())
            }
        })
    }
    internal fun installApkO(downloadApkPath: String) {
        // From Android O onward, installing an APK needs the per-app unknown-sources permission.
        // Without it, the settings screen is opened with request code 1, and onActivityResult
        // resumes the install. Older versions install directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val hasInstallPermission = this.packageManager.canRequestPackageInstalls()
            if (hasInstallPermission) {
                Log.d(TAG, "8.0手机已经拥有安装未知来源应用的权限，直接安装！")
                startInstallAPK(File(downloadApkPath))
            } else {
                val packageURI = Uri.parse("package:$packageName")
                val intent1 = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
                startActivityForResult(intent1, 1)
            }
        } else {
            startInstallAPK(File(downloadApkPath))
        }

    }

    companion object {
        const val appError: String = "error"

        //======================start Egret EventTag===============================
        const val errorLoadFailed: String = "load"              // 游戏资源加载失败
        const val errorJSCorrupted: String = "stopRunning"      // 游戏运行失败

        const val appState: String = "state"
        const val stateEngineStarted: String = "starting"   // 游戏引擎启动中
        const val stateEngineRunning: String = "running"  // 游戏引擎运行中

        const val reportAnalytics = "custom"    // 游戏自定义打点
        const val userReportAnalytics = "userReport" // 用户数据上报
        //=====================end Egret EventTag=================================

        private val factory: Factory = Factory("MainActivity.kt", MainActivity::class.java)
        /**
         * Log tag shared by the activity and by all of its bridge callbacks.
         */
        private val TAG = MainActivity::class.simpleName
        /**
         * These are created once and describe the onCreate and onDestroy signatures.
         * Factory.makeJP combines them with the live activity and arguments on each call.
         */
        private val joinPointOnCreate: JoinPoint.StaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("4", "onCreate", "com.jaldavio.lovegarden.MainActivity", "android.os.Bundle", "savedInstanceState", "", "void"), 68)
        private val joinPointOnDestroy: JoinPoint.StaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("4", "onDestroy", "com.jaldavio.lovegarden.MainActivity", "", "", "", "void"), 121)
    }
}
