// Stand-in for the progressmanager library, which no registry here serves: how far one response
// body has been read.
package me.jessyan.progressmanager.body

class ProgressInfo(val id: Long, val currentBytes: Long, val contentLength: Long, val isFinish: Boolean) {
    /** Percent of the content length read, or -1 when the length is unknown. */
    fun getPercent(): Int = if (contentLength <= 0) -1 else (currentBytes * 100 / contentLength).toInt()
}
