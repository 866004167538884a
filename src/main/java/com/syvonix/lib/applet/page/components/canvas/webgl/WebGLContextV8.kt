/*
 * Exposes a WebGL-style rendering API to JavaScript running in a V8 runtime by turning each script
 * call into the matching GL method of BaseWebGLContext. Methods with fixed parameters forward
 * typed values directly. Vararg methods check the argument count and runtime types to pick an
 * overload. GL object names travel to and from script as V8Objects, wrapped and unwrapped by
 * helpers such as WebGLBuffer, WebGLProgram, WebGLShader and WebGLTexture. Texture uploads pass
 * through getImageBuffer, which turns a typed array, a decoded image, another canvas or a data
 * object into bytes plus a size. State shared across calls is shouldFlipY, set by pixelStorei and
 * applied to every later upload, while viewport and scissor scale their arguments by the canvas
 * pixel ratios.
 */
package com.syvonix.lib.applet.page.components.canvas.webgl

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20.GL_ACTIVE_ATTRIBUTES
import android.opengl.GLES20.GL_ACTIVE_UNIFORMS
import android.opengl.GLES20.GL_ALPHA
import android.opengl.GLES20.GL_ATTACHED_SHADERS
import android.opengl.GLES20.GL_COMPILE_STATUS
import android.opengl.GLES20.GL_DELETE_STATUS
import android.opengl.GLES20.GL_FLOAT
import android.opengl.GLES20.GL_LINK_STATUS
import android.opengl.GLES20.GL_LUMINANCE
import android.opengl.GLES20.GL_LUMINANCE_ALPHA
import android.opengl.GLES20.GL_RGB
import android.opengl.GLES20.GL_RGB565
import android.opengl.GLES20.GL_RGB5_A1
import android.opengl.GLES20.GL_RGBA
import android.opengl.GLES20.GL_RGBA4
import android.opengl.GLES20.GL_SHADER_TYPE
import android.opengl.GLES20.GL_UNSIGNED_SHORT_4_4_4_4
import android.opengl.GLES20.GL_UNSIGNED_SHORT_5_5_5_1
import android.opengl.GLES20.GL_UNSIGNED_SHORT_5_6_5
import android.opengl.GLES20.GL_VALIDATE_STATUS
import android.util.Base64
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8ArrayBuffer
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8TypedArray
import com.eclipsesource.v8.V8Value
import com.syvonix.lib.applet.ext.common.ensureDirectory
import com.syvonix.lib.applet.ext.common.hasText
import com.syvonix.lib.applet.ext.common.screenDensity
import com.syvonix.lib.applet.ext.common.toReadableString
import com.syvonix.lib.applet.ext.common.toValue
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas.CanvasManager
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.v8.toBytes
import com.syvonix.lib.applet.utils.ExposedToJs
import com.syvonix.lib.applet.utils.IntSize
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Every method marked ExposedToJs can be called from script. The iCanvas passed in supplies the
 * pixel ratios used for scaling and the Android context used to reach other canvases.
 */
class WebGLContextV8(private val iCanvas: ICanvas) : BaseWebGLContext(iCanvas) {
    companion object {
        private const val TAG = "WebGLContextV8"
        /**
         * Compared with the texture type in getImageBuffer so that half-float texels are sized at
         * 2 bytes per component. It is kept as a literal because it is not among the GLES20
         * constants imported above.
         */
        private const val HALF_FLOAT_OES = 0x8D61

        /**
         * Builds a log string for vararg calls. V8Objects are expanded key by key through getInfo,
         * null prints as null, and any other value prints with its Java class, so an argument 3
         * appears as 3(java.lang.Integer).
         */
        fun argInfo(args: Array<out Any?>): String {
            val items = args.joinToString { obj ->
                if (obj is V8Object) {
                    getInfo(obj)
                } else if (obj == null) {
                    "null"
                } else {
                    "${obj}(${obj.javaClass.name})"
                }
            }
            return "arguments(size=${args.size}, [$items])"
        }

        /**
         * Renders an object's properties as key=value pairs for logging. Each property is read
         * with the getter that matches its reported V8 type, so no getter is used on a property of
         * another type. A nested array shows only its length, and its handle is released as soon
         * as the length is read.
         */
        fun getInfo(info: V8Object?): String {
            return when {
                info == null -> {
                    "V8Object[null]"
                }
                // An undefined handle is reported by a fixed marker before any attempt to
                // enumerate its keys.
                info.isUndefined -> {
                    "V8Object\$Undefined"
                }
                else -> {
                    "V8Object[${info.keys.joinToString { key ->
                        val type = info.getType(key)
                        val value = when (type) {
                            V8Value.V8_ARRAY -> {
                                val a = info.getArray(key)
                                val arrayInfo = "arguments(length=${a.length()})"
                                a.release()
                                arrayInfo
                            }
                            V8Value.BOOLEAN -> {
                                info.getBoolean(key).toString()
                            }
                            V8Value.DOUBLE -> {
                                info.getDouble(key).toString()
                            }
                            V8Value.INTEGER -> {
                                info.getInteger(key).toString()
                            }
                            V8Value.V8_FUNCTION -> {
                                "V8Function()"
                            }
                            V8Value.V8_OBJECT -> {
                                "V8Object()"
                            }
                            V8Value.NULL -> {
                                "null"
                            }
                            V8Value.UNDEFINED -> {
                                "undefined"
                            }
                            V8Value.STRING -> {
                                info.getString(key)
                            }
                            else -> "V8Value(type=$type)"
                        }
                        "$key=$value"
                    }}]"
                }
            }
        }

        /**
         * An empty dir writes straight into the external cache directory. Otherwise parent folders
         * are created first.
         */
        fun Bitmap.saveToCache(context: Context, dir: String, name: String) {
            val file = if (dir.isEmpty()) {
                File(context.externalCacheDir, name)
            } else {
                File(context.externalCacheDir, dir + File.separator + name).also {
                    it.parentFile?.ensureDirectory()
                }
            }
            // The PNG encoder is lossless, so the quality value of 100 has no effect on the
            // output. The use block closes the stream even when compress throws.
            FileOutputStream(file).use { compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        /**
         * Array counterpart of getInfo for logging. It prints the length and the array's own
         * toString, and it reads no elements.
         */
        fun getInfo(info: V8Array?): String {
            return when {
                info == null -> {
                    "V8Array[null]"
                }
                info.isUndefined -> {
                    "V8Array[Undefined]"
                }
                else -> {
                    "V8Array(length=${info.length()}, ${info})"
                }
            }
        }
    }

    private var drawArraysAt: Long = 0L
    private var drawElementsAt: Long = 0L
    /**
     * Set only by pixelStorei through UNPACK_FLIP_Y_WEBGL and kept until the next such call. While
     * it is true, getImageBuffer reverses the row order of the incoming pixels for every
     * texImage2D and texSubImage2D.
     */
    private var shouldFlipY: Boolean = false

    /**
     * Unchecked cast. Script numbers may arrive as Integer or Double, so callers take Number and
     * convert it. An argument that is not a number throws ClassCastException.
     */
    private fun Any?.asNum(): Number {
        return this as Number
    }

    /**
     * Multiplies a script-unit value by a pixel ratio and truncates the result toward zero. For
     * example, 100.5 at ratio 2.0 gives 201, and 10 at ratio 1.5 gives 15.
     */
    private fun Any?.asPixels(ratio: Float): Int {
        val number = this.asNum()
        return (number.toFloat() * ratio).toInt()
    }

    /**
     * Uses the horizontal ratio, read from the canvas on every call, so a change of ratio takes
     * effect on the next viewport or scissor call.
     */
    private fun Any?.asPixelsX(): Int {
        return this.asPixels(getICanvas().getPixelRatioX())
    }

    /**
     * Vertical counterpart of asPixelsX, using the canvas Y ratio.
     */
    private fun Any?.asPixelsY(): Int {
        return this.asPixels(getICanvas().getPixelRatioY())
    }

    /**
     * Reverses the row order in place by swapping row i with row height-1-i through one scratch
     * row. With 4 rows it swaps 0 with 3 and 1 with 2, and with 5 rows the middle row stays put.
     * Height comes from integer division, so trailing bytes short of a full row are not moved.
     * Callers must pass a width above zero.
     */
    private fun flipVertical(pixels: ByteArray, width: Int, bytesPerPixel: Int) {
        val scanLineSize = width * bytesPerPixel
        val scanLine = ByteArray(scanLineSize)
        val height = pixels.size / scanLineSize
        for (i in 0 until height / 2) {
            System.arraycopy(pixels, i * scanLineSize, scanLine, 0, scanLineSize)
            System.arraycopy(pixels, (height - 1 - i) * scanLineSize, pixels, i * scanLineSize, scanLineSize)
            System.arraycopy(scanLine, 0, pixels, (height - 1 - i) * scanLineSize, scanLineSize)
        }
    }

    /**
     * An object counts as a canvas only when canvasInnerId is a string with text. Checking the
     * type first means getString is only called on a property that holds a string.
     */
    private fun V8Object.isCanvas(): Boolean =
        this.getType("canvasInnerId") == V8Value.STRING && this.getString("canvasInnerId").hasText()

    /**
     * Same test as isCanvas but on imageId. The canvas test runs first wherever both are checked.
     */
    private fun V8Object.isImage(): Boolean =
        this.getType("imageId") == V8Value.STRING && this.getString("imageId").hasText()

    /**
     * An image counts as loaded as soon as pixels_base64 holds a string, even an empty one. Width
     * and height are not checked here.
     */
    private fun V8Object.isImagePixelsLoaded(): Boolean = this.getType("pixels_base64") == V8Value.STRING

    /**
     * Carries the bytes handed to GL together with the width and height they describe. A null
     * buffer means the source had no pixel data, and it is passed on to the base GL call as it is.
     */
    private class ImageBuffer(val buffer: Buffer?, val size: IntSize, val offset: IntSize) {
        fun getBitmap(): Bitmap? {
            // Returns null when there is no data or when the area is zero or negative. Otherwise
            // the buffer is read as ARGB_8888, 4 bytes per pixel, regardless of the GL format the
            // bytes were built for.
            return if (buffer == null || size.area <= 0) {
                null
            } else {
                Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).also {
                    it.copyPixelsFromBuffer(buffer)
                }
            }
        }

        fun saveTo(context: Context,
                   tag: String) {
            if (buffer == null) {
                return
            }
            val image = buffer.let {
                Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).also {
                    it.copyPixelsFromBuffer(buffer)
                }
            }
            // Dumps the image as a PNG under images in the external cache directory. The file name
            // joins the current time, this object's hash and the URL-encoded tag.
            val cacheDir = File(context.externalCacheDir, "images")
            cacheDir.ensureDirectory()
            val file = File(cacheDir, "${System.currentTimeMillis()}-${hashCode()}-${URLEncoder.encode(tag)}.png")
            FileOutputStream(file).use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /**
     * Turns every texture source into one ImageBuffer. The size comes from the source. A null
     * source uses width and height scaled by the pixel ratio, a typed array uses the width and
     * height given, and a canvas, image or data object uses its own width and height properties.
     * After that, rows are flipped when shouldFlipY is set, and the bytes are padded with zeros up
     * to requiredByteCount.
     */
    private fun getImageBuffer(
        any: Any?,
        width: Int,
        height: Int,
        xoffset: Int,
        yoffset: Int,
        format: Int,
        type: Int,
        from: String
    ): ImageBuffer {
        val image: Triple<ByteArray?, IntSize, IntSize> = when (any) {
            // No pixel data. For a 9-argument upload of 256x256 at ratio 2.0 the size becomes
            // 512x512, while the 6- and 7-argument forms pass 0 and end with a 0x0 size.
            null -> {
                FLog.d(TAG, "getImageBuffer(type=null) width=$width height=$height")
                Triple(null, IntSize(width.asPixelsX(), height.asPixelsY()), IntSize(xoffset, yoffset))
            }
            is V8TypedArray -> {
                FLog.d(TAG, "getImageBuffer(type=V8TypedArray)")
                // Bytes from script are taken as already laid out, at the caller's width and
                // height with no pixel-ratio scaling.
                Triple(any.toBytes(), IntSize(width, height), IntSize(width, height))
            }
            is V8Object -> {
                when {
                    // Fetches the source canvas by canvasInnerId through the CanvasManager
                    // obtained for the host activity, then copies its bitmap into a byte array.
                    any.isCanvas() -> {
                        FLog.d(TAG, "getImageBuffer(type=Canvas)")
                        val canvasId = any.getString("canvasInnerId")
                        val manager = CanvasManager.obtain(getICanvas().getContext().toValue<FinAppHomeActivity>())
                        val canvas = manager.getCanvas(canvasId) as ICanvas
                        val canvasWidth = any.getInteger("width")
                        val canvasHeight = any.getInteger("height")
                        val rawBitmap = canvas.getBitmap()
                        // When the bitmap differs from the width and height the script object
                        // reports, it is rescaled to the reported size without filtering, for
                        // example 600x600 down to 300x300. The uploaded size then matches what
                        // script sees.
                        val dstBmp = if (rawBitmap.width != canvasWidth || rawBitmap.height != canvasHeight) {
                            Bitmap.createScaledBitmap(rawBitmap, canvasWidth, canvasHeight, false)
                        } else {
                            rawBitmap
                        }
                        // byteCount covers the whole bitmap, and copyPixelsToBuffer copies the raw
                        // pixel bytes with no format conversion.
                        val pixels = ByteArray(dstBmp.byteCount)
                        dstBmp.copyPixelsToBuffer(ByteBuffer.wrap(pixels))
                        Triple(pixels, IntSize(dstBmp.width, dstBmp.height), IntSize(xoffset, yoffset))
                    }
                    any.isImage() -> {
                        FLog.d(TAG, "getImageBuffer(type=Image)")
                        // An image whose pixels have not arrived yields a null buffer with size
                        // 0x0 instead of throwing, so the texture call still runs with an empty
                        // image.
                        if (!any.isImagePixelsLoaded()) {
                            FLog.d(TAG, "getImageBuffer imageNotLoaded")
                            Triple(null, IntSize(0, 0), IntSize(0, 0))
                        } else {
                            val pixelsBase64 = any.getString("pixels_base64")
                            // Base64.decode throws IllegalArgumentException on malformed input. In
                            // texImage2D that exception is caught and logged, and in texSubImage2D
                            // it reaches the caller.
                            val pixels = Base64.decode(pixelsBase64, Base64.DEFAULT)
                            val imageWidth = any.getInteger("width")
                            val imageHeight = any.getInteger("height")
                            FLog.d(
                                TAG,
                                "getImageBuffer(image) width=$imageWidth height=$imageHeight w'=${getICanvas().getPixelRatioX() * width} w''=${width * getContext().screenDensity()}"
                            )
                            Triple(pixels, IntSize(imageWidth, imageHeight), IntSize(xoffset, yoffset))
                        }
                    }
                    else -> {
                        FLog.d(TAG, "getImageBuffer(type=Other)")
                        // Any other object is read as width, height and a typed array under _data.
                        // The cast throws if _data holds some other kind of array.
                        val imageWidth = any.getInteger("width")
                        val imageHeight = any.getInteger("height")
                        Triple((any.getArray("_data") as V8TypedArray).toBytes(), IntSize(imageWidth, imageHeight), IntSize(xoffset, yoffset))
                    }
                }
            }
            else -> {
                // Plain values such as a String or Double as a source end the call with an
                // exception.
                throw IllegalArgumentException("Unsupported argument any(${any.javaClass.name})")
            }
        }
        val (pixels, size, offset) = image
        // A packed 16-bit type holds a pixel in 2 bytes, and a float type takes 4 (half float 2)
        // bytes per component. Otherwise this throws for any format not listed in
        // byteCountPerPixel. It runs even when there are no pixels, so an unsupported format fails
        // on a null source too.
        val bytePerPixel = when (type) {
            GL_UNSIGNED_SHORT_4_4_4_4, GL_UNSIGNED_SHORT_5_5_5_1, GL_UNSIGNED_SHORT_5_6_5 -> 2
            GL_FLOAT -> byteCountPerPixel(format) * 4
            HALF_FLOAT_OES -> byteCountPerPixel(format) * 2
            else -> byteCountPerPixel(format)
        }
        // An explicit width sets the flip row length, so a 9-argument call with width 64 flips
        // rows of 64 times bytePerPixel bytes. The 6- and 7-argument forms pass 0 and fall back to
        // the source width. A stride of 0 skips the flip, which keeps flipVertical away from a
        // zero row size.
        val stride = if (width > 0) width else size.width
        if (shouldFlipY && pixels != null && stride > 0) {
            flipVertical(pixels, stride, bytePerPixel)
        }
        val buffer = if (pixels != null) {
            // Short data is padded with zero bytes up to what GL may read. For RGB at 3x2, a row
            // of 9 bytes rounds to 16, giving 32 in total, so an 18-byte array is copied into a
            // 32-byte one. An array at least that long is wrapped without copying.
            val required = requiredByteCount(size, bytePerPixel)
            ByteBuffer.wrap(if (pixels.size < required) pixels.copyOf(required) else pixels)
        } else {
            null
        }
        return ImageBuffer(buffer, size, offset)
    }

    /**
     * Returns the number of bytes GL may read for an image of [size], with rows aligned to 8 bytes.
     */
    private fun requiredByteCount(size: IntSize, bytesPerPixel: Int): Int {
        // A zero or negative side means there is nothing to read, so 0 is returned and the source
        // array is wrapped as it is.
        if (size.width <= 0 || size.height <= 0) {
            return 0
        }
        // Computed in Long so that width times bytesPerPixel times height cannot overflow before
        // the size check. Rows round up to a multiple of 8, so 5 RGBA pixels take 20 bytes, stored
        // as 24.
        val rowBytes = (size.width.toLong() * bytesPerPixel + 7) / 8 * 8
        val total = rowBytes * size.height
        // A total above Int.MAX_VALUE cannot fit in one ByteArray, so the upload is rejected
        // instead of being truncated.
        if (total > Int.MAX_VALUE) {
            throw IllegalArgumentException("Unsupported image size ${size.width}x${size.height}")
        }
        return total.toInt()
    }

    @ExposedToJs
    fun activeTexture(texture: Int) {
        super.glActiveTexture(texture)
    }

    @ExposedToJs
    fun attachShader(program: V8Object, shader: V8Object) {
        // The program is unwrapped with WebGLProgram.from and the shader with getShaderIdUnsafe.
        // Both expect the handle objects returned by createProgram and createShader.
        super.glAttachShader(WebGLProgram.from(program).programId, WebGLShader.getShaderIdUnsafe(shader))
    }

    @ExposedToJs
    fun bindAttribLocation(program: V8Object, index: Int, name: String) {
        super.glBindAttribLocation(WebGLProgram.from(program).programId, index, name)
    }

    @ExposedToJs
    fun bindBuffer(vararg args: Any?) {
        FLog.d(TAG, "bindBuffer args=${argInfo(args)}")
        // Exactly two arguments are accepted. A null buffer binds name 0, which leaves the target
        // with no buffer. Any other non-object value fails the V8Object cast.
        if (args.size != 2) {
            throw IllegalArgumentException("bindBuffer only support 2 arguments")
        }
        val target = args[0] as Int
        val buffer = args[1]
        if (buffer == null) {
            super.glBindBuffer(target, 0)
        } else {
            super.glBindBuffer(target, WebGLBuffer.from(buffer as V8Object).bufferId)
        }
    }

    /**
     *  Binds a framebuffer to a framebuffer target.
     */
    @ExposedToJs
    fun bindFramebuffer(vararg args: Any?) {
        FLog.d(TAG, "bindFramebuffer args=${argInfo(args)}")
        // There is no count check, so fewer than two arguments throw on indexing. Any second
        // argument that is not a V8Object, including null, binds 0, the default framebuffer.
        val target = args[0] as Int
        val framebuffer = args[1]
        super.glBindFramebuffer(target, if (framebuffer is V8Object) {
            WebGLFramebuffer.from(framebuffer).framebufferId
        } else {
            0
        })
    }

    @ExposedToJs
    fun bindRenderbuffer(target: Int, renderbuffer: V8Object) {
        super.glBindRenderbuffer(target, WebGLRenderbuffer.from(renderbuffer).renderbufferId)
    }

    /**
     * Binds two types of object to texture targets:
     * 1. `WebGLTexture`
     * 2. `null`
     */
    @ExposedToJs
    fun bindTexture(vararg args: Any?) {
        // Unlike bindBuffer, the count is checked before logging, so a bad call throws without a
        // log line. A null texture binds 0.
        if (args.size != 2) {
            throw IllegalArgumentException("bindTexture only support 2 arguments")
        }
        FLog.d(TAG, "bindTexture args=${argInfo(args)}")
        val target = args[0] as Int
        val texture = args[1]
        if (texture == null) {
            super.glBindTexture(target, 0)
        } else {
            super.glBindTexture(target, WebGLTexture.getTextureIdUnsafe(texture as V8Object))
        }
    }

    @ExposedToJs
    override fun blendColor(r: Float, g: Float, b: Float, a: Float) {
        super.blendColor(r, g, b, a)
    }

    @ExposedToJs
    override fun blendEquation(mode: Int) {
        super.blendEquation(mode)
    }

    @ExposedToJs
    override fun blendEquationSeparate(modeRGB: Int, modeAlpha: Int) {
        super.blendEquationSeparate(modeRGB, modeAlpha)
    }

    @ExposedToJs
    override fun blendFunc(sFactor: Int, dFactor: Int) {
        super.blendFunc(sFactor, dFactor)
    }

    @ExposedToJs
    override fun blendFuncSeparate(srcRGB: Int, dstRGB: Int, srcAlpha: Int, dstAlpha: Int) {
        super.blendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha)
    }

    @ExposedToJs
    fun bufferData(vararg args: Any?) {
        FLog.d(TAG, "bufferData args=${argInfo(args)}")
        // The overload is picked from the count and the type of the second argument. With a typed
        // array the bytes are uploaded, with an Int that many bytes are allocated without data,
        // and the two-argument form allocates 0 bytes. Any other count matches no branch and the
        // call does nothing.
        when {
            args.size == 3 && args[1] is V8TypedArray -> {
                val target = args[0] as Int
                val data = args[1] as V8TypedArray
                val usage = args[2] as Int
                FLog.d(
                    TAG,
                    "bufferDataWithV8TypedArray(target=$target, usage=$usage)"
                )
                val bytes = data.toBytes()
                val buffer = ByteBuffer.wrap(bytes)
                // The size given to GL is the byte length of the converted array, not its element
                // count.
                glBufferData(target, bytes.size, buffer, usage)
            }
            args.size == 3 && args[1] is Int -> {
                val target = args[0] as Int
                val size = args[1] as Int
                val usage = args[2] as Int
                FLog.d(
                    TAG,
                    "bufferDataWithSize(target=$target, size=$size, usage=$usage)"
                )
                glBufferData(target, size, null, usage)
            }
            args.size == 3 -> {
                // A null second argument fails here through the non-null assertion with a
                // NullPointerException instead of this message.
                throw IllegalArgumentException("bufferData unsupported type args[1]=${args[1]!!.javaClass.name}")
            }
            args.size == 2 -> {
                glBufferData(args[0] as Int, 0, null, args[1] as Int)
            }
        }
    }

    @ExposedToJs
    fun bufferSubData(vararg args: Any?) {
        FLog.d(TAG, "bufferSubData args=${argInfo(args)}")
        // With two arguments, only an offset is sent, with no data. With three, the bytes of a
        // typed array or ArrayBuffer are written at that byte offset in the bound buffer.
        when (args.size) {
            2 -> {
                super.glBufferSubData(args[0] as Int, args[1] as Int, 0, null)
            }
            3 -> {
                val target = args[0] as Int
                val offset = args[1] as Int
                val bytes = when (args[2]) {
                    is V8TypedArray -> (args[2] as V8TypedArray).toBytes()
                    is V8ArrayBuffer -> (args[2] as V8ArrayBuffer).toBytes()
                    else -> {
                        throw IllegalArgumentException("bufferSubData Unsupported argument args[2].type=${args[2]!!.javaClass.name}")
                    }
                }
                val buffer = ByteBuffer.wrap(bytes)
                super.glBufferSubData(target, offset, bytes.size, buffer)
            }
            else -> {
                throw IllegalArgumentException("bufferSubData unsupported args.size=${args.size}")
            }
        }
    }

    /**
     * Returns size of single pixel in bytes.
     */
    fun byteCountPerPixel(internalformat: Int): Int {
        // Counts bytes for one unsigned-byte texel of the format, with the packed formats at 2.
        // getImageBuffer multiplies the result by 4 for float and by 2 for half float, so RGBA
        // float comes to 16 bytes. Unlisted formats throw.
        return when (internalformat) {
            GL_ALPHA, GL_LUMINANCE -> {
                1
            }
            GL_LUMINANCE_ALPHA -> {
                2
            }
            GL_RGB -> {
                3
            }
            GL_RGBA -> {
                4
            }
            GL_RGBA4, GL_RGB5_A1, GL_RGB565 -> {
                2
            }
            else -> throw IllegalArgumentException("Unsupported argument[internalformat]=$internalformat")
        }
    }

    @ExposedToJs
    override fun checkFramebufferStatus(target: Int): Int {
        return super.checkFramebufferStatus(target)
    }

    @ExposedToJs
    fun clear(mask: Int) {
        super.glClear(mask)
    }

    @ExposedToJs
    fun clearColor(r: Double, g: Double, b: Double, a: Double) {
        // Script numbers arrive as Double and are narrowed to Float for GL.
        super.glClearColor(r.toFloat(), g.toFloat(), b.toFloat(), a.toFloat())
    }

    @ExposedToJs
    override fun clearDepth(depth: Float) {
        super.clearDepth(depth)
    }

    @ExposedToJs
    override fun clearStencil(s: Int) {
        super.clearStencil(s)
    }

    @ExposedToJs
    override fun colorMask(r: Boolean, g: Boolean, b: Boolean, a: Boolean) {
        super.colorMask(r, g, b, a)
    }

    @ExposedToJs
    fun compileShader(shader: V8Object) {
        super.glCompileShader(WebGLShader.getShaderIdUnsafe(shader))
    }

    @ExposedToJs
    fun compressedTexImage2D(vararg args: Any?) {
        when (args.size) {
            6 -> {
                val target = args[0] as Int
                val level = args[1] as Int
                val internalformat = args[2] as Int
                // Width and height are the texture's own size, as the data is laid out, and the
                // no-data form derives imageSize from it. For example, 16×16 with RGBA gives
                // 16×16×4 = 1024 bytes.
                val width = args[3] as Int
                val height = args[4] as Int
                val border = args[5] as Int
                val imageSize = width * height * byteCountPerPixel(internalformat)
                super.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, null)
            }
            7 -> {
                val target = args[0] as Int
                val level = args[1] as Int
                val internalformat = args[2] as Int
                val width = args[3] as Int
                val height = args[4] as Int
                val border = args[5] as Int
                // With data, imageSize is the byte length of the typed array, not a value derived
                // from the format.
                val pixels = (args[6] as V8TypedArray).toBytes()
                val buffer = ByteBuffer.wrap(pixels)
                super.glCompressedTexImage2D(target, level, internalformat, width, height, border, pixels.size, buffer)
            }
            else -> {
                throw IllegalArgumentException("compressedTexImage2D unsupported arguments")
            }
        }
    }

    @ExposedToJs
    fun compressedTexSubImage2D(vararg args: Any?) {
        when (args.size) {
            8 -> {
                val target = args[0] as Int
                val level = args[1] as Int
                val xoffset = args[2] as Int
                val yoffset = args[3] as Int
                val width = args[4] as Int
                val height = args[5] as Int
                val format = args[6] as Int
                // The byte length of the typed array is used as the image size, and the offsets
                // are passed through unscaled.
                val pixels = (args[7] as V8TypedArray).toBytes()
                val buffer = ByteBuffer.wrap(pixels)
                super.glCompressedTexSubImage2D(
                    target,
                    level,
                    xoffset,
                    yoffset,
                    width,
                    height,
                    format,
                    pixels.size,
                    buffer
                )
            }
            else -> {
                throw IllegalArgumentException("compressedTexSubImage2D unsupported arguments")
            }
        }
    }

    @ExposedToJs
    override fun copyTexImage2D(
        target: Int,
        level: Int,
        internalformat: Int,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        border: Int
    ) {
        super.copyTexImage2D(target, level, internalformat, x, y, width, height, border)
    }

    @ExposedToJs
    override fun copyTexSubImage2D(
        target: Int,
        level: Int,
        xoffset: Int,
        yoffset: Int,
        x: Int,
        y: Int,
        width: Int,
        height: Int
    ) {
        super.copyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height)
    }

    @ExposedToJs
    fun createBuffer(): V8Object {
        // Each create method returns a new V8Object that wraps the GL name. The bind, delete and
        // is methods unwrap these objects again with from or getShaderIdUnsafe and
        // getTextureIdUnsafe.
        val bufferId = super.glCreateBuffer()
        val buffer = WebGLBuffer(bufferId)
        return buffer.toV8Object(getV8())
    }

    @ExposedToJs
    fun createFramebuffer(): V8Object {
        FLog.d(TAG, "createFramebuffer")
        val framebuffer = WebGLFramebuffer(super.glCreateFramebuffer())
        return framebuffer.toV8Object(getV8())
    }

    @ExposedToJs
    fun createProgram(): V8Object {
        return WebGLProgram(super.glCreateProgram()).toV8Object(getV8())
    }

    @ExposedToJs
    fun createRenderbuffer(): V8Object {
        return WebGLRenderbuffer(super.glCreateRenderbuffer()).toV8Object(getV8())
    }

    @ExposedToJs
    fun createShader(type: Int): V8Object {
        // Here the base call already returns an object that converts itself to a V8Object.
        return super.glCreateShader(type).toV8Object(getV8())
    }

    @ExposedToJs
    fun createTexture(): V8Object {
        return WebGLTexture(super.glCreateTexture()).toV8Object(getV8())
    }

    @ExposedToJs
    override fun cullFace(mode: Int) {
        super.cullFace(mode)
    }

    @ExposedToJs
    fun deleteBuffer(buffer: Any?) {
        // Accepts null, which maps to 0, a wrapped buffer, or a raw Int name. GL ignores a delete
        // of name 0.
        val bufferId = when (buffer) {
            null -> 0
            is V8Object -> {
                WebGLBuffer.from(buffer).bufferId
            }
            is Int -> {
                buffer
            }
            else -> {
                throw IllegalArgumentException("deleteBuffer Unsupported argument $buffer")
            }
        }
        super.glDeleteBuffer(bufferId)
    }

    @ExposedToJs
    fun deleteFramebuffer(framebuffer: V8Object) {
        super.glDeleteFramebuffer(WebGLFramebuffer.from(framebuffer).framebufferId)
    }


    @ExposedToJs
    fun deleteProgram(program: V8Object) {
        super.deleteProgram(WebGLProgram.from(program).programId)
    }

    @ExposedToJs
    fun deleteRenderbuffer(renderbuffer: V8Object) {
        super.glDeleteRenderbuffer(WebGLRenderbuffer.from(renderbuffer).renderbufferId)
    }

    @ExposedToJs
    fun deleteShader(shader: V8Object) {
        super.glDeleteShader(WebGLShader.getShaderIdUnsafe(shader))
    }

    @ExposedToJs
    fun deleteTexture(texture: V8Object) {
        // The texture is logged through getInfo before deletion so the script-side object can be
        // matched with the GL call.
        FLog.d(TAG, "deleteTexture texture=${getInfo(texture)}")
        super.glDeleteTexture(WebGLTexture.getTextureIdUnsafe(texture))
    }

    @ExposedToJs
    override fun depthFunc(func: Int) {
        super.depthFunc(func)
    }

    @ExposedToJs
    override fun depthMask(flag: Boolean) {
        super.depthMask(flag)
    }

    @ExposedToJs
    override fun depthRange(zNear: Float, zFar: Float) {
        super.depthRange(zNear, zFar)
    }

    @ExposedToJs
    fun detachShader(program: V8Object, shader: V8Object) {
        super.glDetachShader(WebGLProgram.from(program).programId, WebGLShader.getShaderIdUnsafe(shader))
    }

    @ExposedToJs
    override fun disable(cap: Int) {
        super.disable(cap)
    }

    @ExposedToJs
    override fun disableVertexAttribArray(index: Int) {
        super.disableVertexAttribArray(index)
    }

    @ExposedToJs
    override fun drawArrays(mode: Int, first: Int, count: Int) {
        super.drawArrays(mode, first, count)
    }

    @ExposedToJs
    override fun drawElements(mode: Int, count: Int, type: Int, offset: Int) {
        super.drawElements(mode, count, type, offset)
    }

    @ExposedToJs
    override fun enable(cap: Int) {
        super.enable(cap)
    }

    @ExposedToJs
    override fun enableVertexAttribArray(index: Int) {
        super.enableVertexAttribArray(index)
    }

    @ExposedToJs
    override fun finish() {
        super.finish()
    }

    @ExposedToJs
    override fun flush() {
        super.flush()
    }

    @ExposedToJs
    fun framebufferRenderbuffer(
        target: Int,
        attachment: Int,
        renderbuffertarget: Int,
        renderbuffer: V8Object
    ) {
        super.glFramebufferRenderbuffer(
            target,
            attachment,
            renderbuffertarget,
            WebGLRenderbuffer.from(renderbuffer).renderbufferId
        )
    }

    @ExposedToJs
    fun framebufferTexture2D(target: Int, attachment: Int, textarget: Int, texture: V8Object, level: Int) {
        super.glFramebufferTexture2D(
            target,
            attachment,
            textarget,
            WebGLTexture.getTextureIdUnsafe(texture),
            level
        )
    }

    @ExposedToJs
    override fun frontFace(mode: Int) {
        super.frontFace(mode)
    }

    @ExposedToJs
    override fun generateMipmap(target: Int) {
        super.generateMipmap(target)
    }

    @ExposedToJs
    fun getActiveAttrib(program: V8Object, index: Int): V8Object {
        // The result object from the base call is converted into a V8Object for script; attribute
        // and uniform queries share this path.
        return super.glGetActiveAttrib(WebGLProgram.from(program).programId, index).toV8Object(getV8())
    }

    @ExposedToJs
    fun getActiveUniform(program: V8Object, index: Int): V8Object {
        return super.glGetActiveUniform(WebGLProgram.from(program).programId, index).toV8Object(getV8())
    }

    @ExposedToJs
    fun getAttribLocation(program: V8Object, name: String): Int {
        return super.glGetAttribLocation(WebGLProgram.from(program).programId, name)
    }

    @ExposedToJs
    override fun getBufferParameter(target: Int, pname: Int): Int {
        return super.getBufferParameter(target, pname)
    }

    @ExposedToJs
    override fun getError(): Int {
        return super.getError()
    }

    @ExposedToJs
    fun getExtension(name: String): V8Object {
        // Builds the script object for the named extension through Extensions and hands it this
        // context.
        return Extensions.newExtension(getV8(), name, this)
    }

    override fun getICanvas(): ICanvas {
        // Returns the canvas given to the constructor, whose pixel ratios and context are read
        // throughout this class.
        return iCanvas
    }

    @ExposedToJs
    fun getParameter(pname: Any?): Any? {
        // A null pname maps to 0, and any non-Int type throws.
        val p = when (pname) {
            null -> 0
            is Int -> {
                pname
            }
            else -> throw IllegalArgumentException("Unsupported argument $pname")
        }
        val v = super.glGetParameter(p)
        FLog.d(TAG, "getParameter pname=${pname} result=${v}")
        // Array results are copied element by element into a new V8Array, so an IntArray of 0, 0,
        // 300, 150 becomes a four-element script array. Scalars and other values are returned
        // unchanged.
        return when (v) {
            is IntArray -> {
                V8Array(getV8()).apply {
                    v.forEach {
                        push(it)
                    }
                }
            }
            is FloatArray -> {
                V8Array(getV8()).apply {
                    v.forEach {
                        push(it)
                    }
                }
            }
            is BooleanArray -> {
                V8Array(getV8()).apply {
                    v.forEach {
                        push(it)
                    }
                }
            }
            else -> {
                v
            }
        }
    }

    @ExposedToJs
    fun getProgramInfoLog(program: V8Object): String {
        return super.glGetProgramInfoLog(WebGLProgram.from(program).programId)
    }

    @ExposedToJs
    fun getProgramParameter(program: V8Object, pname: Int): Any = super.glGetProgramParameter(
        WebGLProgram.from(program).programId,
        pname
    ).let {
        FLog.d(
            TAG,
            "getProgramParameter(program=${program}, pname=${pname.toReadableString(
                true, true
            )}}) result=${it}"
        )
        // Status queries become booleans by comparing with 1, so a LINK_STATUS of 0 gives false.
        // Count queries return the Int as it is, and any other pname throws.
        return when (pname) {
            GL_DELETE_STATUS, GL_LINK_STATUS, GL_VALIDATE_STATUS -> {
                it == 1
            }
            GL_ACTIVE_ATTRIBUTES, GL_ACTIVE_UNIFORMS, GL_ATTACHED_SHADERS -> {
                it
            }
            else -> {
                throw IllegalArgumentException("getProgramParameter Unsupported pname=${pname.toReadableString(true, true)}}")
            }
        }
    }

    @ExposedToJs
    fun getRenderbufferParameter(target: Int, pname: Int): Int {
        return glGetRenderbufferParameter(target, pname)
    }

    @ExposedToJs
    fun getShaderInfoLog(shader: V8Object): String {
        return super.glGetShaderInfoLog(WebGLShader.getShaderIdUnsafe(shader))
    }

    @ExposedToJs
    fun getShaderParameter(shader: V8Object, pname: Int): Any = super.glGetShaderParameter(
        WebGLShader.getShaderIdUnsafe(shader),
        pname
    ).let {
        // Compile and delete status become booleans in the same way as in getProgramParameter,
        // SHADER_TYPE stays an Int, and other pnames throw.
        return when (pname) {
            GL_COMPILE_STATUS -> {
                it == 1
            }
            GL_DELETE_STATUS -> {
                it == 1
            }
            GL_SHADER_TYPE -> {
                it
            }
            else -> {
                throw IllegalArgumentException("getShaderParameter unsupported pname=${pname.toReadableString(true, true)}}")
            }
        }
    }

    @ExposedToJs
    fun getShaderSource(shader: V8Object): String {
        return super.glGetShaderSource(WebGLShader.getShaderIdUnsafe(shader))
    }

    @ExposedToJs
    fun getSupportedExtensions(): V8Array {
        return V8Array(getV8()).apply {
            // Each extension name from the base call is pushed as a string into a new script
            // array.
            for (e in super.glGetSupportedExtensions()) {
                push(e)
            }
        }
    }

    @ExposedToJs
    fun getUniformLocation(vararg args: Any?): V8Object {
        FLog.d(TAG, "getUniformLocation args=${argInfo(args)}")
        // Takes the program as the first argument and the name as the second, with no count check.
        // The returned location is wrapped for the uniform methods.
        return super.glGetUniformLocation(
            WebGLProgram.from(args[0] as V8Object).programId,
            args[1] as String
        ).toV8Object(getV8())
    }

    @ExposedToJs
    override fun getVertexAttribOffset(index: Int, pname: Int): Int {
        return super.getVertexAttribOffset(index, pname)
    }

    @ExposedToJs
    override fun hint(target: Int, mode: Int) {
        super.hint(target, mode)
    }

    @ExposedToJs
    fun isBuffer(buffer: V8Object): Boolean {
        return super.glIsBuffer(WebGLBuffer.from(buffer).bufferId)
    }

    @ExposedToJs
    override fun isContextLost(): Boolean {
        return super.isContextLost()
    }

    @ExposedToJs
    override fun isEnabled(cap: Int): Boolean {
        return super.isEnabled(cap)
    }

    @ExposedToJs
    override fun isFramebuffer(framebuffer: Int): Boolean {
        return super.isFramebuffer(framebuffer)
    }

    @ExposedToJs
    fun isProgram(program: V8Object): Boolean {
        return super.glIsProgram(WebGLProgram.from(program).programId)
    }

    @ExposedToJs
    fun isRenderbuffer(renderbuffer: V8Object): Boolean {
        return super.glIsRenderbuffer(WebGLRenderbuffer.from(renderbuffer).renderbufferId)
    }

    @ExposedToJs
    fun isShader(shader: V8Object): Boolean {
        return super.glIsShader(WebGLShader.getShaderIdUnsafe(shader))
    }

    @ExposedToJs
    fun isTexture(texture: V8Object): Boolean {
        return super.glIsTexture(WebGLTexture.getTextureIdUnsafe(texture))
    }

    @ExposedToJs
    fun lineWidth(width: Double) {
        // The width arrives as Double and is narrowed to Float.
        super.glLineWidth(width.toFloat())
    }

    @ExposedToJs
    fun linkProgram(program: V8Object) {
        super.glLinkProgram(WebGLProgram.from(program).programId)
    }

    @ExposedToJs
    fun pixelStorei(vararg args: Any?) {
        FLog.d(TAG, "pixelStorei args=${argInfo(args)}")
        // Exactly two arguments are accepted.
        if (args.size != 2) {
            throw IllegalArgumentException("pixelStorei unsupported arguments args=$args")
        }
        val pname = args[0] as Int
        when (pname) {
            // UNPACK_FLIP_Y_WEBGL
            0x9240 -> {
                // Script may pass true/false or 1/0, so both Boolean and Int are accepted, and any
                // non-zero Int turns flipping on. The flag is kept here and not sent to GL.
                shouldFlipY = when (val param = args[1]) {
                    is Int -> param != 0
                    is Boolean -> param
                    else -> throw IllegalArgumentException("pixelStorei unsupported arg[1].type ${param!!.javaClass.name}")
                }
            }
            // UNPACK_PREMULTIPLY_ALPHA_WEBGL is ignored
            0x9241 -> {
            }
            else -> {
                // Other pnames, such as UNPACK_ALIGNMENT, go to GL and require an Int parameter.
                super.glPixelStorei(pname, args[1] as Int)
            }
        }
    }

    @ExposedToJs
    override fun polygonOffset(factor: Float, units: Float) {
        super.polygonOffset(factor, units)
    }

    @ExposedToJs
    override fun readPixels(x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: Buffer) {
        super.readPixels(x, y, width, height, format, type, pixels)
    }

    @ExposedToJs
    override fun renderbufferStorage(target: Int, internalFormat: Int, width: Int, height: Int) {
        super.renderbufferStorage(target, internalFormat, width, height)
    }

    @ExposedToJs
    fun renderbufferStorageMultisample(target: Int, samples: Int, internalformat: Int, width: Int, height: Int) {
        super.glRenderbufferStorageMultisample(target, samples, internalformat, width, height)
    }

    @ExposedToJs
    override fun sampleCoverage(value: Float, invert: Boolean) {
        super.sampleCoverage(value, invert)
    }

    @ExposedToJs
    fun scissor(vararg args: Any?) {
        FLog.d(TAG, "scissor(args=${argInfo(args)})")
        // The box is given in script units and scaled per axis, so scissor(10, 20, 100, 50) at
        // ratios of 2.0 becomes 20, 40, 200, 100. Each value may arrive as Integer or Double.
        super.glScissor(
            args[0].asPixelsX(),
            args[1].asPixelsY(),
            args[2].asPixelsX(),
            args[3].asPixelsY()
        )
    }

    @ExposedToJs
    fun shaderSource(shader: V8Object, source: String) {
        // Unlike the other shader calls, this passes the unwrapped shader object from
        // WebGLShader.from and not a bare id.
        super.glShaderSource(WebGLShader.from(shader), source)
    }

    @ExposedToJs
    override fun stencilFunc(func: Int, ref: Int, mask: Int) {
        super.stencilFunc(func, ref, mask)
    }

    @ExposedToJs
    override fun stencilFuncSeparate(face: Int, func: Int, ref: Int, mask: Int) {
        super.stencilFuncSeparate(face, func, ref, mask)
    }

    @ExposedToJs
    override fun stencilMask(mask: Int) {
        super.stencilMask(mask)
    }

    @ExposedToJs
    override fun stencilMaskSeparate(face: Int, mask: Int) {
        super.stencilMaskSeparate(face, mask)
    }

    @ExposedToJs
    override fun stencilOp(fail: Int, zfail: Int, zpass: Int) {
        super.stencilOp(fail, zfail, zpass)
    }

    @ExposedToJs
    override fun stencilOpSeparate(face: Int, fail: Int, zfail: Int, zpass: Int) {
        super.stencilOpSeparate(face, fail, zfail, zpass)
    }

    /**
     * glTexImage2D(GLenum target, GLint level, GLenum internalformat,
     * GLsizei width, GLsizei height, GLint border, GLenum format, GLenum type, const GLvoid * data);
     *
     * glTexImage2D(GLenum target, GLint level, GLenum internalformat,
     * GLenum format, GLenum type, TexImageSource source);
     */
    @ExposedToJs
    fun texImage2D(vararg args: Any?) {
        // Labels the upload with the canvas or image id when the last argument is one, and
        // otherwise with a random UUID. The label is logged and handed to glTexImage2D together
        // with the data.
        val uuid = when (args.last()) {
            is V8Object -> {
                val v8Object = args.last().toValue<V8Object>()
                if (v8Object.isCanvas()) {
                    "canvas-id(${v8Object.getString("canvasInnerId")})"
                } else if (v8Object.isImage()) {
                    "image-id(${v8Object.getString("imageId")})"
                } else {
                    UUID.randomUUID().toString()
                }
            }
            else -> {
                UUID.randomUUID().toString()
            }
        }
        FLog.d(TAG, "texImage2D($uuid) args=${argInfo(args)} this=${hashCode()} thread=${Thread.currentThread().name}")
        try {
            // With 6 arguments the form is target, level, internalformat, format, type, source,
            // and the size comes from the source. With 9 arguments the width, height and border
            // are given explicitly, and the width and height also drive row flipping and the
            // sizing of null data.
            when (args.size) {
                6 -> {
                    val target = args[0] as Int
                    val level = args[1] as Int
                    val internalformat = args[2] as Int
                    val format = args[3] as Int
                    val type = args[4] as Int
                    val any = args[5]
                    // Passing 0 for width and height makes the source define the size, and border
                    // is always 0 in this form.
                    val imageBuffer = getImageBuffer(any, 0, 0, 0, 0, format, type, "texImage2D 6")
                    super.glTexImage2D(
                        target,
                        level,
                        internalformat,
                        imageBuffer.size.width,
                        imageBuffer.size.height,
                        0,
                        format,
                        type,
                        imageBuffer.buffer,
                        uuid
                    )
                }
                9 -> {
                    val target = args[0] as Int
                    val level = args[1] as Int
                    val internalformat = args[2] as Int
                    // Width and height may arrive as Integer or Double. Border and the enums must
                    // be Int.
                    val width = args[3].asNum().toInt()
                    val height = args[4].asNum().toInt()
                    val border = args[5] as Int
                    val format = args[6] as Int
                    val type = args[7] as Int
                    val any = args[8]
                    val imageBuffer = getImageBuffer(any, width, height, 0, 0, format, type, "texImage2D 9")
                    super.glTexImage2D(
                        target,
                        level,
                        internalformat,
                        imageBuffer.size.width,
                        imageBuffer.size.height,
                        border,
                        format,
                        type,
                        imageBuffer.buffer,
                        uuid
                    )
                }
                else -> throw IllegalArgumentException("Unsupported argument size(${args.size})")
            }
        } catch (e: Throwable) {
            // Any failure, including an unsupported count, format or source, is logged and
            // swallowed here, so script sees no exception from texImage2D.
            FLog.d(TAG, "texImage2D exception=${e.message}")
            e.printStackTrace()
        }
    }

    @ExposedToJs
    override fun texParameterf(target: Int, pname: Int, param: Float) {
        super.texParameterf(target, pname, param)
    }

    @ExposedToJs
    override fun texParameteri(target: Int, pname: Int, param: Int) {
        super.texParameteri(target, pname, param)
    }

    @ExposedToJs
    fun texSubImage2D(vararg args: Any?) {
        // Same labelling as in texImage2D.
        val uuid = when (args.last()) {
            is V8Object -> {
                val v8Object = args.last().toValue<V8Object>()
                if (v8Object.isCanvas()) {
                    "canvas-id(${v8Object.getString("canvasInnerId")})"
                } else if (v8Object.isImage()) {
                    "image-id(${v8Object.getString("imageId")})"
                } else {
                    UUID.randomUUID().toString()
                }
            }
            else -> {
                UUID.randomUUID().toString()
            }
        }
        FLog.d(TAG, "texSubImage2D($uuid) args=${argInfo(args)} this=${hashCode()} thread=${Thread.currentThread().name}")
        // Unlike texImage2D, failures here are not caught, so this exception and any thrown by
        // getImageBuffer reach script.
        if (args.size != 7 && args.size != 9) {
            throw IllegalArgumentException("Unsupported arguments size ${args.size}")
        }
        when (args.size) {
            7 -> {
                val target = args[0] as Int
                val level = args[1] as Int
                val xoffset = args[2].asNum().toInt()
                val yoffset = args[3].asNum().toInt()
                val format = args[4] as Int
                val type = args[5] as Int
                val any = args[6]
                // Offsets are passed to GL unscaled, and the sub-image size comes from the source.
                val imageBuffer = getImageBuffer(any, 0, 0, xoffset, yoffset, format, type, "texSubImage2D 7")
                super.glTexSubImage2D(
                    target,
                    level,
                    xoffset,
                    yoffset,
                    imageBuffer.size.width,
                    imageBuffer.size.height,
                    format,
                    type,
                    imageBuffer.buffer, uuid
                )
            }
            9 -> {
                val target = args[0] as Int
                val level = args[1] as Int
                val xoffset = args[2].asNum().toInt()
                val yoffset = args[3].asNum().toInt()
                // Here width and height must be Int, while the offsets accept any Number.
                val width = args[4] as Int
                val height = args[5] as Int
                val format = args[6] as Int
                val type = args[7] as Int
                val any = args[8]
                val imageBuffer = getImageBuffer(any, width, height, xoffset, yoffset, format, type, "texSubImage2D 9")
                super.glTexSubImage2D(
                    target,
                    level,
                    xoffset,
                    yoffset,
                    imageBuffer.size.width,
                    imageBuffer.size.height,
                    format,
                    type,
                    imageBuffer.buffer, uuid
                )
            }
        }
    }

    @ExposedToJs
    fun uniform1f(location: V8Object?, x: Double) {
        FLog.d(TAG, "uniform1f(location=${location?.let { v8Object -> getInfo(v8Object) }}, x=$x)")
        // The GL call runs inside WebGLUniformLocation.location, which receives the possibly null
        // script location and supplies the value used as it.
        WebGLUniformLocation.location(location) {
            super.glUniform1f(it, x)
        }
    }

    @ExposedToJs
    fun uniform1fv(location: V8Object?, v: V8Array) {
        FLog.d(TAG, "uniform1fv(location=$location, v=${getInfo(v)})")
        val size = v.length()
        // Script numbers arrive as doubles and are converted to a FloatArray before the call. Each
        // element is one float uniform, so the whole length is the count.
        val buffer = v.getDoubles(0, size).map { it.toFloat() }.toFloatArray()
        WebGLUniformLocation.location(location) {
            super.glUniform1fv(it, v.length(), buffer, 0)
        }
    }

    @ExposedToJs
    fun uniform1i(location: V8Object?, x: Int) {
        FLog.d(TAG, "uniform1i(location=${location?.let { getInfo(it) }}, x=$x)")
        WebGLUniformLocation.location(location) {
            super.glUniform1i(it, x)
        }
    }

    @ExposedToJs
    fun uniform1iv(location: V8Object?, v: V8Array) {
        FLog.d(TAG, "uniform1iv(location=${getInfo(location)}, v=${getInfo(v)})")
        val size = v.length()
        // Integer arrays are read directly with getIntegers, and each element counts as one
        // uniform.
        val buffer = v.getIntegers(0, size)
        WebGLUniformLocation.location(location) {
            super.glUniform1iv(it, v.length(), buffer, 0)
        }
    }

    @ExposedToJs
    fun uniform2f(location: V8Object?, x: Double, y: Double) {
        FLog.d(TAG, "uniform2f(location=${location?.let { getInfo(it) }}, x=$x, y=$y)")
        WebGLUniformLocation.location(location) { super.glUniform2f(it, x, y) }
    }

    @ExposedToJs
    fun uniform2fv(location: V8Object?, v: V8Array) {
        FLog.d(TAG, "uniform2fv(location=${getInfo(location)}, v=${getInfo(v)})")
        val size = v.length()
        val buffer = v.getDoubles(0, size).map { it.toFloat() }.toFloatArray()
        WebGLUniformLocation.location(location) {
            // The count is length / 2, so 6 values make 3 vec2 uniforms, and a trailing odd value
            // is left out of the count.
            super.glUniform2fv(it, v.length() / 2, buffer, 0)
        }
    }

    @ExposedToJs
    fun uniform2i(location: V8Object?, x: Int, y: Int) {
        FLog.d(TAG, "uniform2i(location=${location?.let { getInfo(it) }}, x=$x, y=$y)")
        WebGLUniformLocation.location(location) { super.glUniform2i(it, x, y) }
    }

    @ExposedToJs
    fun uniform2iv(location: V8Object?, v: V8Array) {
        FLog.d(TAG, "uniform2iv(location=${getInfo(location)}, v=${getInfo(v)})")
        val size = v.length()
        val buffer = v.getIntegers(0, size)
        WebGLUniformLocation.location(location) {
            // Counted in pairs, as in uniform2fv.
            super.glUniform2iv(it, v.length() / 2, buffer, 0)
        }
    }

    @ExposedToJs
    fun uniform3f(location: V8Object?, x: Double, y: Double, z: Double) {
        FLog.d(TAG, "uniform3f(location=${location?.let { getInfo(it) }}, x=$x, y=$y, z=$z)")
        WebGLUniformLocation.location(location) { super.glUniform3f(it, x, y, z) }
    }

    @ExposedToJs
    fun uniform3fv(location: V8Object?, v: V8Array) {
        FLog.d(TAG, "uniform3fv(location=${getInfo(location)}, v=${getInfo(v)})")
        val size = v.length()
        val buffer = v.getDoubles(0, size).map { it.toFloat() }.toFloatArray()
        WebGLUniformLocation.location(location) {
            // The count is length / 3, so 9 values make 3 vec3 uniforms.
            super.glUniform3fv(it, v.length() / 3, buffer, 0)
        }
    }

    @ExposedToJs
    fun uniform3i(location: V8Object?, x: Int, y: Int, z: Int) {
        FLog.d(TAG, "uniform3i(location=${location?.let { getInfo(it) }}, x=$x, y=$y, z=$z)")
        WebGLUniformLocation.location(location) {
            super.glUniform3i(it, x, y, z)
        }
    }

    @ExposedToJs
    fun uniform3iv(location: V8Object?, v: V8Array) {
        FLog.d(TAG, "uniform3iv(location=${getInfo(location)}, v=${getInfo(v)})")
        val size = v.length()
        val buffer = v.getIntegers(0, size)
        WebGLUniformLocation.location(location) {
            super.glUniform3iv(it, v.length() / 3, buffer, 0)
        }
    }

    @ExposedToJs
    fun uniform4f(location: V8Object?, x: Double, y: Double, z: Double, w: Double) {
        FLog.d(TAG, "uniform4f(location=${location?.let { getInfo(it) }}, x=$x, y=$y, z=$z, w=$w)")
        WebGLUniformLocation.location(location) {
            super.glUniform4f(it, x, y, z, w)
        }
    }

    @ExposedToJs
    fun uniform4fv(location: V8Object?, v: V8Array) {
        FLog.d(TAG, "uniform4fv(location=${getInfo(location)}, v=${getInfo(v)})")
        val size = v.length()
        val buffer = v.getDoubles(0, size).map { it.toFloat() }.toFloatArray()
        WebGLUniformLocation.location(location) {
            // The count is length / 4, so 8 values make 2 vec4 uniforms.
            super.glUniform4fv(it, v.length() / 4, buffer, 0)
        }
    }

    @ExposedToJs
    fun uniform4i(location: V8Object?, x: Int, y: Int, z: Int, w: Int) {
        FLog.d(TAG, "uniform4i(location=${location?.let { getInfo(it) }}, x=$x, y=$y, z=$z, w=$w)")
        WebGLUniformLocation.location(location) {
            super.glUniform4i(it, x, y, z, w)
        }
    }

    @ExposedToJs
    fun uniform4iv(location: V8Object?, v: V8Array) {
        FLog.d(TAG, "uniform4iv(location=${getInfo(location)}, v=${getInfo(v)})")
        val size = v.length()
        val buffer = v.getIntegers(0, size)
        WebGLUniformLocation.location(location) {
            super.glUniform4iv(it, v.length() / 4, buffer, 0)
        }
    }

    @ExposedToJs
    fun uniformMatrix2fv(location: V8Object?, transpose: Boolean, value: V8Array) {
        FLog.d(TAG, "uniformMatrix2fv(location=${getInfo(location)}, transpose=$transpose, v=${getInfo(value)})")
        val size = value.length()
        val buffer = value.getDoubles(0, size).map { it.toFloat() }.toFloatArray()
        WebGLUniformLocation.location(location) {
            // Each mat2 takes 4 floats, so 8 values give a count of 2.
            super.glUniformMatrix2fv(it, size / 4, transpose, buffer, 0)
        }
    }

    @ExposedToJs
    fun uniformMatrix3fv(location: V8Object?, transpose: Boolean, value: V8Array) {
        FLog.d(TAG, "uniformMatrix3fv(location=${getInfo(location)}, transpose=$transpose, v=${getInfo(value)})")
        val size = value.length()
        val buffer = value.getDoubles(0, size).map { it.toFloat() }.toFloatArray()
        WebGLUniformLocation.location(location) {
            // Each mat3 takes 9 floats, so 18 values give a count of 2.
            super.glUniformMatrix3fv(it, size / 9, transpose, buffer, 0)
        }
    }

    @ExposedToJs
    fun uniformMatrix4fv(location: V8Object?, transpose: Boolean, value: V8Array) {
        FLog.d(TAG, "uniformMatrix4fv(location=${getInfo(location)}, transpose=$transpose, v=${getInfo(value)})")
        val size = value.length()
        val buffer = value.getDoubles(0, size).map { it.toFloat() }.toFloatArray()
        WebGLUniformLocation.location(location) {
            // Each mat4 takes 16 floats, so 32 values give a count of 2, and a partial matrix is
            // left out of the count.
            super.glUniformMatrix4fv(it, size / 16, transpose, buffer, 0)
        }
    }

    @ExposedToJs
    fun useProgram(program: V8Object?) {
        // A null program maps to 0, which leaves no program in use.
        super.glUseProgram(program?.let { WebGLProgram.from(it).programId } ?: 0)
    }

    @ExposedToJs
    fun validateProgram(program: V8Object) {
        super.glValidateProgram(WebGLProgram.from(program).programId)
    }

    @ExposedToJs
    fun vertexAttribPointer(vararg args: Any?) {
        FLog.d(TAG, "vertexAttribPointer args=${argInfo(args)}")
        // The index may be an Int, or undefined, which maps to 0, and other types throw. The
        // remaining arguments are size, type, normalized, stride and byte offset, each cast
        // strictly, so a Double offset fails.
        super.glVertexAttribPointer(
            when (val indx = args[0]) {
                is Int -> {
                    indx
                }
                is V8Object -> {
                    if (indx.isUndefined) {
                        0
                    } else {
                        throw IllegalArgumentException("Unsupported argument type ${indx.javaClass.name}")
                    }
                }
                else -> {
                    throw IllegalArgumentException("Unsupported argument type ${indx!!.javaClass.name}")
                }
            },
            args[1] as Int,
            args[2] as Int,
            args[3] as Boolean,
            args[4] as Int,
            args[5] as Int
        )
    }

    @ExposedToJs
    fun viewport(vararg args: Any?) {

        FLog.d(TAG, "viewport(args=${argInfo(args)}) xPixRatio=${getICanvas().getPixelRatioX()}")
        // Scaled like scissor, so viewport(0, 0, 300, 150) at ratios of 2.0 becomes 0, 0, 600,
        // 300.
        super.glViewport(
            args[0].asPixelsX(),
            args[1].asPixelsY(),
            args[2].asPixelsX(),
            args[3].asPixelsY()
        )
    }

    /**
     * This overload takes a raw renderbuffer name, while the one above takes the wrapped script
     * object.
     */
    @ExposedToJs
    override fun bindRenderbuffer(target: Int, renderbuffer: Int) {
        super.bindRenderbuffer(target, renderbuffer)
    }

    @ExposedToJs
    override fun getContextAttributes(): V8Object {
        // The base attributes are cast to WebGLContextAttributes and converted into a script
        // object.
        return (super.getContextAttributes() as WebGLContextAttributes).toV8Object(getV8())
    }

    fun getUniform() {
    }

}
