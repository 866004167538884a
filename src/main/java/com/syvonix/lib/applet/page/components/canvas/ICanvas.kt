/*
 * Defines a canvas backed by a bitmap and sized in dp, which JavaScript can reach through
 * getContext and which defaults both pixel ratios to the screen density.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.content.Context
import android.graphics.Bitmap
import android.webkit.JavascriptInterface

import com.syvonix.lib.applet.view.DisplayUtils

import org.json.JSONObject

interface ICanvas {

    val context: Context

    val bitmap: Bitmap

    val canvasId: String

    val widthDp: Float

    val heightDp: Float

    /**
     * X and Y share one density by default, so on a density-3 screen one dp spans three pixels on
     * each axis.
     */
    val pixelRatioX: Float
        get() = DisplayUtils.getDensity(context)

    val pixelRatioY: Float
        get() = DisplayUtils.getDensity(context)

    val canvasContext: ICanvasContext

    val style: Styleable

    @JavascriptInterface
    fun getContext(type: String, options: JSONObject): ICanvasContext

    fun renderer()
}
