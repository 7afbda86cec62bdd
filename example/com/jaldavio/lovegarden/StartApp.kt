package com.jaldavio.lovegarden

import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_GRANTED
import okhttp3.mockwebserver.MockResponse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app in its host, Robolectric, as a device would: the game's server (a stand-in) serves
 * the config and the game, the launcher is granted storage and downloads it, and the game then calls
 * a few of the app's interfaces. An example: it prints what the app did and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTestSupport() {
    @Test
    fun start() {
        serve("""{"Examine":1,"GameZipUrl":"${server.url("/game.zip")}","GameVersion":"1.0.1"}""")
        server.enqueue(MockResponse().setBody(zipOf("index.html" to "<html><script src=\"js/main.js\"></script></html>", "js/main.js" to "egret.runEgret();")))

        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val shown = textsOf(launch.findViewById(R.id.txt_msg)!!)
        val permissions = arrayOf(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        launch.onRequestPermissionsResult(111, permissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        val intent = gameStarted(launch)
        println("launch screen showed: " + shown.distinct())
        println("MainActivity started with Examine=${intent.getIntExtra("Examine", -1)} clearCache=${intent.getBooleanExtra("clearCache", false)}")

        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        println("engine initialised with " + engine.url)
        val preload = File(engine.config.preloadPath)
        println("unpacked into $preload: " + preload.walk().filter { it.isFile }.map { it.relativeTo(preload).path }.sorted().toList())

        println("TTGetSystemInfoSync-js: " + call("TTGetSystemInfoSync", ""))
        engine.callFromGame("TTStoreVisitorAccountId", "guest-1001")
        println("TTRetrieveVisitorAccountId-js: " + call("TTRetrieveVisitorAccountId", ""))
        println("TTPayAndroid-js: " + call("TTPayAndroid", """{"type":"ali","paydata":"{}","result":"order=1"}"""))
    }
}
