/*
 * Stand-in for the X5 SDK's embedded-widget client interface (no registry serves X5): the
 * callbacks the browser core makes to a native widget drawn into a page.
 */
package com.tencent.smtt.export.external.embeddedwidget.interfaces

import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface

interface IEmbeddedWidgetClient {
    fun onActive()
    fun onDeactive()
    fun onDestroy()
    fun onRectChanged(rect: Rect?)
    fun onRequestRedraw()
    fun onSurfaceCreated(surface: Surface?)
    fun onSurfaceDestroyed(surface: Surface?)
    fun onTouchEvent(event: MotionEvent?): Boolean
    fun onVisibilityChanged(isVisible: Boolean)
}
