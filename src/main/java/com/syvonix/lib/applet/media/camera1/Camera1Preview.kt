/*
 * Displays a legacy android.hardware.Camera preview inside a TextureView and takes pictures,
 * frames, zoom, flash and focus requests. Opening and closing are posted to the main thread, so
 * they run in the order they were called. An OpenTask opens the camera, picks preview, thumbnail
 * and picture sizes, and sets focus and flash. It then applies a centre-crop transform and starts
 * the preview. The camera, previewing, takingPicture and cameraId state is shared by these tasks
 * and the public methods. Frame callbacks are held in a list, and the camera's preview callback is
 * attached only while that list is non-empty.
 */
package com.syvonix.lib.applet.media.camera1

import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.hardware.Camera
import android.view.Surface
import android.view.TextureView
import com.syvonix.lib.applet.media.CameraPreview
import com.syvonix.lib.applet.media.CameraPreview.CameraIds
import com.syvonix.lib.applet.utils.MainThreadHandler
import java.util.LinkedList

/**
 * The context must be an Activity, because getActivityOrientation casts it to read the display
 * rotation when a camera is opened.
 */
class Camera1Preview(context: Context) : TextureView(context), CameraPreview {

    companion object {
        private const val TAG = "Camera1Preview"

        // Order matters: the first supported mode wins
        private val FOCUS_MODES = listOf(
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO to false,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE to false,
            Camera.Parameters.FOCUS_MODE_AUTO to true,
            Camera.Parameters.FOCUS_MODE_INFINITY to false,
            Camera.Parameters.FOCUS_MODE_FIXED to false
        )
    }

    /**
     * Computed from the camera and display rotation on each open, then used for the display
     * orientation, size choice, the transform and picture callbacks.
     */
    override var orientationDegrees = 0
        private set
    private var camera: android.hardware.Camera? = null
    private var cameraIds: CameraIds? = null
    private var takingPicture = false
    private var previewing = false
    private var cameraId: Int = -1
    /**
     * Its height-to-width ratio turns the requested width into a height for fixedSurfaceSize and
     * chooseSize.
     */
    val surfaceSize = CameraPreview.Dimension(0, 0)
    override val fixedSurfaceSize = CameraPreview.Dimension(0, 0)
    private val previewSizeValue = CameraPreview.Dimension(0, 0)

    /**
     * Reuses one Dimension instance, so a caller's earlier result changes on the next read; it is
     * 0x0 when no camera is open or reading the parameters throws.
     */
    override val previewSize: CameraPreview.Dimension get() {
        if (!isOpen) {
            previewSizeValue.set(0, 0)
        } else {
            try {
                val parameters = camera!!.parameters
                val size = parameters.previewSize
                previewSizeValue[size.width] = size.height
            } catch (e: Exception) {
                e.printStackTrace()
                previewSizeValue.set(0, 0)
            }

        }
        return previewSizeValue
    }

    private var pendingAction: Runnable? = null
    /**
     * Scans every camera, so with several cameras facing one way the highest index wins, and -1
     * means none; only the first call's result is cached and returned afterwards.
     */
    override val supportedCameraIds: CameraIds
        get() {
            val cameraInfo = android.hardware.Camera.CameraInfo()
            val cameraCount = android.hardware.Camera.getNumberOfCameras()
            var back = -1
            var front = -1
            for (i in 0 until cameraCount) {
                Camera.getCameraInfo(i, cameraInfo)
                if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                    back = i
                } else if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    front = i
                }
            }
            if (cameraIds == null) {
                cameraIds = CameraIds(back, front)
            }
            return cameraIds!!
        }

    val flashMode: String
        get() {
            val parameters = camera?.parameters
            // Gives an empty string when no camera is open or the mode is null.
            return parameters?.flashMode ?: ""
        }

    val maxZoom: Int
        get() {
            if (!isOpen) {
                return 0
            }
            val parameters = camera?.parameters ?: return 1
            // Zoom ratios are in hundredths, so 400 is 4x.
            val max = parameters.zoomRatios.maxOrNull() ?: return 1
            return max / 100
        }

    private val previewCallbacks = LinkedList<CameraPreview.FrameCallback>()
    private val previewCallback = FrameDispatcher(this)
    private val errorCallback = ErrorListener.instance

    init {
        // Calls the superclass because this class's own setSurfaceTextureListener override always
        // throws.
        super.setSurfaceTextureListener(SurfaceListener(this))
    }

    /**
     * Posted so that it queues behind any pending OpenTask; it does nothing if no camera is open.
     */
    override fun close() {
        MainThreadHandler.get().post {
            if (!isOpen) {
                return@post
            }
            camera?.run {
                setErrorCallback(null)
                setPreviewCallback(null)
                // Qualified so the wrapper runs and resets previewing; inside run an unqualified
                // call would reach Camera.stopPreview and leave the flag true.
                this@Camera1Preview.stopPreview()
                release()
            }
            camera = null
        }
    }

    /**
     * Runs at once rather than posted, and returns early when the mode is already set.
     */
    override fun setFlashMode(flashMode: String) {
        if (!isOpen) {
            return
        }
        camera?.let {
            MediaRetrieverUtils.updateParameters(it) {
                if (this@updateParameters.flashMode == flashMode) {
                    return@updateParameters
                }
                // The preview is stopped and restarted around the change even when the mode is
                // unsupported and left as it was.
                stopPreview()
                if (supportedFlashModes != null && supportedFlashModes.contains(flashMode)) {
                    this@updateParameters.flashMode = flashMode
                }
                startPreview()
            }
        }
    }

    /**
     * Runs on the main thread; it captures the request so it can be retried or rerun.
     */
    private inner class OpenTask(
        private val cameraId: Int,
        private val width: Int,
        private val flashMode: String,
        private val openCallback: (Boolean) -> Unit
    ) : Runnable {

        override fun run() {
            // Without a surface texture the camera cannot be bound, so the same open is kept as a
            // pending action and openCallback is not called yet.
            if (surfaceTexture == null) {
                pendingAction = Runnable {
                    open(cameraId, width, flashMode, openCallback)
                }
                return
            }
            if (isOpen) {
                // close() and open() both post, so the close runs before the reopen. If the id is
                // unchanged, the camera is already open and that is reported.
                if (this@Camera1Preview.cameraId != cameraId) {
                    close()
                    open(cameraId, width, flashMode, openCallback)
                } else {
                    openCallback(true)
                }
                return
            }
            // Computed before opening, so it is set even when Camera.open fails.
            orientationDegrees = computeDisplayOrientation(cameraId)
            try {
                camera = android.hardware.Camera.open(cameraId)
            } catch (e: Throwable) {
                e.printStackTrace()
                // On failure the callback hears false and camera is cleared, so isOpen stays
                // false.
                openCallback(false)
                camera?.release()
                camera = null
                return
            }

            camera?.setDisplayOrientation(orientationDegrees)
            // Scales the requested width by the surface ratio, e.g. width 1080 on a 720x1280
            // surface gives 1080/720*1280 = 1920.
            fixedSurfaceSize[width] = (width.toFloat() / surfaceSize.width * surfaceSize.height).toInt()
            camera?.let {
                MediaRetrieverUtils.updateParameters(it) {
                    val previewSize = chooseSize(
                        surfaceSize.width,
                        surfaceSize.height,
                        orientationDegrees,
                        width,
                        supportedPreviewSizes
                    )
                    setPreviewSize(previewSize.width, previewSize.height)
                    val jpegThumbnailSize = chooseSize(
                        surfaceSize.width,
                        surfaceSize.height,
                        orientationDegrees,
                        width,
                        supportedJpegThumbnailSizes
                    )
                    setJpegThumbnailSize(jpegThumbnailSize.width, jpegThumbnailSize.height)
                    // The chosen preview size is passed as preferred, so the picture keeps the
                    // preview's aspect ratio when a matching size exists.
                    val pictureSize = chooseSize(
                        surfaceSize.width,
                        surfaceSize.height,
                        orientationDegrees,
                        width,
                        supportedPictureSizes,
                        previewSize
                    )
                    setPictureSize(pictureSize.width, pictureSize.height)
                    // NV21 is set only when listed; otherwise the camera's current format is kept.
                    if (supportedPreviewFormats.contains(ImageFormat.NV21)) {
                        previewFormat = ImageFormat.NV21
                    }
                    focusMode = getBestFocusMode()
                    if (supportedFlashModes != null && supportedFlashModes.contains(this@OpenTask.flashMode)) {
                        this@updateParameters.flashMode = this@OpenTask.flashMode
                    }
                    // Apply the preview transformation on the view
                    post {
                        setTransform(
                            computeTransform(
                                previewSize,
                                orientationDegrees,
                                surfaceSize.width,
                                surfaceSize.height
                            )
                        )
                    }
                }
            }
            camera?.setPreviewTexture(surfaceTexture)
            camera?.setErrorCallback(errorCallback)
            startPreview()
            // Recorded only after a successful open, so a later open with the same id reports
            // success without reopening.
            this@Camera1Preview.cameraId = cameraId
            // Reattaches frame callbacks that were added while no camera was open.
            if (!previewCallbacks.isEmpty()) {
                camera?.setPreviewCallback(previewCallback)
            }
            // A preview that failed to start is reported as a failed open.
            openCallback(previewing)
        }
    }

    override fun open(cameraId: Int, width: Int, flashMode: String, openCallback: (Boolean) -> Unit) {
        MainThreadHandler.get().post(OpenTask(cameraId, width, flashMode, openCallback))
    }

    /**
     * Within run the call below resolves to Camera.startPreview; previewing only becomes true if
     * it does not throw, and openCallback reports that flag.
     */
    private fun startPreview() {
        camera?.run {
            if (previewing) {
                return
            }
            try {
                startPreview()
                previewing = true
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    private fun stopPreview() {
        camera?.run {
            if (!previewing) {
                return
            }
            try {
                stopPreview()
                previewing = false
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Worked example: a back camera mounted at 90 with display rotation 0 gives (90 - 0 + 360) %
     * 360 = 90. A front camera mounted at 270 with rotation 90 gives (360 - 360 % 360) % 360 = 0.
     */
    private fun computeDisplayOrientation(cameraId: Int): Int {
        val info = android.hardware.Camera.CameraInfo()
        android.hardware.Camera.getCameraInfo(cameraId, info)
        var degrees = when (getActivityOrientation()) {// from Surface to degrees
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        degrees = if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {// compensate the mirror
            (360 - (info.orientation + degrees) % 360) % 360
        } else {// back-facing
            (info.orientation - degrees + 360) % 360
        }
        return degrees
    }

    /**
     * Builds a centre-crop matrix: the preview is scaled by the larger of the two view/preview
     * ratios so it fills the view, and the overflow is split evenly on both sides.
     */
    private fun computeTransform(
        previewSize: android.hardware.Camera.Size,
        rotation: Int,
        viewWidth: Int,
        viewHeight: Int
    ): Matrix {
        // For rotations of 90 or 270 the preview's edges are swapped so they match the upright
        // view.
        val size = if (rotation == 0 || rotation == 180) {
            CameraPreview.Dimension(previewSize.width, previewSize.height)
        } else {
            CameraPreview.Dimension(
                previewSize.height,
                previewSize.width
            )
        }
        val matrix = Matrix()
        // Example: a 1920x1080 preview at 90 degrees becomes 1080x1920. In a 1080x2340 view the
        // scale is max(1, 1.21875), giving 1316.25x2340, so 118.125 px are cropped on the left and
        // on the right.
        val scale = Math.max(viewWidth.toFloat() / size.width, viewHeight.toFloat() / size.height)
        val previewWidth = size.width * scale
        val previewHeight = size.height * scale
        matrix.setRectToRect(
            RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat()),
            RectF(
                -(previewWidth - viewWidth) / 2, -(previewHeight - viewHeight) / 2,
                (previewWidth + viewWidth) / 2, (previewHeight + viewHeight) / 2
            ),
            Matrix.ScaleToFit.FILL
        )
        return matrix
    }

    private fun chooseSize(
        surfaceWidth: Int, surfaceHeight: Int, orientation: Int,
        width: Int, sizes: List<android.hardware.Camera.Size>,
        preferred: android.hardware.Camera.Size? = null
    ): android.hardware.Camera.Size {
        // Prefer the given size, or else the last one with its aspect ratio that covers the requested edges
        // Otherwise pick, by the comparator's order, a size whose short edge reaches the width param
        // If none, fall back to the first size
        val height = (width.toFloat() / surfaceWidth * surfaceHeight).toInt()
        preferred?.let {
            val matched = if (!sizes.contains(it)) {
                // Aspect ratios are compared with exact float equality, and the short edge must
                // reach the larger of the requested width and height.
                val filtered = sizes.filter { size ->
                    val s = size.width.toFloat() / it.width
                    val r = size.height.toFloat() / it.height
                    s == r && Math.min(size.width, size.height) >= Math.max(width, height)
                }
                if (!filtered.isEmpty()) filtered.last() else null
            } else {
                it
            }
            if (matched != null) {
                return matched
            }
        }
        // For rotations of 90 or 270 the sizes are swapped into display orientation, and their
        // original index is kept so the camera's own Size can be returned.
        val indexedSizes = if (orientation == 0 || orientation == 180) {
            sizes.mapIndexed { index, size ->
                IndexedSize(index, size.width, size.height)
            }
        } else {
            sizes.mapIndexed { index, size ->
                IndexedSize(index, size.height, size.width)
            }
        }
        val largeEnough = indexedSizes.filter {
            Math.min(
                it.width.toFloat(),
                it.height.toFloat()
            ) >= width
        }
        val sorted = largeEnough.sortedWith(AreaComparator(width))
        // Of the sizes that are big enough, the first in comparator order that also covers the
        // requested height wins.
        val aspectMatch = sorted.filter { it.width >= width && it.height >= height }
        val indexedSize = if (!aspectMatch.isEmpty()) {
            aspectMatch.first()
        } else {
            if (!sorted.isEmpty()) sorted.first() else indexedSizes.first()
        }
        return sizes[indexedSize.index]
    }

    /**
     * Requires an Activity context; any other context makes the cast throw.
     */
    private fun getActivityOrientation(): Int {
        val wm = (context as Activity).windowManager
        val display = wm.defaultDisplay
        return display.rotation
    }

    /**
     * Orders by (short edge - width + 1) * long edge, ascending. With width 1080, 1080x1920 scores
     * 1920 and 1440x2560 scores 361 * 2560 = 924160, so the smallest size that still reaches the
     * width sorts first.
     */
    private class AreaComparator internal constructor(private val width: Int) : Comparator<IndexedSize> {

        override fun compare(size1: IndexedSize, size2: IndexedSize): Int {
            return compareValues(
                (Math.min(size1.width, size1.height) - width + 1) * Math.max(
                    size1.width,
                    size1.height
                ), (Math.min(size2.width, size2.height) - width + 1) * Math.max(size2.width, size2.height)
            )
        }
    }

    override val isOpen: Boolean
        get() = camera != null

    /**
     * Only one capture may be in progress; later calls are ignored until the flag is cleared.
     */
    override fun takePicture(callback: CameraPreview.PictureCallback) {
        if (!isOpen) {
            return
        }
        if (takingPicture) {
            return
        }
        takingPicture = true
        if (this@Camera1Preview.camera != null) {
            this@Camera1Preview.camera?.takePicture(null, null) { data, _ ->
                if (callback.onPictureTaken(data, orientationDegrees)) {
                    this@Camera1Preview.camera?.startPreview()
                    this@Camera1Preview.previewing = true
                    this@Camera1Preview.takingPicture = false
                }
            }
        }
    }

    override fun setSurfaceTextureListener(listener: TextureView.SurfaceTextureListener?) {
        // Always throws, so the listener set in init stays in place.
        throw UnsupportedOperationException("Do not call this for Camera1")
    }

    /**
     * Needs an open camera. It returns the first FOCUS_MODES entry the camera supports, or else
     * the camera's first listed mode.
     */
    private fun getBestFocusMode(): String {
        val parameters = camera!!.parameters
        val supportedFocusModes = parameters.supportedFocusModes
        var bestFocusMode: String = supportedFocusModes[0]
        for (i in FOCUS_MODES.indices) {
            val focusMode = FOCUS_MODES[i].first
            if (supportedFocusModes.contains(focusMode)) {
                bestFocusMode = focusMode
                break
            }
        }
        return bestFocusMode

    }

    override val isPreviewing: Boolean
        get() = previewing

    /**
     * Removing the last callback detaches the camera's preview callback, so frame delivery stops.
     */
    override fun removePreviewCallback(callback: CameraPreview.FrameCallback) {
        if (!previewCallbacks.contains(callback)) {
            return
        }
        previewCallbacks.remove(callback)
        if (previewCallbacks.isEmpty()) {
            camera?.setPreviewCallback(null)
        }
    }

    /**
     * Only the first callback attaches the dispatcher; if no camera is open, OpenTask attaches it
     * later.
     */
    override fun addPreviewCallback(callback: CameraPreview.FrameCallback) {
        if (previewCallbacks.contains(callback)) {
            return
        }
        if (previewCallbacks.isEmpty()) {
            camera?.setPreviewCallback(previewCallback)
        }
        previewCallbacks.add(callback)
    }

    override fun setOneShotFrameCallback(callback: CameraPreview.FrameCallback) {
        removePreviewCallback(OneShotFrameCallback())
        // The callback gets the next frame with the preview size read at that moment; a null frame
        // is dropped.
        camera?.setOneShotPreviewCallback { data, _ ->
            data?.let {
                callback.onFrame(
                    it,
                    previewSize
                )
            }
        }
    }

    override fun setZoom(rawZoom: Float): Float {
        if (!isOpen) {
            return 1f
        }
        val maxZoom = maxZoom
        // Example: with maxZoom 4, raw 5 clamps to 4 and gives a value of (4 - 1) / 4 = 0.75,
        // while raw 0.5 clamps to 1 and gives 0.
        val zoom = Math.min(Math.max(rawZoom, 1F), maxZoom.toFloat())
        val value = (zoom - 1F) / maxZoom
        camera?.let {
            MediaRetrieverUtils.updateParameters(it, ZoomConfigurer(value))
        }
        return zoom
    }

    override fun autoFocus(callback: CameraPreview.FocusCallback?) {
        if (!isOpen) {
            return
        }
        try {
            val params = camera?.parameters
            // A focus mode missing from FOCUS_MODES counts as unsupported, so the call returns and
            // the callback is never invoked.
            val supported = FOCUS_MODES.find { it.first == params?.focusMode }?.second
                ?: false
            if (!supported) {
                return
            }
            camera?.autoFocus(FocusCallbackAdapter(callback))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
