/*
 * Draws the video player's frames onto an embedded widget's canvas and forwards the widget's touch
 * events to that player's controller. The player is looked up through the shared client group each
 * time it is needed, so both paths do nothing until a player client exists. The time the surface
 * was created gates reattachIfStale, so redraws are held back while a surface is new.
 */
package com.syvonix.lib.applet.page.videoembedded

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.media.video.VideoPlayer2
import com.syvonix.lib.applet.media.video.VideoPlayerHost.VideoPlayerCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.embedded.AbsEmbeddedWidgetClient
import com.syvonix.lib.applet.page.embedded.EmbeddedManager
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoControllerEmbeddedClient(
    embeddedManager: EmbeddedManager,
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget,
    private val videoEmbeddedClients: VideoEmbeddedClients,
) : AbsEmbeddedWidgetClient(embeddedManager, pageCore, params, widget), VideoPlayerCallback {

    companion object {

        private const val TAG = "VideoControllerEmbeddedClient"
    }

    /**
     * Returns null while the group has no player client, or while that client has not yet found
     * its player.
     */
    private fun findVideoPlayer(): VideoPlayer2? {
        return videoEmbeddedClients.getVideoPlayerClient()?.getVideoPlayer()
    }

    /**
     * Stays 0 until a surface is created, so before that the elapsed time is huge and
     * reattachIfStale always redraws.
     */
    private var surfaceCreatedTimeMillis = 0L

    override fun draw(canvas: Canvas) {
        val videoPlayer = findVideoPlayer() ?: return
        // Clearing with CLEAR mode wipes every pixel to transparent, so nothing from the previous
        // frame remains where the new frame draws nothing.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        try {
            videoPlayer.drawFrame(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        surfaceCreatedTimeMillis = System.currentTimeMillis()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        FLog.d(TAG, "onTouchEvent event: $event")
        val videoPlayer = findVideoPlayer()
        FLog.d(TAG, "onTouchEvent videoPlayer: $videoPlayer")
        // With no player the event is reported as not consumed.
        videoPlayer ?: return false
        return videoPlayer.getController().dispatchTouchEvent(event)
    }

    /**
     * Example: with the surface created at t=1000, a call at t=1300 gives 300 and is skipped,
     * while a call at t=1600 gives 600 and redraws.
     */
    override fun reattachIfStale() {
        // Only redraw once the surface has existed for more than 500 ms
        if (System.currentTimeMillis() - surfaceCreatedTimeMillis > 500) {
            drawClient()
        }
    }

}
