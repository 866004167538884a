/*
 * Base for X5 embedded widget clients: it logs every lifecycle callback, keeps the surface handed
 * over between onSurfaceCreated and onSurfaceDestroyed, and leaves painting and touch handling to
 * subclasses. Touches are rescaled by screen density and posted to the main thread for
 * dispatchTouchEvent. drawClient locks a canvas on the kept or given surface, calls draw and posts
 * the result.
 */
package com.syvonix.lib.applet.page.embedded

import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.view.DisplayUtils
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient

internal abstract class AbsEmbeddedWidgetClient(
    val embeddedManager: EmbeddedManager,
    val pageCore: PageCore,
    val params: Map<String, String>,
    widget: IEmbeddedWidget,
) : IEmbeddedWidgetClient {

    protected val activity: FinAppHomeActivity = pageCore.activity

    /**
     * Read on first use, normally the first touch event, then reused for the client's life.
     */
    protected val density by lazy {
        DisplayUtils.getDensity(activity)
    }

    /**
     * Held as a Lazy object so onDestroy can ask isInitialized and skip building a Handler only to
     * clear it.
     */
    private val handlerLazy = lazy { Handler(Looper.getMainLooper()) }

    protected val handler by handlerLazy

    private var surface: Surface? = null

    override fun onActive() {
        FLog.d("AbsEmbeddedWidgetClient", "onActive(${hashCode()})")
    }

    override fun onDeactive() {
        FLog.d("AbsEmbeddedWidgetClient", "onDeactive(${hashCode()})")
    }

    override fun onDestroy() {
        FLog.d("AbsEmbeddedWidgetClient", "onDestroy(${hashCode()})")
        // Drops touch events still queued by onTouchEvent, so none reach dispatchTouchEvent after
        // destruction.
        if (handlerLazy.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
        }
    }

    override fun onRectChanged(rect: Rect?) {
        FLog.d("AbsEmbeddedWidgetClient", "onRectChanged(${hashCode()}) rect: $rect")
    }

    override fun onRequestRedraw() {
        FLog.d("AbsEmbeddedWidgetClient", "onRequestRedraw(${hashCode()})")
    }

    override fun onSurfaceCreated(surface: Surface?) {
        FLog.d("AbsEmbeddedWidgetClient", "onSurfaceCreated(${hashCode()}) surface: $surface")
        this.surface = surface
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        FLog.d("AbsEmbeddedWidgetClient", "onSurfaceDestroyed(${hashCode()}) surface: $surface")
        // Cleared whatever surface is passed, so drawClient without an argument draws nothing
        // after this.
        this.surface = null
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {//event在x5里的坐标，屏幕单位同sdk获取的宽高和位置，这里需要再处理一下
            val x = event.x / density //除以屏幕密度
            val y = event.y / density
            //MotionEvent实例没法修改，需要构建新的实例
            val realEvent = MotionEvent.obtain(
                event.downTime, event.eventTime, event.action, x, y,
                event.pressure, event.size, event.metaState,
                event.xPrecision, event.yPrecision,
                event.deviceId, event.edgeFlags
            )
            // dispatchTouchEvent runs later on the main thread and its result is ignored; true is
            // returned at once so the event counts as consumed. With density 3, x 300 arrives as x
            // 100.
            handler.post { dispatchTouchEvent(realEvent) }
            return true
        }
        return false
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        FLog.d("AbsEmbeddedWidgetClient", "onVisibilityChanged(${hashCode()}) isVisible: $isVisible")
    }

    abstract fun dispatchTouchEvent(event: MotionEvent): Boolean
    abstract fun draw(canvas: Canvas)

    /**
     * Draws onto the given surface, or onto the current one when none is given.
     */
    fun drawClient(s: Surface? = null) {
        // An explicit surface takes precedence over the kept one; if both are null nothing is
        // drawn.
        val theSurface = s ?: surface
        theSurface?.let {
            if (theSurface.isValid) {
                var canvas: Canvas? = null
                try {
                    // Locking can throw; the exception is printed and canvas stays null, so draw
                    // is skipped.
                    canvas = theSurface.lockCanvas(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (canvas != null) {
                    draw(canvas)
                    // The surface may have become invalid while draw ran; the canvas is then not
                    // posted.
                    if (theSurface.isValid) {
                        try {
                            theSurface.unlockCanvasAndPost(canvas)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }
}
