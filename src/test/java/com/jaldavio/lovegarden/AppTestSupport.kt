package com.jaldavio.lovegarden

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.egret.egretnativeandroid.EgretNativeAndroid
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import wechat.signin.WeChatSignInServer
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Mounts the device's storage, serves the game's server at the address the app's settings name, and
 * starts WeChat's sign-in server before any activity builds WeChatManager's client.
 */
abstract class AppTestSupport {
    val server = MockWebServer()

    @Before
    fun mountStorageAndServe() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        server.start(18080)
        WeChatSignInServer.start()
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    fun serve(body: String) = server.enqueue(MockResponse().setBody(body))

    /** Runs the main looper, delayed tasks included, until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /** MainActivity as LaunchActivity starts it; the engine is the one it created. */
    fun startMain(examine: Int = 1, clearCache: Boolean = false): ActivityController<MainActivity> {
        val intent = Intent().putExtra("Examine", examine).putExtra("clearCache", clearCache)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** The MainActivity intent that the launcher started; other started activities are passed over. */
    fun gameStarted(launcher: Activity): Intent {
        var intent: Intent? = null
        waitFor {
            intent = shadowOf(launcher).nextStartedActivity
            intent?.component?.className == MainActivity::class.java.name
        }
        return intent!!
    }

    /** A zip of these entries, as the game's server serves the game. */
    fun zipOf(vararg entries: Pair<String, String>): Buffer {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            for ((name, text) in entries) {
                it.putNextEntry(ZipEntry(name))
                it.write(text.toByteArray())
            }
        }
        return Buffer().write(zip.toByteArray())
    }

    /** Every text the view shows from now on. */
    fun textsOf(view: TextView): List<String> {
        val shown = mutableListOf<String>()
        view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { shown += s.toString() }
        })
        return shown
    }

    val engine: EgretNativeAndroid get() = EgretNativeAndroid.last

    /** What the app sent to the game under this name, in order. */
    fun sent(name: String) = engine.sentToGame.filter { it[0] == name }.map { it[1] }

    /** The game calls an interface and waits for the answer under name-js. */
    fun call(name: String, message: String): String {
        val before = sent("$name-js").size
        engine.callFromGame(name, message)
        waitFor { sent("$name-js").size > before }
        return sent("$name-js").last()
    }
}
