/*
 * Downloads a file through rxdownload4, passes progress to a callback on the main thread and keeps
 * a shared state value. startDownload keeps the subscription in disposable, which stopDownload and
 * cancelDownload dispose. JPEG and MP4 downloads are copied into the media store before completion
 * is reported.
 */
package com.brinoto.csp.ymxq.utils

import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import com.brinoto.csp.ymxq.bean.DownloadState
import com.brinoto.csp.ymxq.inteface.DownLoadCallback

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import java.io.File

import zlc.season.rxdownload4.download
import zlc.season.rxdownload4.file
import zlc.season.rxdownload4.task.Task
import zlc.season.rxdownload4.utils.safeDispose

object DownloadUtil {

    var state = DownloadState.NORMAL.value
    private var disposable: Disposable? = null

    fun startDownload(context: Context,url:String?,saveName:String,mimeType:String,callback: DownLoadCallback){
        // Creates the app-specific Downloads directory if needed. If external storage is
        // unavailable, the path falls back to an empty string.
        val path = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath?:"")
        if (!path.exists()){
            path.mkdirs()
        }

        // A null url starts nothing, yet state is still set to STARTED below.
        url?.let {
            val task = Task(it, saveFileName = saveName,
                savePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath?:"" )
            disposable = task.download()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onNext = {
                        callback.onProgress(it)
                    },
                    onComplete = {
                        Log.i("TAG","下载完成")

                        state = DownloadState.COMPLETED.value

                        if (mimeType == "image/jpeg"||mimeType == "video/mp4"){
                            // The album copy runs on a new thread, so for media files onComplete
                            // is called off the main thread and only after the copy returns.
                            Thread(Runnable {
                                // Asks rxdownload4 for the file it associates with this url.
                                val oldPath = url.file().absolutePath
                                val mediaUri = if (mimeType=="image/jpeg"){
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                }else{
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                }
                                FileUtil.copyFileToAlbum(context,oldPath,mediaUri,saveName,mimeType)
                                callback.onComplete()
                            }).start()

                        }else{
                            callback.onComplete()
                        }
                    },
                    onError = {
                        callback.onError()
                        Log.i("TAG","下载失败")
                        state = DownloadState.FAILED.value
                    }
                )
        }
        // Set right after subscribing. Callbacks are posted to the main thread, so when called
        // from there, COMPLETED or FAILED later replaces this value.
        state = DownloadState.STARTED.value
    }

    fun stopDownload(){
        state = DownloadState.PAUSED.value
        // Once disposed, the subscription delivers no more events, so neither onComplete nor
        // onError runs and state stays PAUSED.
        disposable?.safeDispose()
    }

    fun cancelDownload(){
        // Unlike stopDownload, this leaves state unchanged.
        disposable?.safeDispose()
    }

}
