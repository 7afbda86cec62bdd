/*
 * Runs a launch screen that gets storage and phone-state permission, fetches a JSON config, and
 * opens MainActivity. When the config's GameVersion differs from the stored one, it first
 * downloads a zip into a preload directory and unpacks it there. Work runs on OkHttp callback
 * threads and returns to the UI thread through runOnUiThread or the handler, ending in startGame.
 * The fields _Examine, _zipUrl, _GameVersion and _clearCache are set by initCfg or errorStartGame
 * and read when the MainActivity intent is built. Network, HTTP-status, JSON and unzip failures go
 * to errorStartGame, which still starts MainActivity.
 */
package com.jaldavio.lovegarden

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.jaldavio.common.deleteDirectory
import com.jaldavio.common.getFileDirByUrl
import com.jaldavio.common.getSDPath
import com.jaldavio.common.getStringForKey
import com.jaldavio.common.hideSystemUI
import com.jaldavio.common.setStringForKey
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class LaunchActivity : Activity() {
    private val TAG = LaunchActivity::class.java.simpleName
    private val client = OkHttpClient.Builder().build()
    private var btn_shouquan: Button? = null
    /**
     * Only the first entry, storage write, is checked before requesting, but both are requested
     * together.
     */
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
    private val REQUEST_CODE_PERMISSION = 111
    /**
     * Becomes true only when an old preload directory is deleted for a new version; it reaches
     * MainActivity as the "clearCache" extra.
     */
    private var _clearCache = false
    private var txt_msg: TextView? = null

    private val DOWN_FILE_PROGRESS = 3
    private val UN_ZIPFILE = 4

    /**
     * Read from the config's "Examine" key; 0 skips the version check, and every error path also
     * forces it to 0.
     */
    private var _Examine = 0
    private var _zipUrl: String? = null
    private var _GameVersion: String? = null

    /**
     * Built on the looper of the thread that constructs the activity, the main thread, so the
     * download and unzip code on background threads can post text here: what 3 carries a progress
     * string and what 4 a status message.
     */
    private val handle: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            if (msg.what == DOWN_FILE_PROGRESS) {
                txt_msg!!.text = "下载进度 " + msg.obj
            } else if (msg.what == UN_ZIPFILE) {
                txt_msg!!.text = msg.obj.toString()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemUI(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_launch)
        txt_msg = findViewById(R.id.txt_msg)
        txt_msg!!.text = ""
        btn_shouquan = findViewById(R.id.btn_shouquan)
        // Asks again only while storage write is still denied; the button is visible only after
        // permissionFail.
        btn_shouquan!!.setOnClickListener(View.OnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, REQUEST_CODE_PERMISSION)
                }
            }
        })
        btn_shouquan!!.visibility = View.INVISIBLE
        // Below API 23 permissions are granted at install, so the update check starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, REQUEST_CODE_PERMISSION)
            } else {
                checkUpdateGame()
            }
        } else {
            checkUpdateGame()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Success goes on to the update check; failure leaves the screen waiting on the button.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (verifyPermissions(grantResults)) {
                permissionSuccess(REQUEST_CODE_PERMISSION)
            } else {
                permissionFail(REQUEST_CODE_PERMISSION)
            }
        }
    }

    /**
     * Returns true only if no entry is denied, so an empty array, as from a cancelled request,
     * also counts as success.
     */
    private fun verifyPermissions(grantResults: IntArray): Boolean {
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    private fun permissionSuccess(requestCode: Int) {
        Log.e(TAG, "获取权限成功=$requestCode")
        btn_shouquan!!.visibility = View.INVISIBLE
        checkUpdateGame()
    }


    private fun permissionFail(requestCode: Int) {
        Log.e(TAG, "获取权限失败=$requestCode")
        Toast.makeText(applicationContext, "获取SD卡写权限失败，请授权！", Toast.LENGTH_SHORT)
            .show()
        btn_shouquan!!.visibility = View.VISIBLE
    }

    /**
     * The config comes from the cfg_release_url resource; its body is handed to initCfg on the UI
     * thread because initCfg writes to views.
     */
    fun checkUpdateGame() {
        txt_msg!!.text = "正在下载配置文件..."

        val request =
            Request.Builder().url(resources.getString(R.string.cfg_release_url)).build()
        val call: Call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, e.toString())
                errorStartGame()
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The HTTP status is not checked here; whatever body arrives is parsed as JSON,
                // and a non-JSON body ends in errorStartGame.
                val res = response.body?.string()
                Log.d(TAG, res.toString())
                runOnUiThread { initCfg(res!!) }
            }
        })
    }

    /**
     * Chooses one of three paths: Examine 0 starts at once, and a stored GameVersion equal to the
     * config's also starts at once. Otherwise the preload directory is cleared and a download
     * begins. Example: stored "3" and config "4" leads to deleteDirectory, _clearCache = true,
     * then preloadGame. On a first run the stored value defaults to "", so any other version
     * triggers the download.
     */
    private fun initCfg(gameConfig: String) {
        try {
            txt_msg!!.text = "正在检查更新..."
            val config = JSONObject(gameConfig)

            _Examine = config.getInt("Examine")
            _zipUrl = config.getString("GameZipUrl")
            _GameVersion = config.getString("GameVersion")

            Log.e(TAG, "examine: $_Examine, zipUrl: $_zipUrl, gameVersion: $_GameVersion")

            // Makes sure the preload root exists before either branch runs.
            checkLoadPath()

            if (_Examine == 0) {
                startGame(true)
            } else {
                if (getStringForKey(
                        this@LaunchActivity,
                        "GameVersion",
                        ""
                    ) == _GameVersion
                ) {
                    startGame(true)
                } else {
                    // getPreloadPath creates the directory if it is missing, and the later calls
                    // in the log line and in preloadGame create it again if deleteDirectory
                    // removed it, so the download always has a target.
                    val preloadPath = getPreloadPath().path

                    deleteDirectory(preloadPath)

                    Log.i(TAG, "initCfg: ${getPreloadPath().path}")
                    _clearCache = true
                    preloadGame()
                }
            }
        } catch (e: JSONException) {
            Log.d(TAG, e.toString())
            errorStartGame()
        }
    }

    private fun checkLoadPath() {
        val path = getSDPath(this) + File.separator + resources.getString(R.string.preloadPath)
        val dir = File(path)
        if (!dir.exists()) {
            Log.e(TAG, "init dir: $path")
            dir.mkdirs()
        }
    }

    /**
     * Resolves the SD path, then the preloadPath resource, then the directory name getFileDirByUrl
     * gives for preload_game_url, and creates the result if missing so callers can write into it
     * directly.
     */
    private fun getPreloadPath(): File {
        val sdDir = getSDPath(this@LaunchActivity)
        val preloadDir = File(sdDir).resolve(resources.getString(R.string.preloadPath))
        val dirName = getFileDirByUrl(resources.getString(R.string.preload_game_url))
        val dirFile = preloadDir.resolve(dirName)

        if (!dirFile.exists()) {
            Log.i(TAG, "creating ${dirFile.path}")
            dirFile.mkdirs()
        }
        return dirFile
    }

    private fun preloadGame() {
        // Set in initCfg by getString, which throws when the key is absent, so reaching this point
        // means the key was present.
        val zipUrl = _zipUrl
        val targetPath = getPreloadPath()

        downloadGameRes(zipUrl!!, targetPath.path)
    }

    // 下载远程资源
    private fun downloadGameRes(zipUrl: String, targetDir: String) {
        // The archive is saved as game.zip in the same directory that unzip later extracts into.
        val file = File(targetDir).resolve("game.zip")
        val request: Request = Request.Builder().url(zipUrl).build()
        val call: Call = client.newCall(request)

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "zip download failed $e")
                errorStartGame()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    if (!response.isSuccessful) throw IOException("zip download failed: HTTP " + response.code)
                    val inputStream = response.body!!.byteStream()
                    // Used only for the percentage: for example, 512 of 2048 bytes gives 512 /
                    // 2048 * 100 = 25.0%.
                    val total = response.body!!.contentLength()

                    val fo = FileOutputStream(file)
                    var sum: Long = 0

                    val buf = ByteArray(1024)
                    var len: Int
                    while (inputStream.read(buf).also { len = it } > 0) {
                        fo.write(buf, 0, len)
                        sum += len.toLong()
                        val progress = sum * 1.0f / total * 100
                        // One Message is sent per read of up to 1024 bytes, carrying the formatted
                        // percentage to the main-thread handler.
                        val message = Message()
                        message.what = DOWN_FILE_PROGRESS
                        message.obj = String.format("%.1f", progress) + "%"
                        handle.sendMessage(message)
                    }
                    fo.flush()
                    fo.close()
                    //文件写入盘
                    unzip(file)
                } catch (e: IOException) {
                    Log.e(TAG, "download exception")
                    e.printStackTrace()
                    // An error status or a broken body is never read to its end: close it here.
                    response.close()
                    errorStartGame()
                }
            }
        })
    }

    //解压zip包
    private fun unzip(file: File) {
        // Runs on the OkHttp callback thread, so status text goes through the handler and the
        // final steps through runOnUiThread.
        Log.d(TAG, "开始解压")
        val message = Message()
        message.what = UN_ZIPFILE
        message.obj = "正在解压资源..."
        handle.sendMessage(message)
        val parent = file.parent
        // Entries are extracted next to the zip, into the same preload directory.
        val unzipDir = parent.toString() + "/"
        var fis: FileInputStream? = null
        var bis: BufferedInputStream? = null
        var zis: ZipInputStream? = null
        var entry: ZipEntry?
        try {
            fis = FileInputStream(file.absolutePath)
            bis = BufferedInputStream(fis)
            zis = ZipInputStream(bis)
            while (zis.nextEntry.also { entry = it } != null) {
                try {
                    var bos: BufferedOutputStream? = null
                    val size = 4096
                    val data = ByteArray(size)
                    val name = entry!!.name
                    val needFile = File(unzipDir + name)
                    // Skip entries that would be written outside the target directory
                    if (!needFile.canonicalPath.startsWith(File(unzipDir).canonicalPath + File.separator)) {
                        continue
                    }
                    // Entries ending in "/" are directories; for files the parent directories are
                    // created first, since an archive may list a file before its directory.
                    if (name.endsWith("/")) {
                        needFile.mkdirs()
                    } else {
                        val parentDir = File(needFile.parent!!)
                        if (!parentDir.exists()) parentDir.mkdirs()
                        val fos = FileOutputStream(
                            needFile
                        )
                        bos = BufferedOutputStream(fos, size)
                        var count: Int
                        // Returns -1 at the end of the current entry, not of the whole archive, so
                        // this loop copies exactly one entry.
                        while (zis.read(data, 0, size).also { count = it } != -1) {
                            bos.write(data, 0, count)
                        }
                        bos.flush()
                        bos.close()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Rethrown so the outer catch aborts the whole extraction; the zip and the
                    // stored version are then left as they were.
                    throw e
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            errorStartGame()
            return
        } finally {
            // Closing the ZipInputStream also closes the buffered and file streams beneath it.
            zis?.close()
        }

        // Reached only after every entry has been extracted.
        file.delete() // 删除下载压缩文件
        runOnUiThread {
            // The version is saved only after success, so an interrupted update is retried on the
            // next launch while the versions still differ.
            setStringForKey(this@LaunchActivity, "GameVersion", _GameVersion)
            startGame(false)
        }
    }

    /**
     * Can be called from any thread; the reset and the start both run on the UI thread.
     */
    private fun errorStartGame() {
        runOnUiThread {
            _Examine = 0
            startGame(false)
        }
    }

    /**
     * With delay true, MainActivity starts after 1000 ms on the current looper; otherwise it
     * starts at once. Both paths pass the Examine and clearCache extras and turn off the
     * transition animation.
     */
    private fun startGame(delay: Boolean) {
        if (delay) {
            Handler(Looper.myLooper()!!).postDelayed({
                val intent = Intent(this@LaunchActivity, MainActivity::class.java)
                intent.putExtra("Examine", _Examine)
                intent.putExtra("clearCache", _clearCache)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }, 1000)
        } else {
            val intent = Intent(this@LaunchActivity, MainActivity::class.java)
            intent.putExtra("Examine", _Examine)
            intent.putExtra("clearCache", _clearCache)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
    }
}
