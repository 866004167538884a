/*
 * Client that ignores every X5 widget callback, returned by the embedded widget factory whenever
 * no real client can be built.
 */
package com.syvonix.lib.applet.page.embedded

import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface

import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient

/**
 * Open, so a subclass can override only the callbacks it needs.
 */
internal open class EmptyEmbeddedWidgetClient : IEmbeddedWidgetClient {
    override fun onActive() {
        // Do nothing.
    }

    override fun onDeactive() {
        // Do nothing.
    }

    override fun onDestroy() {
        // Do nothing.
    }

    override fun onRectChanged(rect: Rect?) {
        // Do nothing.
    }

    override fun onRequestRedraw() {
        // Do nothing.
    }

    override fun onSurfaceCreated(surface: Surface?) {
        // Do nothing.
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        // Do nothing.
    }

    /**
     * Returning false reports the touch as not handled, unlike the base client which always
     * returns true for non-null events.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        // Do nothing.
    }
}
