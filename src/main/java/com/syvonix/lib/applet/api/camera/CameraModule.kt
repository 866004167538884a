/*
 * Serves the applet's single "cameraContextInvoke" API by reading the "cname" field and running
 * one camera operation: photo, record start or stop, zoom, camera removal, or starting, stopping
 * or removing a frame listener. onInvoke first handles removal and hidden cameras, then loads the
 * app id and the camera and record scope beans. Photo, record start and frame-listener start must
 * pass an AppletScopeManager scope request before they run. Photo and video results arrive through
 * CameraController callbacks and are mostly answered through mainHandler. The module owns one
 * frameListener and the current compression task, and onDestroy stops both.
 */
package com.syvonix.lib.applet.api.camera

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.BaseModule
import com.syvonix.lib.applet.api.BaseModule.ApiCallback
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.CameraController
import com.syvonix.lib.applet.media.CameraManager
import com.syvonix.lib.applet.media.compress.CompressionRequest
import com.syvonix.lib.applet.media.compress.VideoCompressor
import com.syvonix.lib.applet.media.frame.FrameListener
import com.syvonix.lib.applet.media.util.MediaRetrieverUtils
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.view.NumberUtils
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

class CameraModule(
        activity: FinAppHomeActivity,
        private val apiListener: ApiHost
) : BaseModule(activity) {
    /**
     * Used to answer on the main thread, since camera, compression and file work may complete on
     * other threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One listener per module, so only one frame stream can run at a time.
     */
    private val frameListener = FrameListener(activity, "cameraFrameListenerStart")
    /**
     * Holds the running video compression so onDestroy can cancel it; it is set back to null on
     * cancel or completion.
     */
    private var cameraTask: AsyncTask<*, *, *>? = null

    /**
     * Only one API name is registered; the operation is chosen by the "cname" field of the
     * payload.
     */
    override fun apis(): Array<String> = arrayOf("cameraContextInvoke")

    /**
     * Cancels a running compression with interruption, then stops frame delivery.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraTask?.run {
            cancel(true)
            cameraTask = null
        }
        frameListener.stop()
    }

    override fun onInvoke(event: String?, json: JSONObject?, callback: ApiCallback) {
        FLog.d(TAG, "onInvokeAsync event=$event   param=$json")
        // With no event or payload the call returns without answering the callback.
        if (event == null || json == null) {
            return
        }
        val cname = json.optString("cname") ?: return
        // optInt yields 0 when the key is absent, so a missing id is looked up as webview 0.
        val webviewId = json.optInt("webviewId")
        // Removal first clears the hidden flag and releases the camera, so it still works on a
        // hidden camera and then continues into the "removeCamera" branch below.
        if (cname == "removeCamera") {
            CameraManager.setHidden(webviewId, false)
            CameraManager.releaseCamera(webviewId)
        } else if (CameraManager.isHidden(webviewId)) {
            FLog.d(TAG, "onInvokeAsync event=$event   hideCamera")
            if (cname == "takePhoto" || cname == "startRecord") {
                callback.onFail(JSONObject().apply { put("errMsg", "Not allow to invoke $cname if camera is hidden.") })
            }
            return
        }
        FLog.d(TAG, "invoke: ${json}")
        // If the app id or either scope bean is missing, the call ends with no reply.
        val appId = apiListener.appContext.appId ?: return
        val scopeManager = AppletScopeManager(context, appId)
        val cameraAuth = AppletScopeBean.getBean("scope.camera") ?: return
        val recordAuth = AppletScopeBean.getBean("scope.record") ?: return
        when (cname) {
            "startRecord" -> {
                val request = ScopeRequest()
                request.addScope(recordAuth)
                // The scope result is not reported here on success; requestRecordPermissions
                // reports it once the system permissions are known.
                scopeManager.requestScope(request) { isGranted ->
                    if (isGranted) {
                        requestRecordPermissions(cname, scopeManager, request, callback)
                    } else {
                        scopeManager.authResultCallback(recordAuth.scope, false)
                        authDeny(callback, cname)
                    }
                }
            }
            "stopRecord" -> {
                stopRecord(json, callback)
            }
            "removeCamera" -> {
                // Unlike the optInt read above, getInt throws if "webviewId" is absent.
                val id = json.getInt("webviewId")
                if (CameraManager.removeCamera(id)) {
                    callback.onSuccess(JSONObject().apply { put("errMsg", "removeCamera:ok") })
                } else {
                    callback.onFail(JSONObject().apply { put("errMsg", "removeCamera:fail") })
                }
            }
            "cameraFrameListenerStart" -> {
                val request = ScopeRequest()
                request.addScope(cameraAuth)
                // The scope result is reported right away, before the listener starts.
                scopeManager.requestScope(request) { isGranted ->
                    scopeManager.authResultCallback(cameraAuth.scope, isGranted)
                    if (isGranted) {
                        startFrameListener(json, callback)
                    } else {
                        authDeny(callback, cname)
                    }
                }
            }
            "cameraFrameListenerStop" -> {
                stopFrameListener(json, callback)
            }
            "takePhoto" -> {
                val request = ScopeRequest()
                request.addScope(cameraAuth)
                scopeManager.requestScope(request) { isGranted ->
                    scopeManager.authResultCallback(cameraAuth.scope, isGranted)
                    if (isGranted) {
                        takePhoto(json, callback)
                    } else {
                        authDeny(callback, cname)
                    }
                }
            }
            "setZoom" -> {
                setZoom(json, callback)
            }
            "cameraFrameListenerRemove" -> {
                removeFrameListener(json, callback)
            }
            else -> {
                // Unknown operations are only logged and get no reply.
                FLog.d(TAG, "invoke event=$event param=$json")
            }
        }
    }

    /**
     * Detaches the given callback from the shared listener; the payload is not read.
     */
    private fun removeFrameListener(json: JSONObject, callback: ICallback?) {
        frameListener.remove(callback)
    }

    private fun startFrameListener(json: JSONObject, callback: ICallback?) {
        // A second start while frames are already flowing is refused.
        if (frameListener.isRunning()) {
            callback?.onFail()
        } else {
            val webviewId = json.getInt("webviewId")
            val controller = CameraManager.getCamera(webviewId, context)
            frameListener.start()
            controller.setFrameCallback(object : CameraController.FrameCallback {
                override fun onFrame(frame: ByteArray, width: Int, height: Int) {
                    // Frames are dropped when no camera is working or when the controller has no
                    // orientation or format yet.
                    if (!CameraManager.hasWorkingCamera()) {
                        return
                    }
                    val orientation = controller.getOrientation() ?: return
                    val format = controller.getFormat() ?: return
                    frameListener.dispatchFrame(frame, width, height, orientation, format)
                }
            })
            // Success is reported as soon as the callback is registered, before any frame arrives.
            callback?.onSuccess(apiOk("startCameraFrameListener"))
        }
    }

    /**
     * Clears the frame callback on this webview's camera and stops the listener, then always
     * reports success.
     */
    private fun stopFrameListener(json: JSONObject, callback: ICallback?) {
        val webviewId = json.getInt("webviewId")
        val controller = CameraManager.getCamera(webviewId, context)
        controller.clearFrameCallback()
        frameListener.stop()
        callback?.onSuccess(apiOk("stopCameraFrameListener"))
    }

    private fun stopRecord(json: JSONObject, callback: ICallback?) {
        // Guards in order: a working camera, not in scan mode, and a recording in progress; each
        // failure answers onFail.
        if (!CameraManager.hasWorkingCamera()) {
            FLog.d(TAG, "stopRecord fail(No working camera)")
            callback?.onFail()
            return
        }
        if (CameraManager.currentCamera().isScanMode()) {
            FLog.d(TAG, "stopRecord fail(ScanMode)")
            callback?.onFail()
            return
        }
        if (!CameraManager.currentCamera().isRecording()) {
            FLog.d(TAG, "stopRecord fail(Not recording)")
            callback?.onFail()
            return
        }

        // Compression is off when "data" or its "compressed" flag is missing or not a boolean.
        val compressed = try {
            val data = json.getJSONObject("data")
            data.getBoolean("compressed")
        } catch (t: Throwable) {
            false
        }

        // 生成视频首帧缩略图，并在主线程回调临时路径
        fun returnVideo(videoPath: String) {
            val video = File(videoPath)
            val retriever = MediaMetadataRetriever()
            // The retriever is released in finally even if setDataSource throws; that exception
            // then leaves returnVideo.
            val bitmap = try {
                retriever.setDataSource(videoPath)
                retriever.getFrameAtTime(0)
            } finally {
                MediaRetrieverUtils.release(retriever)
            }
            // With no first frame there is no thumbnail, so the stop is answered as failed.
            if (bitmap == null) {
                mainHandler.post { callback?.onFail() }
                return
            }
            // For "rec.mp4" the thumbnail is "tmp_thumb_rec.jpg", placed in the video's folder.
            val thumb = File(video.parentFile, "tmp_thumb_" + video.name.replace(".mp4", ".jpg"))
            FileOutputStream(thumb).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream)
            }
            // The bitmap is recycled only after the JPEG has been written.
            bitmap.recycle()
            // The returned path is the scheme plus the file name only, without its folder.
            val tempThumbPath = "finfile://" + thumb.name
            // 重命名为 tmp_ 前缀的临时文件
            val newVideo = File(video.parentFile, "tmp_" + video.name)
            video.renameTo(newVideo)
            val tempVideoPath = "finfile://" + newVideo.name
            mainHandler.post {
                callback?.onSuccess(JSONObject().apply {
                    put("errMsg", "stopRecord:ok")
                    put("tempThumbPath", tempThumbPath)
                    put("tempVideoPath", tempVideoPath)
                })
            }
        }

        // The result comes through the callback; onError answers failure on the main thread.
        CameraManager.currentCamera().stopRecord(object : CameraController.RecordCallback {
            override fun onComplete(output: String) {
                // The compressed copy goes beside the original, so "rec.mp4" becomes "cps-rec.mp4"
                // and is finally returned as "tmp_cps-rec.mp4" with thumbnail
                // "tmp_thumb_cps-rec.jpg".
                if (compressed) {
                    val video = File(output)
                    val compressVideo = File(video.parentFile, "cps-" + video.name)
                    cameraTask = VideoCompressor
                            .compress(context, CompressionRequest.create(video.absolutePath, compressVideo.absolutePath))
                            .onSuccess {
                                returnVideo(compressVideo.absolutePath)
                            }.onFailure {
                                // The failure callback is called directly rather than through
                                // mainHandler.
                                callback?.onFail()
                            }.onCancel {
                                callback?.onFail()
                                cameraTask = null
                            }.onComplete {
                                // The uncompressed recording is deleted and the task handle
                                // cleared.
                                video.delete()
                                cameraTask = null
                            }.start()
                } else {
                    // Without compression the raw output is renamed and returned on the thread
                    // that delivered onComplete.
                    returnVideo(output)
                }
            }

            override fun onError(t: Throwable) {
                FLog.e(TAG, t.message)
                mainHandler.post { callback?.onFail() }
            }
        })
    }

    /**
     * Unlike setZoom, this path does not prompt for the CAMERA permission; it fails unless the
     * permission is already granted.
     */
    private fun takePhoto(json: JSONObject, callback: ICallback?) {
        if (!CameraManager.hasWorkingCamera()) {
            callback?.onFail()
            return
        }
        if (!isPermissionGranted(context, Manifest.permission.CAMERA)) {
            callback?.onFail()
            return
        }
        // Scan mode also fails the call.
        if (CameraManager.currentCamera().isScanMode()) {
            callback?.onFail()
            return
        }
        // getJSONObject and getString throw if "data" or "quality" is absent, so the payload must
        // carry both.
        val data = json.getJSONObject("data")
        val quality = data.getString("quality")
        CameraManager.currentCamera().takePhoto(quality, object : CameraController.PhotoCallback {
            override fun onComplete(output: String) {
                val photo = File(output)
                // 重命名为 tmp_ 前缀的临时文件
                val newImage = File(photo.parentFile, "tmp_" + photo.name)
                photo.renameTo(newImage)
                val tempImagePath = "finfile://" + newImage.name
                mainHandler.post {
                    callback?.onSuccess(JSONObject().apply {
                        put("errMsg", "takePhoto:ok")
                        put("tempImagePath", tempImagePath)
                    })
                }
            }

            override fun onError(t: Throwable) {
                // Unlike onComplete, the failure is answered directly without posting to the main
                // thread.
                callback?.onFail()
            }
        })
    }

    private fun setZoom(json: JSONObject, callback: ICallback?) {
        // The event name is reused to build the reply passed to apiOk, unauthorized or
        // disableAuthorized.
        val event = json.optString("event") ?: ""
        val hasCamera = CameraManager.hasWorkingCamera()
        if (!hasCamera) {
            FLog.d(TAG, "setZoom fail(No working camera)")
            callback?.onFail()
            return
        }

        // The value is null when "data" is missing; NumberUtils.orDefault resolves it.
        val value = json.optJSONObject("data")?.optDouble("zoom")?.toFloat()
        val zoom = NumberUtils.orDefault(value)

        // Asks for the CAMERA permission at run time and replies through whichever outcome handler
        // fires.
        askForPermissions(context as Activity, Manifest.permission.CAMERA)
                .onGranted {
                    // The block's return value is sent back as "zoom" in the success reply.
                    val maxZoom = CameraManager.withCurrentCamera {
                        setZoom(zoom)
                    }
                    callback?.onSuccess(apiOk(event).put("zoom", maxZoom))
                }
                .onDenied {
                    callback?.apply { unauthorized(this, event, it) }
                }
                .onDisallowByApplet {
                    callback?.apply { disableAuthorized(this, event) }
                }
                .go()
    }

    /**
     * Runs after the record scope is granted: it checks the camera state, then asks for both
     * CAMERA and RECORD_AUDIO before it starts recording.
     */
    private fun requestRecordPermissions(event: String,
                                         scopeManager: AppletScopeManager,
                                         scopeRequest: ScopeRequest,
                                         callback: ICallback?) {
        // Same guards as stopRecord, except that an active recording fails here.
        if (!CameraManager.hasWorkingCamera()) {
            FLog.d(TAG, "startRecord fail(No working camera)")
            callback?.onFail()
            return
        }
        if (CameraManager.currentCamera().isScanMode()) {
            FLog.d(TAG, "startRecord fail(ScanMode)")
            callback?.onFail()
            return
        }
        if (CameraManager.currentCamera().isRecording()) {
            FLog.d(TAG, "startRecord fail(Already recording)")
            callback?.onFail()
            return
        }
        (context as Activity).checkPermissions(
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                {
                    // The request built in onInvoke holds only the record scope, so first() is
                    // that scope; success is reported only after both permissions are granted.
                    scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, true)
                    CameraManager.currentCamera().startRecord()
                    callback?.onSuccess(JSONObject().apply { put("errMsg", "startRecord:ok") })
                },
                unauthorized = {
                    scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, false)
                    callback?.apply { unauthorized(this, event, it) }
                },
                disallowByApplet = {
                    scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, false)
                    callback?.apply { disableAuthorized(this, event) }
                })
    }

    companion object {
        /**
         * Tag used for every log line from this module.
         */
        private const val TAG = "CameraModule"
    }
}
