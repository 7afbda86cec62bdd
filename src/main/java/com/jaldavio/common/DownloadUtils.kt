/*
 * Downloads a URL into a file and reports progress and the outcome to an OnDownloadListener. One
 * shared instance holds an OkHttpClient wrapped by ProgressManager, so responses report progress
 * to any listener registered for their URL. download first enqueues the call, then registers that
 * URL's progress listener. The response body is streamed to saveDir/saveName. Success is posted to
 * the main thread, while failures reach the listener on the thread that detects them.
 */
package com.jaldavio.common

import android.os.Handler
import android.os.Looper
import android.util.Log
import me.jessyan.progressmanager.ProgressListener
import me.jessyan.progressmanager.ProgressManager
import me.jessyan.progressmanager.body.ProgressInfo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * 文 件 名: DownloadUtils
 *
 */
class DownloadUtils private constructor() {
    private val okHttpClient: OkHttpClient

    init {
        val builder = OkHttpClient.Builder()
        // Wrapping the builder lets ProgressManager track this client's responses by URL.
        okHttpClient = ProgressManager.getInstance().with(builder).build()
    }

    /**
     * Main-thread handler; only the success callback is posted through it.
     */
    internal val mHandler = Handler(Looper.getMainLooper())
    fun download(
        url: String,
        saveDir: String,
        saveName: String,
        listener: OnDownloadListener
    ) {
        val request: Request = Request.Builder().url(url).build()
        val call: Call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            // Runs on OkHttp's callback thread, so the listener is called there, not on the main
            // thread.
            override fun onFailure(call: Call, e: IOException) {
                // 下载失败
                listener.onDownloadFailed()
            }

            @Throws(IOException::class) override fun onResponse(
                call: Call,
                response: Response
            ) {
                var inputStream: InputStream? = null
                val buf = ByteArray(2048)
                var len = 0
                var fos: FileOutputStream? = null
                try {
                    // A null body throws here and ends in the catch below as a failed download.
                    inputStream = response.body!!.byteStream()
                    // An error status has no file to save: it fails like a broken connection.
                    if (!response.isSuccessful) throw IOException("HTTP " + response.code)
                    val file = File(saveDir, saveName)
                    // Creates any missing parent folders before the file is opened.
                    if (!file.getParentFile().exists()) file.getParentFile()
                        .mkdirs()
                    // Opening the stream replaces any existing file with the same name.
                    fos = FileOutputStream(file)
                    // Copies in chunks of up to 2048 bytes until read returns -1. A 5000-byte
                    // body, for example, is written as 2048, 2048 and 904 bytes.
                    while (inputStream.read(buf).also { len = it } != -1) {
                        fos.write(buf, 0, len)
                    }
                    fos.flush()
                    // 下载完成
                    mHandler.post(Runnable { listener.onDownloadSuccess() })
                } catch (e: Exception) {
                    Log.e(
                        "下载异常",
                        e.toString()
                    )
                    listener.onDownloadFailed()
                } finally {
                    try {
                        if (inputStream != null) inputStream.close()
                    } catch (e: IOException) {
                    }
                    try {
                        if (fos != null) fos.close()
                    } catch (e: IOException) {
                    }
                }
            }
        })
        // Progress listeners are keyed by URL, so each call adds one more listener for that URL.
        ProgressManager.getInstance()
            .addResponseListener(url, object : ProgressListener {
                override fun onProgress(progressInfo: ProgressInfo) {
                    listener.onDownloading(progressInfo)
                }

                // A progress error is also reported to the listener as a failed download.
                override fun onError(id: Long, e: Exception) {
                    listener.onDownloadFailed()
                }
            })
    }

    interface OnDownloadListener {
        /**
         * 下载成功
         */
        fun onDownloadSuccess()

        /**
         * 下载进度
         */
        fun onDownloading(progress: ProgressInfo)

        /**
         * 下载失败
         */
        fun onDownloadFailed()
    }

    companion object {
        val TAG =
            DownloadUtils::class.java.simpleName
        /**
         * Created by the first call to get and then reused.
         */
        private var instance: DownloadUtils? = null

        private fun getInstance(): DownloadUtils? {
            if (instance == null) {
                instance = DownloadUtils()
            }
            return instance
        }

        fun get(): DownloadUtils {
            return getInstance()!!
        }
    }
}
