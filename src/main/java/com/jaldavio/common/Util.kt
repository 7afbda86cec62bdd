/*
 * Top-level helpers for an Android app. They gather device, screen and locale data into a Gson
 * JSON string, run HTTP GET requests on a background thread and hand the result back on the UI
 * thread, and delete files and directory trees. They also resolve storage paths and read and write
 * typed values in one SharedPreferences file. The preference readers fall back to converting the
 * raw stored value when its type does not match the getter. No state is shared except that
 * preference file and the log tag.
 */
package com.jaldavio.common

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Environment
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.content.pm.PackageInfoCompat
import com.github.gzuliyujiang.oaid.DeviceID
import com.google.gson.Gson
import com.jaldavio.common.bean.SystemInfo
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

const val TAG = "Util"

/**
 * Every get/set/delete helper below opens this same file in MODE_PRIVATE, so a value written by
 * one setter is what the matching getter reads back.
 */
private const val PREFS_NAME = "PrefsFile"
/**
 * Compresses the bitmap to PNG in memory and returns the bytes. PNG is lossless, so the quality
 * argument of 100 has no effect on the output. When needRecycle is true the bitmap is recycled
 * after compression, and the caller must not draw or read it afterwards.
 */
fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
    val output = ByteArrayOutputStream()
    bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
    if (needRecycle) {
        bmp.recycle()
    }
    val result = output.toByteArray()
    try {
        output.close()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return result
}

/**
 * Only logs the display metrics and returns nothing. From Android R on it reads the real metrics
 * through context.display; older levels read the default display through WindowManager.
 */
fun getScreenRelatedInformation(context: Context) {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
    if (wm != null) {
        val dm = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display?.getRealMetrics(dm)
        } else {
            wm.defaultDisplay.getMetrics(dm)
        }
        Log.d(
            "display",
            "widthPixels = " + dm.widthPixels + ",heightPixels = " + dm.heightPixels +
                    "\n,densityDpi = " + dm.densityDpi +
                    "\n,density = " + dm.density +
                    ",scaledDensity = " + dm.scaledDensity
        )
    }
}

// Uses the tracking SDK's device id when that SDK is present, otherwise the OAID client id.
private fun getDeviceId(): String {
    try {
        val clz = Class.forName("com.reyun.tracking.sdk.Tracking")
        val m = clz.getMethod("getDeviceId")
        return m.invoke(null) as String
    } catch (e: Exception) {
        e.printStackTrace()
        return DeviceID.getClientId()
    }
}

/**
 * Builds a SystemInfo bean and returns it as JSON. context must be an Activity, because the status
 * bar height is read through a cast that throws ClassCastException otherwise.
 */
fun getSystemInfo(context: Context): String {
    val sysInfo = SystemInfo()
    sysInfo.setBrand(Build.BRAND)
    sysInfo.setModel(Build.MODEL)
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
    if (wm != null) {
        val dm = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display?.getRealMetrics(dm)
        } else {
            wm.defaultDisplay.getMetrics(dm)
        }
        // Screen and window sizes are both set from the same metrics. If the WindowManager is
        // null, all four fields are left at the bean's defaults.
        val w = dm.widthPixels
        val h = dm.heightPixels
        sysInfo.setScreenHeight(h)
        sysInfo.setScreenWidth(w)
        sysInfo.setWindowHeight(h)
        sysInfo.setWindowWidth(w)
    } else {
        Log.d(TAG, "WindowManager is null ...")
    }
    sysInfo.setImei(getDeviceId())
    sysInfo.setDeviceId(getDeviceId())
    sysInfo.setStatusBarHeight(getStatusBarByTop(context as Activity))
    sysInfo.setLanguage(getLanguage(context))
    sysInfo.setAndroidVersion(getVersionCode(context))
    sysInfo.setCountryCode(getCountryCode(context))
    sysInfo.setPhoneType(3)
    val gson = Gson()
    val info = gson.toJson(sysInfo)
    Log.e(TAG, "info:$info")
    return info
}

/**
 * Returns Locale.getDefault() as text, lowercased. Any value containing "zh_cn" becomes "chs":
 * "zh_CN" or "zh_CN_#Hans" gives "chs", while "en_US" gives "en_us".
 */
fun getLanguage(context: Context?): String? {
    var language = Locale.getDefault().toString()
    language = language.lowercase(Locale.getDefault())
    if (language.indexOf("zh_cn") != -1) language = "chs"
    return language
}

/**
 * From N on, the first entry of the configuration's locale list is used. Older levels read the
 * single deprecated locale field. The result is the region code, such as "US", or an empty string
 * when the locale has no region.
 */
fun getCountryCode(context: Context): String {
    val configuration = context.resources.configuration
    val locale: Locale
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        locale = configuration.locales[0]
    } else {
        locale = configuration.locale
    }
    return locale.country
}

/**
 * Calls getImei(slotId) on TelephonyManager through reflection. Any exception is swallowed, and
 * the empty string is returned. If the call returns null, the result is null.
 */
fun getIMEI(context: Context, slotId: Int): String? {
    var imei: String? = ""
    try {
        val tm: TelephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var method: Method =
            tm.javaClass.getMethod("getImei", *arrayOf<Class<*>>(Int::class.javaPrimitiveType!!))
        val imeiObj = method.invoke(tm, *arrayOf<Any>(slotId))
        imei = imeiObj?.toString()
    } catch (ex: Exception) {
    }
    return imei
}

/**
 * Returns the long version code of this app's own package. Unlike getVersionName,
 * NameNotFoundException is not caught here and propagates to the caller.
 */
fun getVersionCode(context: Context): Long {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    return PackageInfoCompat.getLongVersionCode(packageInfo)
}

/**
 * Returns "" when the package lookup throws, otherwise the package's versionName, which may itself
 * be null.
 */
fun getVersionName(context: Context): String? {
    val packageManager = context.packageManager
    var packageInfo: PackageInfo
    var versionName: String? = ""
    try {
        packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        versionName = packageInfo.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return versionName
}

/**
 * Returns the top edge of the window's visible display frame, which is used as the status bar
 * height. The value reflects the current window layout, so it changes if the content is drawn
 * under or hides the status bar.
 */
fun getStatusBarByTop(activity: Activity): Int {
    val frame = Rect()
    activity.window.decorView.getWindowVisibleDisplayFrame(frame)
    return frame.top
}

fun hideSystemUI(activity: Activity) {
    // Older levels use the deprecated flag API. Both hide the status bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Lets the window content extend into the system bar area before the status bar is hidden.
        activity.window.setDecorFitsSystemWindows(false)
        activity.window.decorView.windowInsetsController?.hide(WindowInsets.Type.statusBars())
    } else {
        activity.window.decorView
            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}

/**
 * Runs httpGet on a new thread and posts exactly one callback to the UI thread. A non-empty body
 * goes to onSuccess, a null or empty result goes to onFailure, and an exception thrown inside the
 * block goes to onError.
 */
fun invokeAsync(activity: Activity, _url: String, listener: InvokeListener) {
    Thread {
        try {
            println("invokeAsync=> activity:" + activity.componentName + ",url:" + _url)
            val result: String = httpGet(_url) ?: ""
            if (result.isNotEmpty()) {
                activity.runOnUiThread { listener.onSuccess(result) }
            } else {
                activity.runOnUiThread { listener.onFailure() }
            }
        } catch (e: Exception) {
            activity.runOnUiThread { listener.onError(e) }
        }
    }.start()
}

/**
 * Returns the response body only for HTTP 200. It returns null for a null or empty url, for any
 * other status code and for any exception, which is printed and not rethrown. Redirects are
 * followed, caching is disabled and the read timeout is 5000 ms.
 */
fun httpGet(_url: String?): String? {
    var result: String? = null
    if (_url == null || _url.isEmpty()) {
        Log.e(TAG, "httpGet, url is null")
        return null
    }
    try {
        val url = URL(_url)
        val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
        conn.setRequestMethod("GET")
        conn.setRequestProperty("Pragma", "no-cache")
        conn.setUseCaches(false)
        conn.setInstanceFollowRedirects(true)
        conn.setReadTimeout(5000)
        if (conn.getResponseCode() == 200) {
            val inputStream: InputStream = conn.getInputStream()
            result = readFromStream(inputStream)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return result
}

@Throws(IOException::class)
fun readFromStream(input: InputStream): String {
    val baos = ByteArrayOutputStream()
    val buf = ByteArray(1024)
    var len = 0
    while (input.read(buf).also { len = it } != -1) {
        baos.write(buf, 0, len)
    }
    input.close()
    val result: String = baos.toString()
    baos.close()
    return result
}

fun getFileDirByUrl(urlString: String): String {
    var pathName = urlString.substring(0, urlString.lastIndexOf('/') + 1)
    pathName = "://".toRegex().replaceFirst(pathName, "/").replace(":", "#0A")
    return pathName
}

/**
 * Dispatches to single-file or recursive directory deletion, and returns false if the path does
 * not exist.
 */
private fun delete(delFile: String): Boolean {
    val file: File = File(delFile)
    if (!file.exists()) {
        Log.e("--Method--", "删除单个文件" + delFile + "不存在！")
        return false
    } else {
        if (file.isFile) {
            return deleteSingleFile(delFile)
        } else {
            return deleteDirectory(delFile)
        }
    }
}

/**
 * 删除单个文件
 *
 * @param filePathName 要删除的文件的文件名 文件路径+文件名
 * @return 单个文件删除成功返回true，否则返回false
 */
private fun deleteSingleFile(filePathName: String): Boolean {
    val file: File = File(filePathName)
    var flag = false
    // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
    if (file.exists() && file.isFile) {
        if (file.delete()) {
            Log.e(
                "--Method--",
                "Copy_Delete.deleteSingleFile: 删除单个文件" + filePathName + "成功！"
            )
            flag = true
        } else {
            Log.e("--Method--", "删除单个文件" + filePathName + "失败！")
        }
    } else {
        Log.e("--Method--", "删除单个文件" + filePathName + "不存在！")
    }
    return flag
}

/**
 * 删除目录及目录下的文件
 *
 * @param filePath 要删除的目录的文件路径
 * @return 目录删除成功返回true，否则返回false
 */
fun deleteDirectory(filePath: String): Boolean {
    // 如果dir不以文件分隔符结尾，自动添加文件分隔符
    var filePath = filePath
    // A trailing separator is added before the File is built, so "a/b" and "a/b/" are handled the
    // same way.
    if (!filePath.endsWith(File.separator)) filePath = filePath + File.separator
    val dirFile: File = File(filePath)
    // 如果dir对应的文件不存在，或者不是一个目录，则退出
    if (!dirFile.exists() || !dirFile.isDirectory) {
        Log.e("--Method--", "删除目录：" + filePath + "不存在！")
        return false
    }
    var flag = true
    // 删除文件夹下的所有文件(包括子目录)
    val files: Array<File> = dirFile.listFiles()
    // Children are deleted depth-first before the directory itself, because File.delete fails on a
    // non-empty directory. The loop stops at the first child that fails, and the method then
    // returns false, leaving the remaining entries in place.
    for (i in files.indices) {
        // 删除子文件
        if (files[i].isFile) {
            flag = deleteSingleFile(files[i].absolutePath)
            if (!flag) break
        } else if (files[i].isDirectory) {
            flag = deleteDirectory(files[i].absolutePath)
            if (!flag) break
        }
    }
    if (!flag) {
        Log.e("--Method--", "删除目录失败")
        return false
    }

    //删除当前目录
    if (dirFile.delete()) {
        Log.e("--Method--", "Copy_Delete.deleteDirectory: 删除目录" + filePath + "成功！")
        return true
    } else {
        Log.e("--Method--", "删除目录：" + filePath + "失败！")
        return false
    }
}

/**
 * When storage is mounted, Q and later use the app-specific external files directory, while older
 * levels use the shared external storage root. When storage is not mounted, the system root
 * directory is used instead.
 */
fun getSDPath(context: Context): String {
    var sdDir: File? = null
    val sdCardExist = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    // 判断sd卡是否存在
    if (sdCardExist) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sdDir = context.getExternalFilesDir(null)
        } else {
            sdDir = Environment.getExternalStorageDirectory()
        }
    } else {
        sdDir = Environment.getRootDirectory()
        // 获取根目录
    }
    return sdDir.toString()
}

/**
 * 获取/sdcard/Download目录
 */
fun getDownloadPath(context: Context): String {
    // Appends the standard downloads folder name and a trailing separator to getSDPath, giving for
    // example ".../files/Download/".
    return getSDPath(context) + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator
}

/* 获取缓存的Boolean值 */
fun getBoolForKey(sActivity: Activity, key: String, defaultValue: Boolean): Boolean {
    val preferences = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    var value = defaultValue
    try {
        value = preferences.getBoolean(key, defaultValue);
    } catch (e: Exception) {
        e.printStackTrace();
        val map = preferences.getAll();
        val obj = map.get(key)
        if (obj is String) {
            value = obj.toBoolean()
        } else if (obj is Int) {
            value = obj != 0
        } else if (obj is Float) {
            value = obj != 0.0f
        } else {
            value = false
        }
    }
    return value;
}

/* 获取缓存的Int值 */
fun getIntegerForKey(sActivity: Activity, key: String, defaultValue: Int): Int {
    val preferences = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    var value = defaultValue
    try {
        value = preferences.getInt(key, defaultValue);
    } catch (e: Exception) {
        e.printStackTrace();
        val map = preferences.getAll();
        val obj = map.get(key)
        if (obj is String) {
            value = obj.toInt()
        } else if (obj is Float) {
            value = obj.toInt()
        } else if (obj is Boolean) {
            value = if (obj) 1 else 0
        } else {
            value = 0
        }
    }
    return value
}

/* 获取缓存的Float值 */
fun getFloatForKey(sActivity: Activity, key: String, defaultValue: Float): Float {
    val preferences = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    var value = defaultValue
    try {
        value = preferences.getFloat(key, defaultValue);
    } catch (e: Exception) {
        e.printStackTrace();
        val map = preferences.getAll();
        val obj = map.get(key)
        if (obj is String) {
            value = obj.toFloat()
        } else if (obj is Int) {
            value = obj.toFloat()
        } else if (obj is Boolean) {
            value = if (obj) 1f else 0f
        } else {
            value = 0f
        }
    }
    return value
}

/* 获取缓存的Double值 */
fun getDoubleForKey(sActivity: Activity, key: String, defaultValue: Double): Double {
    // Doubles are stored and read as Float, so precision is limited to float: 1.23456789 comes
    // back as about 1.2345679.
    return getFloatForKey(sActivity, key, defaultValue.toFloat()).toDouble()
}

/* 获取缓存的字符串值 */
fun getStringForKey(sActivity: Activity, key: String, defaultValue: String?): String {
    val preferences = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    var value: String
    try {
        value = preferences.getString(key, defaultValue) ?: ""
    } catch (e: Exception) {
        e.printStackTrace();
        val map = preferences.getAll();
        value = map.get(key).toString();
    }
    return value;
}

/* 缓存Boolean值 */
fun setBoolForKey(sActivity: Activity, key: String, value: Boolean) {
    // Every setter commits with apply(), which updates the in-memory preferences at once and
    // writes to disk asynchronously. A getter called right after a setter therefore sees the new
    // value.
    val preferences = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val edit = preferences.edit()
    edit.putBoolean(key, value)
    edit.apply()
}

/* 缓存Int值 */
fun setIntegerForKey(sActivity: Activity, key: String, value: Int) {
    val preferences = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val edit = preferences.edit()
    edit.putInt(key, value)
    edit.apply()
}

/* 缓存Float值 */
fun setFloatForKey(sActivity: Activity, key: String, value: Float) {
    val preferences = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val edit = preferences.edit()
    edit.putFloat(key, value)
    edit.apply()
}

/* 缓存Double值 */
fun setDoubleForKey(sActivity: Activity, key: String, value: Double) {
    val preferences = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val edit = preferences.edit()
    // Narrowed to Float so that getDoubleForKey, which reads through getFloat, finds the type it
    // expects.
    edit.putFloat(key, value.toFloat())
    edit.apply()
}

/* 缓存字符串值 */
fun setStringForKey(sActivity: Activity, key: String, value: String?) {
    val preferences = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val edit = preferences.edit()
    // Passing a null value to putString removes the key, so getStringForKey then returns its
    // default.
    edit.putString(key, value)
    edit.apply()
}

/* 根据Key删除值 */
fun deleteValueForKey(sActivity: Activity, key: String) {
    val preferences = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val edit = preferences.edit()
    edit.remove(key)
    edit.apply()
}
