/*
 * Checks LaunchActivity from the permission request to starting the game. After permissions it
 * fetches a JSON config from the game's server. It then either starts MainActivity straight away
 * or first downloads and unpacks the game zip into the preload folder. A zip is fetched only when
 * Examine is 1 and the version differs from the stored one. Examine 0, the stored version, a bad
 * config or no server all skip the download. Each start is judged by its Examine and clearCache
 * extras, and the stored GameVersion shows whether an unpack succeeded.
 */
package com.jaldavio.lovegarden

import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.widget.Button
import android.content.Intent
import com.github.gzuliyujiang.oaid.DeviceID
import com.jaldavio.common.getFileDirByUrl
import com.jaldavio.common.getSDPath
import com.jaldavio.common.getStringForKey
import com.jaldavio.common.setStringForKey
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTestSupport() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Order matters: the tests' result arrays give one grant state per permission, in this order.
     */
    private val permissions = arrayOf(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE)

    private fun launch(): LaunchActivity {
        // Granted before setup, so the activity goes on to fetch the config without a permission
        // result being delivered.
        shadowOf(app).grantPermissions(*permissions)
        return Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    }

    private fun config(examine: Int, version: String, zipUrl: String = server.url("/game.zip").toString()) =
        """{"Examine":$examine,"GameZipUrl":"$zipUrl","GameVersion":"$version"}"""

    private fun assertGame(intent: Intent, examine: Int, clearCache: Boolean) {
        assertEquals(examine, intent.getIntExtra("Examine", -1))
        // Each default differs from the expected value, so a missing extra fails the check.
        assertEquals(clearCache, intent.getBooleanExtra("clearCache", !clearCache))
    }

    @Test
    fun appStartRegistersTheDeviceAndInitialisesTracking() {
        // Application start alone, before any activity, initialises tracking once with the package
        // name, key and secret.
        assertEquals(listOf("init com.jaldavio.lovegarden YOUR_REYUN_APP_KEY YOUR_REYUN_APP_SECRET"), logs("Tracking"))
        assertTrue(DeviceID.getClientId().isNotEmpty())
    }

    @Test
    fun deniedStorageShowsTheButtonThatAsksAgainAndGrantedChecksForUpdates() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.btn_shouquan)!!
        val firstRequest = shadowOf(activity).lastRequestedPermission
        // Without granted permissions, the activity asks with request code 111.
        assertEquals(111, firstRequest.requestCode)
        // Denying storage while granting phone state is enough to show the toast and the retry
        // button.
        activity.onRequestPermissionsResult(111, permissions, intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        assertEquals("获取SD卡写权限失败，请授权！", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        // A click makes a new permission request.
        assertNotSame(firstRequest, shadowOf(activity).lastRequestedPermission)

        serve(config(0, "1"))
        shadowOf(app).grantPermissions(*permissions)
        // Once both permissions are granted, the button hides and the config is fetched from
        // /cfg_release.json.
        activity.onRequestPermissionsResult(111, permissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(View.INVISIBLE, button.visibility)
        assertEquals("/cfg_release.json", server.takeRequest().path)
    }

    @Test
    fun newGameVersionIsDownloadedUnzippedStoredAndStarted() {
        val preload = File(getSDPath(app)).resolve(app.getString(R.string.preloadPath))
            .resolve(getFileDirByUrl(app.getString(R.string.preload_game_url)))
        // A stale file left in the preload folder must be gone after a fresh unpack.
        preload.mkdirs()
        File(preload, "old.js").writeText("old")
        serve(config(1, "2"))
        val activity = launch()
        // Attached before the zip is queued. MockWebServer's queue holds the zip request until a
        // response is enqueued, so every progress text is still seen.
        val shown = textsOf(activity.findViewById(R.id.txt_msg)!!)
        // A directory entry, two files, and an entry whose name climbs out of the folder.
        server.enqueue(MockResponse().setBody(zipOf("js/" to "", "js/main.js" to "main", "index.html" to "<html>", "../escaped.txt" to "x")))
        assertGame(gameStarted(activity), 1, true)
        // Progress ends at 100.0%, formatted with one decimal.
        assertTrue(shown.toString(), "下载进度 100.0%" in shown)
        assertEquals("main", File(preload, "js/main.js").readText())
        assertEquals("<html>", File(preload, "index.html").readText())
        assertFalse(File(preload, "old.js").exists())
        // The downloaded archive is deleted after unpacking.
        assertFalse(File(preload, "game.zip").exists())
        // The climbing entry is not written into the parent folder.
        assertFalse(File(preload.parentFile, "escaped.txt").exists())
        // The new version is stored only after a successful unpack, as the failure test confirms.
        assertEquals("2", getStringForKey(activity, "GameVersion", ""))
    }

    @Test
    fun aGameZipThatFailsToDownloadOrUnpackStartsTheGameWithExamineOff() {
        // 3000 joined numbers make the archive large. The last two cases cut it off mid-body or
        // keep only its first half.
        val zip = zipOf("index.html" to (1..3000).joinToString()).readByteArray()
        for (zipAnswer in listOf(
            null,
            MockResponse().setResponseCode(404).setBody("not found"),
            MockResponse().setBody(Buffer().write(zip)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY),
            MockResponse().setBody(Buffer().write(zip.copyOf(zip.size / 2)))
        )) {
            // The first case points the zip at localhost port 1 and queues no answer. The others
            // reach the mock server and get a broken answer.
            if (zipAnswer == null) serve(config(1, "2", "http://localhost:1/game.zip")) else serve(config(1, "2"))
            zipAnswer?.let(server::enqueue)
            val activity = launch()
            // Every failure still starts the game, with Examine off and clearCache on, and stores
            // no version.
            assertGame(gameStarted(activity), 0, true)
            assertEquals("", getStringForKey(activity, "GameVersion", ""))
        }
    }

    @Test
    fun examineOffOrTheStoredVersionStartsTheGameWithoutDownloading() {
        serve(config(0, "1"))
        val first = launch()
        assertGame(gameStarted(first), 0, false)
        // The preload root folder is created even when nothing is downloaded.
        assertTrue(File(getSDPath(app)).resolve(app.getString(R.string.preloadPath)).isDirectory)

        setStringForKey(first, "GameVersion", "3")
        serve(config(1, "3"))
        assertGame(gameStarted(launch()), 1, false)
        // Only the two config requests reached the server, so neither launch fetched a zip.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun badConfigOrNoServerStartsTheGameWithExamineOff() {
        serve("not json")
        // A config that is not JSON starts the game with Examine off and no cache clearing.
        assertGame(gameStarted(launch()), 0, false)

        // With the server gone, the config request fails and the result is the same.
        server.shutdown()
        assertGame(gameStarted(launch()), 0, false)
    }
}
