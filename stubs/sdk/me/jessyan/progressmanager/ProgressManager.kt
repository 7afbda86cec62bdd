// Stand-in for the progressmanager library, which no registry here serves: an OkHttp interceptor
// wraps each response body, and the bytes read from it are reported to the listeners registered
// for the request's URL.
package me.jessyan.progressmanager

import me.jessyan.progressmanager.body.ProgressInfo
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ProgressManager private constructor() {
    private val responseListeners = ConcurrentHashMap<String, MutableList<ProgressListener>>()

    fun with(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder.addNetworkInterceptor { chain ->
        val response = chain.proceed(chain.request())
        response.newBuilder().body(wrap(response.body!!, chain.request().url.toString())).build()
    }

    fun addResponseListener(url: String, listener: ProgressListener) {
        responseListeners.getOrPut(url) { CopyOnWriteArrayList() }.add(listener)
    }

    // Listeners are looked up at each report, so one registered after the call started still hears it.
    private fun wrap(body: ResponseBody, url: String): ResponseBody {
        val id = System.nanoTime()
        val source = object : ForwardingSource(body.source()) {
            var read = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val count = try {
                    super.read(sink, byteCount)
                } catch (e: IOException) {
                    responseListeners[url]?.forEach { it.onError(id, e) }
                    throw e
                }
                if (count != -1L) read += count
                val info = ProgressInfo(id, read, body.contentLength(), count == -1L)
                responseListeners[url]?.forEach { it.onProgress(info) }
                return count
            }
        }
        return source.buffer().asResponseBody(body.contentType(), body.contentLength())
    }

    companion object {
        private val instance = ProgressManager()

        fun getInstance(): ProgressManager = instance
    }
}
