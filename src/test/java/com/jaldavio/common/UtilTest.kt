/*
 * Checks the shared helpers against a LaunchActivity that is built but never started, which is
 * enough for preferences, storage paths and system services. The typed preference getters are
 * tested on values they wrote and on values that store() writes raw, under another type, to the
 * same PrefsFile preferences. Other tests cover the storage folders and recursive delete, the
 * blocking and asynchronous HTTP helpers against the mock server, and the device and locale
 * readers. A second locale is set through a Robolectric qualifier.
 */
package com.jaldavio.common

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.telephony.TelephonyManager
import com.jaldavio.lovegarden.AppTestSupport
import com.jaldavio.lovegarden.LaunchActivity
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UtilTest : AppTestSupport() {
    private val activity: Activity by lazy { Robolectric.buildActivity(LaunchActivity::class.java).get() }

    private fun store(key: String, value: Any?) {
        val editor = activity.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit()
        // Values of any other type, null included, write nothing for the key.
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Float -> editor.putFloat(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
        }
        // commit writes synchronously, so the getters that follow see the value.
        editor.commit()
    }

    @Test
    fun typedPreferencesReadBackWhatWasSet() {
        setBoolForKey(activity, "b", true)
        setIntegerForKey(activity, "i", 5)
        setFloatForKey(activity, "f", 1.5f)
        setDoubleForKey(activity, "d", 0.1)
        setStringForKey(activity, "s", "text")
        assertTrue(getBoolForKey(activity, "b", false))
        assertEquals(5, getIntegerForKey(activity, "i", 0))
        assertEquals(1.5f, getFloatForKey(activity, "f", 0f))
        // setDoubleForKey keeps float precision: 0.1 comes back as 0.1f widened to double, which
        // is the exact value expected here with zero tolerance.
        assertEquals(0.10000000149011612, getDoubleForKey(activity, "d", 0.0), 0.0)
        assertEquals("text", getStringForKey(activity, "s", null))
        deleteValueForKey(activity, "s")
        // A deleted key reads back as an empty string, not as the null default passed in.
        assertEquals("", getStringForKey(activity, "s", null))
    }

    @Test
    fun typedPreferencesConvertAValueStoredAsAnotherType() {
        // Raw values of each type, written without the typed setters, to see how each getter
        // converts them.
        store("string", "TRUE"); store("int", 0); store("float", 2.9f); store("bool", true); store("long", 7L)
        assertTrue(getBoolForKey(activity, "string", false))
        // A zero int is false and a nonzero float is true. The long 7 gives false rather than the
        // passed default true, so a long is not read as a number here.
        assertFalse(getBoolForKey(activity, "int", true))
        assertTrue(getBoolForKey(activity, "float", false))
        assertFalse(getBoolForKey(activity, "long", true))
        store("number", "12")
        assertEquals(12, getIntegerForKey(activity, "number", 0))
        // A float is truncated toward zero, so 2.9 gives 2. A boolean gives 1, and the long gives
        // 0 rather than the default 9.
        assertEquals(2, getIntegerForKey(activity, "float", 0))
        assertEquals(1, getIntegerForKey(activity, "bool", 0))
        assertEquals(0, getIntegerForKey(activity, "long", 9))
        // A string that is not a number throws instead of falling back to the default.
        assertThrows(NumberFormatException::class.java) { getIntegerForKey(activity, "string", 0) }
        assertEquals(12f, getFloatForKey(activity, "number", 0f))
        assertEquals(0f, getFloatForKey(activity, "int", 1f))
        assertEquals(1f, getFloatForKey(activity, "bool", 0f))
        assertEquals("7", getStringForKey(activity, "long", ""))
    }

    @Test
    fun foldersAndPaths() {
        assertEquals(activity.getExternalFilesDir(null).toString(), getSDPath(activity))
        assertEquals(getSDPath(activity) + "/Download/", getDownloadPath(activity))
        // The scheme, the host with its port, and the path become nested folders. The file name
        // and the query are dropped, as the expected string shows.
        assertEquals("https/h#0A8080/a/b/", getFileDirByUrl("https://h:8080/a/b/index.html?x=1"))

        val root = File(getSDPath(activity), "tree")
        File(root, "a/b").mkdirs()
        File(root, "a/b/c.txt").writeText("c")
        File(root, "d.txt").writeText("d")
        // Removes a tree with files at several depths and returns true. On a path that no longer
        // exists it returns false.
        assertTrue(deleteDirectory(root.path))
        assertFalse(root.exists())
        assertFalse(deleteDirectory(root.path))
    }

    @Test
    fun httpGetReturnsOnlyAnOkBodyAndInvokeAsyncAnswersOnTheUiThread() {
        serve("pong")
        server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
        assertEquals("pong", httpGet(server.url("/a").toString()))
        // Only a successful answer yields text. The 404 status and an empty URL both give null.
        assertNull(httpGet(server.url("/b").toString()))
        assertNull(httpGet(""))

        val answers = mutableListOf<String>()
        val listener = object : InvokeListener {
            override fun onSuccess(result: String) { answers += "success $result" }
            override fun onFailure() { answers += "failure" }
            override fun onError(error: Exception) { answers += "error" }
        }
        serve("pong")
        invokeAsync(activity, server.url("/c").toString(), listener)
        // waitFor runs the main looper, so an answer is counted only once invokeAsync's callback
        // has run on the UI thread.
        waitFor { answers.size == 1 }
        // An unreachable address ends in onFailure, not onError, as the expected list shows.
        invokeAsync(activity, "http://localhost:1/", listener)
        waitFor { answers.size == 2 }
        assertEquals(listOf("success pong", "failure"), answers)
    }

    @Test
    fun deviceHelpers() {
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        assertTrue(bmpToByteArray(bitmap, true).isNotEmpty())
        // Passing true recycles the source bitmap after converting it.
        assertTrue(bitmap.isRecycled)
        shadowOf(activity.getSystemService(TelephonyManager::class.java)).setImei(0, "8675309")
        assertEquals("8675309", getIMEI(activity, 0))
        // Only slot 0 was given an IMEI, so another slot reads null.
        assertNull(getIMEI(activity, 1))
        assertEquals("1.0", getVersionName(activity))
        assertEquals(1L, getVersionCode(activity))
        // For the default US English locale the language comes back as en_us, while the country
        // code stays upper case.
        assertEquals("en_us", getLanguage(activity))
        assertEquals("US", getCountryCode(activity))
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun simplifiedChineseIsChs() {
        assertEquals("chs", getLanguage(activity))
        assertEquals("CN", getCountryCode(activity))
    }
}
