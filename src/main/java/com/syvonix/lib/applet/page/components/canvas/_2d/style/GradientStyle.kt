/*
 * Turns a JSON gradient description into an Android Shader, builds it on first use, and reuses it
 * for fill and stroke painting. The constructor only stores the raw position and stop arrays. The
 * first call to setFillStyle or setStrokeStyle builds the shader, and every later call passes that
 * same instance to MyPaint. An unknown type string fails at that first call, not at construction.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.style

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader
import com.syvonix.lib.applet.modules.ext.getColorComponent
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import org.json.JSONArray

internal class GradientStyle(
    canvasContext: Canvas2DContext,
    type: String,
    private val positionJA: JSONArray,
    private val stopJA: JSONArray
) : Style(canvasContext, type) {
    /**
     * Stays uninitialized until createGradientIfNot runs, and reading it earlier throws, so both
     * setters call the builder before using it.
     */
    private lateinit var gradient: Shader
    private fun createGradientIfNot(context: Context) {
        // The shader is built once per instance, so later changes to positionJA or stopJA are not
        // picked up.
        if (this::gradient.isInitialized) return

        when (type) {
            "radial" -> {
                // Each stop is a two-element array [offset, color], and the color array is read as
                // indices 0–2 for RGB and 3 for alpha. Index 3 goes first because Color.argb takes
                // alpha first. Offsets and colors share index i, so both arrays have the same
                // length.
                val positions = FloatArray(stopJA.length())
                val colors = IntArray(stopJA.length())
                for (i in 0 until stopJA.length()) {
                    val iSJA = stopJA.getJSONArray(i)
                    positions[i] = iSJA.getDouble(0).toFloat()
                    val colorJA = iSJA.getJSONArray(1)
                    colors[i] = Color.argb(
                        colorJA.getColorComponent(3),
                        colorJA.getColorComponent(0),
                        colorJA.getColorComponent(1),
                        colorJA.getColorComponent(2)
                    )
                }
                // 不支持焦点偏移的辐射 r0 > r1，只取 x、y、r
                // Only x, y and r of the first circle are read; any further entries in positionJA
                // are ignored.
                val x0 = positionJA.getDouble(0).toFloat()
                val y0 = positionJA.getDouble(1).toFloat()
                val radius = positionJA.getDouble(2).toFloat()
                // CLAMP extends the first and last stop colors beyond the circle's edge.
                gradient = RadialGradient(
                    x0,
                    y0,
                    radius,
                    colors,
                    positions,
                    Shader.TileMode.CLAMP
                )
            }
            "linear" -> {
                val positions = FloatArray(stopJA.length())
                val colors = IntArray(stopJA.length())
                for (i in 0 until stopJA.length()) {
                    val iSJA = stopJA.getJSONArray(i)
                    positions[i] = iSJA.getDouble(0).toFloat()
                    val colorJA = iSJA.getJSONArray(1)
                    colors[i] = Color.argb(
                        colorJA.getColorComponent(3),
                        colorJA.getColorComponent(0),
                        colorJA.getColorComponent(1),
                        colorJA.getColorComponent(2)
                    )
                }
                // positionJA must hold at least four numbers (start point, then end point); a
                // shorter array makes getDouble throw a JSONException.
                val x0 = positionJA.getDouble(0).toFloat()
                val y0 = positionJA.getDouble(1).toFloat()
                val x1 = positionJA.getDouble(2).toFloat()
                val y1 = positionJA.getDouble(3).toFloat()
                // Linear gradients clamp, as the radial branch does, so points past the end line
                // take the edge colors.
                gradient = LinearGradient(
                    x0,
                    y0,
                    x1,
                    y1,
                    colors,
                    positions,
                    Shader.TileMode.CLAMP
                )
            }
            else -> throw IllegalArgumentException("Create GradientStyle($type, $positionJA, $stopJA) error, unknown type($type).")
        }
    }

    override fun recycle() {
    }

    /**
     * The shader is created before it is handed to the paint, because the lateinit field cannot be
     * read until it exists.
     */
    override fun setFillStyle(context: Context, paint: MyPaint) {
        createGradientIfNot(context)
        paint.setFillStyle(gradient)
    }

    override fun setStrokeStyle(context: Context, paint: MyPaint) {
        createGradientIfNot(context)
        paint.setStrokeStyle(gradient)
    }

}
