// Stand-in for the progressmanager library, which no registry here serves.
package me.jessyan.progressmanager

import me.jessyan.progressmanager.body.ProgressInfo

interface ProgressListener {
    fun onProgress(progressInfo: ProgressInfo)

    fun onError(id: Long, e: Exception)
}
