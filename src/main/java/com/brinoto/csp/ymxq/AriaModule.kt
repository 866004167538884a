/*
 * Wraps Aria downloads for one file at a time. start records the URL, name, MIME type and
 * callback, then creates a task whose id stop and cancel later act on. Aria events reach this
 * object through its registered listener, and progress, failure and completion are passed on to
 * the callback. On completion, JPEG and MP4 files are also copied into the shared media collection
 * before the callback fires. The fields keep only the latest start call, so a second start
 * replaces the id and callback of the first.
 */
package com.brinoto.csp.ymxq

import android.content.Context
import android.provider.MediaStore
import android.util.Log
import com.arialyy.aria.core.Aria
import com.arialyy.aria.core.task.DownloadTask
import com.arialyy.aria.util.CommonUtil
import com.brinoto.csp.ymxq.utils.FileUtil
import java.io.File

class AriaModule(val context: Context) {
    val TAG = "AriaModule"

    var taskId: Long? = null
    var url: String? = null
    var displayName: String? = null
    var mimeType: String? = null
    var callback: DownloadCallback? = null

    /**
     * Registers this instance with Aria's download scheduler as soon as it is built; unRegister
     * undoes it.
     */
    init {
        Aria.download(this).register()
    }

    fun start(
        url: String,
        fileName: String,
        destDir: String,
        mimeType: String,
        callback: DownloadCallback
    ) {
        this.url = url
        this.callback = callback
        this.displayName = fileName
        this.mimeType = mimeType
        // The target path joins destDir and fileName with a slash, so "/sdcard/Download" and
        // "a.mp4" give "/sdcard/Download/a.mp4"; create returns the task id kept for stop and
        // cancel.
        taskId = Aria.download(this)
            .load(url)
            .setFilePath("${destDir}/${fileName}", true)
            .resetState()
            .ignoreCheckPermissions()
            .create()
    }

    fun stop() {
        // taskId stays null until start runs, so stop and cancel do nothing before then;
        // this@AriaModule is needed because inside run, this is the Long id.
        taskId?.run {
            Aria.download(this@AriaModule).load(this).ignoreCheckPermissions().stop()
        }
    }

    fun cancel() {
        taskId?.run {
            Aria.download(this@AriaModule).load(this).ignoreCheckPermissions().cancel()
        }

    }

    fun onWait(task: DownloadTask) {
        Log.d(TAG, "wait ==> ${task.downloadEntity.fileName}")
    }

    protected fun onPre(task: DownloadTask?) {
        Log.d(TAG, "onPre")
        // State is only logged for the task whose key equals the URL recorded by start; other
        // tasks produce just the onPre line.
        if (task?.key == url) {
            Log.i("TAG-task_state", task?.state.toString())
            Log.i("TAG-task_Complete", task?.isComplete.toString())
        }
    }

    fun taskStart(task: DownloadTask?) {
        Log.d(TAG, "onStart")
        if (task?.key == url) {
            Log.i("TAG-task_state", task?.state.toString())
            Log.i("TAG-task_Complete", task?.isComplete.toString())
        }
    }

    protected fun running(task: DownloadTask?) {
        Log.d(TAG, "running")
        callback?.onProgress(task)
    }

    fun taskResume(task: DownloadTask?) {
        Log.d(TAG, "resume")
    }

    fun taskStop(task: DownloadTask?) {
        Log.d(TAG, "stop")
    }

    fun taskCancel(task: DownloadTask?) {
        Log.d(TAG, "cancel")
    }

    fun taskFail(task: DownloadTask?) {
        Log.d(TAG, "fail")
        callback?.onError(task)
    }

    fun taskComplete(task: DownloadTask) {
        Log.d(TAG, "path ==> ${task.downloadEntity.filePath}")
        Log.d(TAG, "md5Code ==> ${CommonUtil.getFileMD5(File(task.filePath))}")
        Log.d("TAG-xxx", "下载完成")
        // The copy target is chosen by exact MIME string: "image/jpeg" goes to the image
        // collection and "video/mp4" to the video collection. Any other type, including null
        // before start, skips the copy and only notifies the callback. Unlike onPre, there is no
        // key check against url here.
        if (mimeType == "image/jpeg" || mimeType == "video/mp4") {
            Log.d("TAG-path", task.filePath)
            FileUtil.copyFileToAlbum(
                context, task.filePath, if (mimeType == "image/jpeg") {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }, task.entity.fileName, mimeType
            )
            callback?.onComplete(task)
        } else {
            callback?.onComplete(task)
        }

    }

    /**
     * Pairs with the register call in init.
     */
    fun unRegister() {
        Aria.download(this).unRegister()
    }
}
