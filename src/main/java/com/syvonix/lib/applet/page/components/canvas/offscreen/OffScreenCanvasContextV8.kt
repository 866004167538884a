/*
 * Provides a 2D drawing context for an off-screen canvas, with methods that JavaScript calls
 * through V8. Property writes from script arrive in onPropertyUpdate, which stores them in fields
 * or applies them straight to one shared Paint. The drawing calls then read that state.
 * Coordinates from script are scaled by the canvas pixel ratios and truncated to Int before
 * drawing. initV8Runtime must run before measureText, which builds its result object in the stored
 * runtime.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8Value
import com.syvonix.lib.applet.view.DisplayUtils
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import com.syvonix.lib.applet.page.components.canvas.v8.V8Updatable
import com.syvonix.lib.applet.page.components.canvas.webgl.WebGLContextAttributes
import com.syvonix.lib.applet.utils.ColorUtils
import com.syvonix.lib.applet.utils.ExposedToJs
import kotlin.math.abs

@Suppress("UNUSED")
internal class OffScreenCanvasContextV8(override val iCanvas: OffScreenCanvasV8) : ICanvasContext,
    V8Updatable {
    override fun isContextLost(): Boolean {
        TODO("Not yet implemented")
    }

    override val contextAttributes: WebGLContextAttributes
        get() = TODO("Not yet implemented")
    val context: Context
        get() = iCanvas.context
    override val canvasType: ICanvasContext.Type
        get() = ICanvasContext.Type.TWO_D
    /**
     * The text size scales with screen density; for example, a density of 2 gives 20 px.
     */
    private val paint = Paint().apply {
        typeface = Typeface.SANS_SERIF
        textSize = 10 * DisplayUtils.getDensity(context)
    }
    private var fillStyle = paint.color
    private var strokeStyle = paint.color
    /**
     * Matches the "alphabetic" case in computeRealY, so by default y is used unchanged as the text
     * baseline.
     */
    private var baseline: String = "alphabetic"
    private lateinit var v8: V8

    /**
     * The shared paint keeps the color and style set here after the draw, and the next fill or
     * stroke call overwrites them.
     */
    private fun fill(block: (Paint) -> Unit) {
        paint.color = fillStyle
        paint.style = Paint.Style.FILL
        block(paint)
    }

    private fun stroke(block: (Paint) -> Unit) {
        paint.color = strokeStyle
        paint.style = Paint.Style.STROKE
        block(paint)
    }

    /**
     * toInt truncates toward zero. For example, ratio 2.5 and x 3.3 give 8.25, which becomes 8.
     */
    private fun Number.getPixelsX() = (iCanvas.pixelRatioX * toFloat()).toInt()

    private fun Number.getPixelsY() = (iCanvas.pixelRatioY * toFloat()).toInt()

    @ExposedToJs
    fun clearRect(x: Double, y: Double, width: Double, height: Double) {
        // The clip limits CLEAR to the rectangle. restore is needed because without it the clip
        // would stay active and confine every later draw.
        iCanvas.canvas.run {
            save()
            clipRect(
                x.getPixelsX(),
                y.getPixelsY(),
                (x + width).getPixelsX(),
                (y + height).getPixelsY()
            )
            drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            restore()
        }
    }

    /**
     * Android's drawText takes y as the baseline, so the chosen line's offset from the baseline is
     * subtracted. Ascent is negative. For example, with ascent -15 and descent 5, "middle" gives
     * -5, so y 100 becomes 105. Unknown values behave like "alphabetic".
     */
    private fun computeRealY(y: Float) = when (baseline) {
        "alphabetic" -> 0f
        "bottom" -> paint.fontMetrics.descent
        "middle" -> (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2
        "top" -> paint.fontMetrics.ascent
        "hanging" -> paint.fontMetrics.top
        "ideographic" -> paint.fontMetrics.bottom
        else -> 0f
    }.let { y - it }

    @ExposedToJs
    fun fillRect(x: Double, y: Double, width: Double, height: Double) {
        // Each edge is converted on its own, so the pixel width can differ by one from width times
        // the ratio because of truncation.
        fill {
            iCanvas.canvas.drawRect(
                x.getPixelsX().toFloat(),
                y.getPixelsY().toFloat(),
                (x + width).getPixelsX().toFloat(),
                (y + height).getPixelsY().toFloat(),
                it
            )
        }
    }

    @ExposedToJs
    fun fillText(vararg args: Any) {
        // Arguments are text, x and y, parsed from their string forms. A non-numeric x or y throws
        // NumberFormatException, and any further arguments are ignored.
        val text = args[0].toString()
        val x = args[1].toString().toFloat().getPixelsX()
        val y = args[2].toString().toFloat().getPixelsY()
        fill {
            iCanvas.canvas.drawText(
                text,
                x.toFloat(),
                y.toFloat().let { it1 -> computeRealY(it1) },
                it
            )
        }
    }

    /**
     * Every handled value is cast to String, so a non-string value throws ClassCastException. Keys
     * not listed here are ignored.
     */
    override fun onPropertyUpdate(target: V8Value, key: String, value: Any, oldValue: Any?) {
        when (key) {
            //基线对齐选项
            "textBaseline" -> {
                baseline = value as String
            }
            "fillStyle" -> {
                val color = value as String
                // An unparseable color logs the error and falls back to black.
                fillStyle = try {
                    ColorUtils.parseColor(color)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    Color.BLACK
                }
            }
            "textAlign" -> paint.textAlign = when (value as String) {
                "center" -> Paint.Align.CENTER
                "left", "start" -> Paint.Align.LEFT
                "right", "end" -> Paint.Align.RIGHT
                else -> paint.textAlign
            }
            "font" -> Font.from(iCanvas, value as String).also {
                // Size and typeface are copied from the parsed Font onto the shared paint, so
                // later text draws and measurements use them.
                paint.textSize = it.textSize
                paint.typeface = it.typeface
            }
            "lineJoin" -> {
                // An unrecognized join value passes null to the paint.
                paint.strokeJoin = when (value as String) {
                    "bevel" -> Paint.Join.BEVEL
                    "miter" -> Paint.Join.MITER
                    "round" -> Paint.Join.ROUND
                    else -> null
                }
            }
        }
    }

    @ExposedToJs
    fun measureText(text: String): V8Object {
        // Widths and metrics are divided by pixelRatioX to return to script units; for example, 40
        // px at ratio 2 gives 20. The vertical metrics also use the X ratio. abs is applied
        // because Android gives top and ascent as negative values.
        val width = paint.measureText(text) / iCanvas.pixelRatioX
        return V8Object(v8).apply {
            add("width", width.toDouble())
            add("fontBoundingBoxAscent", abs(paint.fontMetrics.top).toDouble() / iCanvas.pixelRatioX)
            add(
                "fontBoundingBoxDescent",
                abs(paint.fontMetrics.bottom).toDouble() / iCanvas.pixelRatioX
            )
            add(
                "actualBoundingBoxAscent",
                abs(paint.fontMetrics.ascent).toDouble() / iCanvas.pixelRatioX
            )
            add(
                "actualBoundingBoxDescent",
                abs(paint.fontMetrics.descent).toDouble() / iCanvas.pixelRatioX
            )
        }
    }

    @ExposedToJs
    fun strokeText(vararg args: Any) {
        val text = args[0].toString()
        val x = args[1].toString().toFloat().getPixelsX()
        val y = args[2].toString().toFloat().getPixelsY()
        stroke {
            iCanvas.canvas.drawText(
                text,
                x.toFloat(),
                y.toFloat().let { it1 -> computeRealY(it1) },
                it
            )
        }
    }

    /**
     * Keeps the runtime that measureText uses to create its result objects.
     */
    override fun initV8Runtime(v8: V8) {
        this.v8 = v8
    }

    /**
     * Defers entirely to the V8Updatable default.
     */
    override fun isV8RuntimeInitialized(): Boolean {
        return super.isV8RuntimeInitialized()
    }

    companion object {
        private const val TAG = "OffScreenCanvasContextV8"
    }
}
