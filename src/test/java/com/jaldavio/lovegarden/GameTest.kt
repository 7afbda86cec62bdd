/*
 * Drives MainActivity through the bridge between app and engine. A test calls a named interface
 * with callFromGame, as the game would. It then reads the answers sent back under that name with
 * -js added, or the lines logged under the Tracking and ThinkingData tags. startMain builds the
 * screen with the extras LaunchActivity passes, and engine reads EgretNativeAndroid.last. Payment
 * and reward results are switched to success only inside try blocks that switch them back. The
 * last test checks that several game screens answer each call once and that destroyed screens stop
 * reacting to bus events.
 */
package com.jaldavio.lovegarden

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import com.alipay.sdk.app.PayTask
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.jaldavio.common.event.PayAli
import com.jaldavio.common.event.PayResult
import com.jaldavio.common.event.PayWeChat
import com.jaldavio.common.event.ReportEvent
import com.jaldavio.common.event.ReportJSONEvent
import com.jaldavio.common.event.RewardAdShowResult
import com.jaldavio.common.event.StartRewardAd
import com.jaldavio.common.getDownloadPath
import com.jaldavio.common.getFileDirByUrl
import com.jaldavio.common.getSDPath
import com.jeremyliao.liveeventbus.LiveEventBus
import com.reyun.tracking.sdk.Tracking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GameTest : AppTestSupport() {

    @Test
    fun gameScreenConfiguresAndLoadsTheEngineBehindTheLoadingImage() {
        // clearCache, passed as an intent extra, must reach the engine's config.
        val controller = startMain(examine = 1, clearCache = true)
        val activity = controller.get()
        assertTrue(engine.config.clearCache)
        // The preload folder is built from the storage root, then egretGame/preload/, then the
        // folder getFileDirByUrl derives from the preload game URL.
        val preload = File(getSDPath(activity)).resolve("egretGame/preload/").resolve(getFileDirByUrl(activity.getString(R.string.preload_game_url)))
        assertEquals(preload.path, engine.config.preloadPath)
        // Examine from the intent is appended to the game URL as a query parameter.
        assertEquals("http://localhost:18080/game/index.html?examine=1", engine.url)
        // The single child is the loading image over the engine. hideBackground removes it on the
        // UI thread, hence the wait.
        assertEquals(1, engine.rootFrameLayout.childCount)
        engine.callFromGame("hideBackground", "")
        waitFor { engine.rootFrameLayout.childCount == 0 }
        // Pausing and resuming the activity pauses and resumes the engine.
        controller.pause()
        assertTrue(engine.paused)
        controller.resume()
        assertFalse(engine.paused)
        // onKeyDown returns true for back, so the game screen reports the key as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
    }

    @Test
    fun engineStateReachesThinkingDataAndErrorsAreLoggedByKind() {
        startMain()
        engine.callFromGame("@onState", """{"state":"running"}""")
        // @onState's JSON reaches ThinkingDataAspect as engine_state through the event bus,
        // asynchronously, hence waitFor.
        waitFor { logs("ThinkingData").any { it.endsWith("""engine_state {"state":"running"}""") } }
        engine.callFromGame("@onError", """{"error":"load"}""")
        engine.callFromGame("@onError", """{"error":"stopRunning"}""")
        engine.callFromGame("@onError", "not json")
        engine.callFromGame("@onJSError", "boom")
        // Read without waiting, because these lines are logged during callFromGame itself. Each
        // error kind has its own line, and text that is not JSON gets a separate one.
        val logged = logs("MainActivity")
        for (line in listOf("errorLoadFailed", "errorJSCorrupted", "onError message failed to analyze", "Get @onJSError: boom")) {
            assertTrue(line, line in logged)
        }
    }

    @Test
    fun toastShowsTheMessage() {
        startMain()
        engine.callFromGame("TTShowToast", "你好")
        assertEquals("你好", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun systemInfoIsSentToTheGame() {
        startMain()
        val info = JSONObject(call("TTGetSystemInfoSync", ""))
        // The deviceId field comes from the Tracking SDK's device id.
        assertEquals(Tracking.getDeviceId(), info.getString("deviceId"))
        assertEquals(1, info.getInt("androidVersion"))
        assertEquals(3, info.getInt("phoneType"))
        assertTrue(info.getInt("screenWidth") > 0)
    }

    @Test
    fun visitorAccountIsStoredAndReadBack() {
        startMain()
        // Before anything is stored, the account id reads back empty.
        assertEquals("", call("TTRetrieveVisitorAccountId", ""))
        engine.callFromGame("TTStoreVisitorAccountId", "guest-42")
        assertEquals("guest-42", call("TTRetrieveVisitorAccountId", ""))
    }

    @Test
    fun alipayAnswerIsMappedAndSentToTheGame() {
        startMain()
        val pay = """{"type":"ali","paydata":"{}","result":"order"}"""
        engine.callFromGame("TTPayAndroid", pay)
        // Without a forced result, the payment ends as a failure object carrying that code and
        // message.
        waitFor { """{"isSucceed":false,"code":6001,"errMsg":"用户中途取消"}""" in sent("TTPayAndroid-js") }
        // Forces payments to succeed, and the finally block restores the default for later tests.
        // A success carries only isSucceed.
        PayTask.payForTest(true)
        try {
            engine.callFromGame("TTPayAndroid", pay)
            waitFor { """{"isSucceed":true}""" in sent("TTPayAndroid-js") }
        } finally {
            PayTask.payForTest(false)
        }
    }

    @Test
    fun rewardAdResultIsSentToTheGame() {
        startMain()
        engine.callFromGame("TTRewardVideoAd", """{"userID":"u1","type":"vertical"}""")
        // By default no reward is granted, so the game receives false.
        waitFor { "false" in sent("TTRewardVideoAd-js") }
        ATRewardVideoAd.rewardForTest(true)
        try {
            // The horizontal type selects TopOnAspect's horizontal placement. With rewards forced,
            // the game receives true.
            engine.callFromGame("TTRewardVideoAd", """{"userID":"u1","type":"horizontal"}""")
            waitFor { "true" in sent("TTRewardVideoAd-js") }
        } finally {
            ATRewardVideoAd.rewardForTest(false)
        }
    }

    @Test
    fun trackingReachesReyunAndPaymentReachesThinkingData() {
        startMain()
        // Each dataType but SetPayment is checked in the Tracking log; SetPayment is checked on
        // the ThinkingData side.
        for (event in listOf(
            """{"dataType":"SetLogin","accountId":"7"}""",
            """{"dataType":"SetRegister","accountId":"7"}""",
            """{"dataType":"SetAdShow","adPlatform":"topon","adId":"a1","fill":"1"}""",
            """{"dataType":"SetAdClick","adPlatform":"topon","adId":"a1"}""",
            """{"dataType":"SetEvent","eventName":"level_up"}""",
            """{"dataType":"SetPayment","transactionId":"t9","paymentType":"ali","currencyType":"CNY","currencyAmount":6}"""
        )) engine.callFromGame("TTTrackingIO", event)
        // The amount shows as 6 because JSONObject writes the aspect's whole double without a
        // fraction.
        waitFor { logs("ThinkingData").any { "payment" in it && "\"transactionId\":\"t9\"" in it && "\"currencyAmount\":6" in it } }
        val tracked = logs("Tracking")
        // Account ids gain an android_ prefix, so 7 is logged as android_7.
        for (line in listOf("login android_7", "register android_7", "adShow topon a1 1", "adClick topon a1", "event level_up")) {
            assertTrue(line, line in tracked)
        }
    }

    @Test
    fun apkIsDownloadedWithProgressThenInstalledAfterUnknownSourcesAreAllowed() {
        val activity = startMain().get()
        server.enqueue(MockResponse().setBody("apk".repeat(3000)))
        engine.callFromGame("TTDownloadApk", server.url("/lovegarden.apk").toString())
        var allow: Intent? = null
        // The unknown-sources settings screen is requested for a result. By the time it appears,
        // the onPercent and onFinish events have already been sent.
        waitFor { allow = shadowOf(activity).nextStartedActivityForResult?.intent; allow != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow!!.action)
        assertTrue(sent("TTDownloadApk-js").any { it.startsWith("""{"event":"onPercent","result":""") })
        assertTrue("""{"event":"onFinish"}""" in sent("TTDownloadApk-js"))
        // Saved as loveGarden.apk in the download folder, whatever name the URL ends with.
        assertEquals("apk".repeat(3000), File(getDownloadPath(activity) + "loveGarden.apk").readText())

        // Answering RESULT_OK makes the app open the file through its FileProvider content URI and
        // finish the game screen.
        shadowOf(activity).receiveResult(allow, Activity.RESULT_OK, null)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.jaldavio.lovegarden.FileProvider/download/loveGarden.apk", install.data.toString())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun apkDownloadWithoutServerOrWithAnErrorStatusTellsTheGameItFailed() {
        val activity = startMain().get()
        engine.callFromGame("TTDownloadApk", "http://localhost:1/lovegarden.apk")
        waitFor { """{"event":"onFailed"}""" in sent("TTDownloadApk-js") }

        // Cleared so the second wait cannot match the first failure.
        engine.sentToGame.clear()
        server.enqueue(MockResponse().setResponseCode(404).setBody("not found"))
        engine.callFromGame("TTDownloadApk", server.url("/lovegarden.apk").toString())
        waitFor { """{"event":"onFailed"}""" in sent("TTDownloadApk-js") }
        // A failed download leaves no file behind and never asks for the settings screen.
        assertFalse(File(getDownloadPath(activity) + "loveGarden.apk").exists())
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun gameScreensAnswerEachCallOnceAndDestroyedOnesNothing() {
        // recreate destroys the first screen and builds a new one with a new engine. The next
        // startMain adds another, so two screens are alive and one is destroyed.
        val recreated = startMain()
        val first = engine
        recreated.recreate()
        assertNotSame(first, engine)
        val second = startMain()
        for (type in listOf("wx", "ali")) engine.callFromGame("TTPayAndroid", """{"type":"$type","paydata":"","result":"{}"}""")
        engine.callFromGame("TTRewardVideoAd", """{"userID":"u1","type":"vertical"}""")
        engine.callFromGame("TTTrackingIO", """{"dataType":"SetEvent","eventName":"once"}""")
        engine.callFromGame("@onState", """{"state":"once"}""")
        waitFor { sent("TTPayAndroid-js").size >= 2 }
        // waitFor stops at two answers, and settle then gives any duplicate time to arrive before
        // the counts are checked.
        settle()
        assertEquals(2, sent("TTPayAndroid-js").size)
        // One reward answer, even with two live screens, because TopOnAspect keeps a single
        // observer.
        assertEquals(listOf("false"), sent("TTRewardVideoAd-js"))
        assertEquals(1, logs("Tracking").count { it == "event once" })
        assertEquals(1, logs("ThinkingData").count { it.endsWith("engine_state {\"state\":\"once\"}") })
        // The destroyed first screen's engine received nothing.
        assertTrue(first.sentToGame.isEmpty())

        // Collects results posted after both screens are destroyed. The list must stay empty.
        val results = mutableListOf<Any>()
        LiveEventBus.get(PayResult::class.java).observeForever { results += it }
        LiveEventBus.get(RewardAdShowResult::class.java).observeForever { results += it }
        val activity = second.get()
        // Destroying both screens runs the aspects' destroy advice, which removes their observers.
        for (controller in listOf(recreated, second)) controller.pause().stop().destroy()
        LiveEventBus.get(PayAli::class.java).post(PayAli(activity, "", "{}"))
        LiveEventBus.get(PayWeChat::class.java).post(PayWeChat(activity, "", "{}"))
        LiveEventBus.get(StartRewardAd::class.java).post(StartRewardAd("u1", "vertical"))
        LiveEventBus.get(ReportEvent::class.java).post(ReportEvent("after"))
        LiveEventBus.get(ReportJSONEvent::class.java).post(ReportJSONEvent(JSONObject()))
        settle()
        assertEquals(listOf<Any>(), results)
        assertTrue(logs("Tracking").none { it == "event after" })
        // Still only the earlier engine_state line: the JSON event posted after destroy is not
        // tracked.
        assertEquals(1, logs("ThinkingData").size)
    }

    /** Lets the app's worker threads finish, then runs what they posted. */
    private fun settle() {
        // A fixed pause, since the worker threads give no signal when they finish.
        Thread.sleep(300)
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
    }
}
