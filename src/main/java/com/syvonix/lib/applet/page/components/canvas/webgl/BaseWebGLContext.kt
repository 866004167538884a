/*
 * Bridges a script-facing WebGL 1.0 API onto Android's GLES20 by turning each call into a task for
 * the GL thread of the canvas's WebGLView renderer. Calls that return nothing go through queue and
 * return at once. Calls that need an answer go through queueResult, which runs the task inline
 * when already on the GL thread and otherwise blocks on a FutureTask until it has run. Some calls
 * convert between script units and device units: viewport and scissor reads divide by the pixel
 * ratio, line width and readPixels convert from dp, and vertex shaders get gl_PointSize scaled.
 * Draw and clear calls also ask the view to render.
 */
package com.syvonix.lib.applet.page.components.canvas.webgl

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.view.NumberUtils
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import java.nio.Buffer
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask

/**
 * Every GL call in the class is wrapped in a task for the renderer's GL thread, because GLES20
 * functions act on the context current on that thread. The iCanvas passed in must be a WebGLView,
 * since getGlView casts it before any call is queued.
 */
@Suppress("TooManyFunctions")
open class BaseWebGLContext(private val iCanvas: ICanvas) : ICanvasContext {
    /**
     * Stored only through setContextLost and reported by isContextLost. None of the GL methods
     * below read it, so they still queue their calls while it is true.
     */
    private var contextLostFlag = false
    /**
     * Read through the canvas on each access rather than cached. glLineWidth and readPixels need
     * it for their dp-to-px conversions.
     */
    val context: Context
        get() {
            return getICanvas().context
        }

    /**
     * A single instance is created with the context and handed back unchanged by
     * getContextAttributes.
     */
    private val attributes = WebGLContextAttributes()
    private val pointSizeRegex = "gl_PointSize\\s*=\\s*.+;".toRegex()
    /**
     * Lazy, because glGetString needs a current GL context and is only reliable on the GL thread.
     * It is first touched inside queueResult through webglSupportedExtensions. A null extension
     * string becomes an empty list. Splitting on a single space can leave empty entries, which
     * never match the filter.
     */
    private val nativeSupportedExtensions: List<String> by lazy {
        GLES20.glGetString(GLES20.GL_EXTENSIONS)?.split(" ").orEmpty()
    }

    /**
     * Computed once on first use and then cached. Both getters return this same array instance on
     * every call, so an edit made by one caller would be seen by all later callers.
     */
    private val webglSupportedExtensions: Array<String> by lazy {
        // Only names in WEB_GL_EXTENSIONS_FILTER that also appear in the native list, less its
        // "GL_" prefix, are exposed. The set removes duplicates, so the three names added below
        // appear once even if they already matched.
        val extensions = WEB_GL_EXTENSIONS_FILTER.intersect(nativeSupportedExtensions.map { it.removePrefix("GL_") }.toSet()).toMutableSet()
        // 无论原生是否声明，始终对外提供的扩展
        extensions.add("WEBGL_depth_texture")
        extensions.add("WEBGL_compressed_texture_etc")
        extensions.add("WEBGL_compressed_texture_etc1")
        extensions.toTypedArray()
    }

    /**
     * Set only by initV8Runtime. Reading v8 before then throws
     * UninitializedPropertyAccessException, so callers check isV8RuntimeInitialized first.
     */
    private lateinit var v8internal: V8

    val v8: V8
        get() = v8internal

    /**
     * Uses the lateinit isInitialized check, so asking never throws, even before the runtime is
     * set.
     */
    override fun isV8RuntimeInitialized(): Boolean {
        return this::v8internal.isInitialized
    }

    override fun getCanvasType(): ICanvasContext.Type = ICanvasContext.Type.WEBGL

    /**
     * Each call replaces the stored runtime. Nothing here releases the previous one.
     */
    override fun initV8Runtime(v8: V8) {
        v8internal = v8
    }

    /**
     * Only flips the flag. GL state is not touched and no render is requested.
     */
    fun setContextLost(contextLost: Boolean) {
        contextLostFlag = contextLost
    }

    override fun isContextLost(): Boolean = contextLostFlag

    override fun getContextAttributes(): Any = attributes

    override fun getICanvas(): ICanvas = iCanvas

    /**
     * Throws ClassCastException if the canvas is any other ICanvas. Every queue and queueResult
     * call goes through this cast, as does render.
     */
    private fun getGlView(): WebGLView {
        return getICanvas() as WebGLView
    }

    /**
     * Only asks the view for a new frame. When the frame is drawn is decided by the view, not by
     * this call.
     */
    private fun render() {
        getGlView().requestRender()
    }

    /**
     * 安卓环境提供的有效扩展。
     */
    internal fun getSupportedExtensionsInternal(): Array<String> {
        // Goes through queueResult, so the first call builds the lazy extension lists on the GL
        // thread, where glGetString has a context. The caller blocks until that has happened. It
        // returns the same cached array as glGetSupportedExtensions.
        return queueResult {
            webglSupportedExtensions
        }
    }

    //<editor-fold desc="主 API 实现">
    open fun bindRenderbuffer(target: Int, renderbuffer: Int) = queue { GLES20.glBindRenderbuffer(target, renderbuffer) }

    open fun blendColor(r: Float, g: Float, b: Float, a: Float) = queue { GLES20.glBlendColor(r, g, b, a) }

    open fun blendEquation(mode: Int) = queue { GLES20.glBlendEquation(mode) }

    open fun blendEquationSeparate(modeRGB: Int, modeAlpha: Int) = queue { GLES20.glBlendEquationSeparate(modeRGB, modeAlpha) }

    open fun blendFunc(sFactor: Int, dFactor: Int) = queue { GLES20.glBlendFunc(sFactor, dFactor) }

    open fun blendFuncSeparate(srcRGB: Int, dstRGB: Int, srcAlpha: Int, dstAlpha: Int) {
        queue { GLES20.glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha) }
    }

    /**
     * Synchronous: the caller waits for the GL thread to run the check and gets back the status
     * enum value.
     */
    open fun checkFramebufferStatus(target: Int): Int {
        return queueResult { GLES20.glCheckFramebufferStatus(target) }
    }

    open fun clearDepth(depth: Float) = queue { GLES20.glClearDepthf(depth) }

    open fun clearStencil(s: Int) = queue { GLES20.glClearStencil(s) }

    open fun colorMask(r: Boolean, g: Boolean, b: Boolean, a: Boolean) = queue { GLES20.glColorMask(r, g, b, a) }

    open fun copyTexImage2D(target: Int, level: Int, internalformat: Int, x: Int, y: Int, width: Int, height: Int, border: Int) {
        queue { GLES20.glCopyTexImage2D(target, level, internalformat, x, y, width, height, border) }
    }

    open fun copyTexSubImage2D(target: Int, level: Int, xoffset: Int, yoffset: Int, x: Int, y: Int, width: Int, height: Int) {
        queue { GLES20.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height) }
    }

    open fun cullFace(mode: Int) = queue { GLES20.glCullFace(mode) }

    open fun deleteProgram(program: Int) = queue { GLES20.glDeleteProgram(program) }

    open fun depthFunc(func: Int) = queue { GLES20.glDepthFunc(func) }

    open fun depthMask(flag: Boolean) = queue { GLES20.glDepthMask(flag) }

    open fun depthRange(zNear: Float, zFar: Float) = queue { GLES20.glDepthRangef(zNear, zFar) }

    open fun disable(cap: Int) = queue { GLES20.glDisable(cap) }

    open fun disableVertexAttribArray(index: Int) = queue { GLES20.glDisableVertexAttribArray(index) }

    /**
     * The draw is queued first and render is requested from the calling thread right away, without
     * waiting for the draw to run.
     */
    open fun drawArrays(mode: Int, first: Int, count: Int) {
        queue { GLES20.glDrawArrays(mode, first, count) }
        render()
    }

    /**
     * The offset is a byte offset into the bound element array buffer, because the int overload of
     * glDrawElements is used. It is followed by a render request, as in drawArrays.
     */
    open fun drawElements(mode: Int, count: Int, type: Int, offset: Int) {
        queue { GLES20.glDrawElements(mode, count, type, offset) }
        render()
    }

    open fun enable(cap: Int) = queue { GLES20.glEnable(cap) }

    open fun enableVertexAttribArray(index: Int) {
        queue { GLES20.glEnableVertexAttribArray(index) }
    }

    open fun finish() = queue { GLES20.glFinish() }

    open fun flush() = queue { GLES20.glFlush() }

    open fun frontFace(mode: Int) = queue { GLES20.glFrontFace(mode) }

    open fun generateMipmap(target: Int) {
        queue { GLES20.glGenerateMipmap(target) }
    }

    /**
     * Reads one integer into a one-element out array and returns element 0. The caller blocks
     * until the GL thread has filled it.
     */
    open fun getBufferParameter(target: Int, pname: Int): Int {
        return queueResult {
            IntArray(1).also { GLES20.glGetBufferParameteriv(target, pname, it, 0) }[0]
        }
    }

    /**
     * Synchronous, so a script polling for errors stalls its thread for a round trip to the GL
     * thread on each call.
     */
    open fun getError(): Int {
        return queueResult { GLES20.glGetError() }
    }

    /**
     * Reads the attribute value with glGetVertexAttribiv and whatever pname the caller passes. The
     * method name does not fix which value is read.
     */
    open fun getVertexAttribOffset(index: Int, pname: Int): Int {
        return queueResult {
            IntArray(1).also { GLES20.glGetVertexAttribiv(index, pname, it, 0) }[0]
        }
    }

    fun glActiveTexture(texture: Int) {
        queue { GLES20.glActiveTexture(texture) }
    }

    fun glAttachShader(program: Int, shader: Int) {
        queue { GLES20.glAttachShader(program, shader) }
    }

    fun glBindAttribLocation(program: Int, index: Int, name: String) {
        queue { GLES20.glBindAttribLocation(program, index, name) }
    }

    fun glBindBuffer(target: Int, buffer: Int) {
        queue { GLES20.glBindBuffer(target, buffer) }
    }

    fun glBindFramebuffer(target: Int, framebuffer: Int) {
        queue { GLES20.glBindFramebuffer(target, framebuffer) }
    }

    fun glBindRenderbuffer(target: Int, renderbuffer: Int) {
        queue { GLES20.glBindRenderbuffer(target, renderbuffer) }
    }

    fun glBindTexture(target: Int, texture: Int) {
        queue { GLES20.glBindTexture(target, texture) }
    }

    /**
     * A null data buffer lets GL reserve size bytes without filling them. The buffer is read when
     * the task runs, not when this call returns, so the caller must not change it in between.
     */
    fun glBufferData(target: Int, size: Int, data: Buffer?, usage: Int) {
        queue { GLES20.glBufferData(target, size, data, usage) }
    }

    fun glBufferSubData(target: Int, offset: Int, size: Int, data: Buffer?) {
        queue { GLES20.glBufferSubData(target, offset, size, data) }
    }

    /**
     * Unlike drawArrays, render is called inside the queued task, so the frame request is made
     * from the GL thread after the clear has run.
     */
    fun glClear(mask: Int) {
        queue {
            GLES20.glClear(mask)
            render()
        }
    }

    fun glClearColor(r: Float, g: Float, b: Float, a: Float) = queue { GLES20.glClearColor(r, g, b, a) }


    fun glCompileShader(shader: Int) {
        queue { GLES20.glCompileShader(shader) }
    }

    fun glCompressedTexImage2D(
        target: Int, level: Int, internalformat: Int, width: Int, height: Int,
        border: Int, imageSize: Int, data: Buffer?
    ) {
        queue {
            GLES20.glCompressedTexImage2D(
                target, level, internalformat, width, height, border, imageSize, data
            )
        }
    }

    fun glCompressedTexSubImage2D(
        target: Int, level: Int, xoffset: Int, yoffset: Int, width: Int, height: Int, format: Int,
        imageSize: Int, data: Buffer?
    ) {
        queue {
            GLES20.glCompressedTexSubImage2D(
                target, level, xoffset, yoffset, width, height, format, imageSize, data
            )
        }
    }

    /**
     * glGenBuffers writes one new name into a one-element array, and element 0 is handed back.
     * glCreateFramebuffer, glCreateRenderbuffer and glCreateTexture follow the same pattern.
     */
    fun glCreateBuffer(): Int {
        return queueResult { IntArray(1).also { GLES20.glGenBuffers(1, it, 0) }[0] }
    }

    fun glCreateFramebuffer(): Int {
        return queueResult { IntArray(1).also { GLES20.glGenFramebuffers(1, it, 0) }[0] }
    }

    open fun glCreateProgram(): Int {
        return queueResult { GLES20.glCreateProgram() }
    }

    fun glCreateRenderbuffer(): Int {
        return queueResult { IntArray(1).also { GLES20.glGenRenderbuffers(1, it, 0) }[0] }
    }

    /**
     * The shader type is kept in the returned WebGLShader alongside the id. glShaderSource later
     * depends on the shader's isVertexShader flag to decide whether to rewrite the source.
     */
    fun glCreateShader(type: Int): WebGLShader {
        return queueResult { WebGLShader(GLES20.glCreateShader(type), type) }
    }

    fun glCreateTexture(): Int {
        return queueResult { IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0] }
    }

    /**
     * The single name is wrapped in a one-element array, because the GLES20 delete calls take a
     * count and an array. The other delete methods below do the same.
     */
    fun glDeleteBuffer(buffer: Int) {
        queue { GLES20.glDeleteBuffers(1, intArrayOf(buffer), 0) }
    }

    fun glDeleteFramebuffer(framebuffer: Int) {
        queue { GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0) }
    }

    fun glDeleteRenderbuffer(renderbuffer: Int) {
        queue { GLES20.glDeleteRenderbuffers(1, intArrayOf(renderbuffer), 0) }
    }

    fun glDeleteShader(shader: Int) {
        queue { GLES20.glDeleteShader(shader) }
    }

    fun glDeleteTexture(texture: Int) {
        queue { GLES20.glDeleteTextures(1, intArrayOf(texture), 0) }
    }

    fun glDetachShader(program: Int, shader: Int) {
        queue { GLES20.glDetachShader(program, shader) }
    }

    fun glFramebufferRenderbuffer(target: Int, attachment: Int, renderbuffertarget: Int, renderbuffer: Int) {
        queue { GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer) }
    }

    fun glFramebufferTexture2D(target: Int, attachment: Int, textarget: Int, texture: Int, level: Int) {
        queue { GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level) }
    }

    /**
     * GL fills size and type through one-element out arrays while returning the name. All three
     * are packed into a WebGLActiveInfo. glGetActiveUniform below follows the same steps.
     */
    fun glGetActiveAttrib(program: Int, index: Int): WebGLActiveInfo {
        return queueResult {
            val size = IntArray(1)
            val type = IntArray(1)
            val name = GLES20.glGetActiveAttrib(program, index, size, 0, type, 0)
            WebGLActiveInfo(name, size[0], type[0])
        }
    }

    fun glGetActiveUniform(program: Int, index: Int): WebGLActiveInfo {
        return queueResult {
            val size = IntArray(1)
            val type = IntArray(1)
            val name = GLES20.glGetActiveUniform(program, index, size, 0, type, 0)
            WebGLActiveInfo(name, size[0], type[0])
        }
    }

    fun glGetAttribLocation(program: Int, name: String): Int {
        return queueResult { GLES20.glGetAttribLocation(program, name) }
    }

    /**
     * Picks the GLES20 getter and result shape from pname, so the script gets a Boolean, Float,
     * Int, String or array as WebGL expects. The local helpers capture pname and run on the GL
     * thread inside queueResult. Any pname not listed falls to a single glGetIntegerv value.
     */
    fun glGetParameter(pname: Int): Any {
        return queueResult {
            fun getBooleanParameter(): Boolean {
                return BooleanArray(1)
                    .also { GLES20.glGetBooleanv(pname, it, 0) }[0]
            }
            // Reads four integers and maps each to true only when it equals 1. For example [1, 1,
            // 1, 0] becomes [true, true, true, false].
            fun getPixelSizeWithBooleanParameter(): BooleanArray {
                return IntArray(4)
                    .also { GLES20.glGetIntegerv(pname, it, 0) }
                    .map { it == 1 }.toBooleanArray()
            }
            fun getFloatParameter(): Float {
                return FloatArray(1)
                    .also { GLES20.glGetFloatv(pname, it, 0) }[0]
            }
            // Fills four floats. Used for the RGBA clear colour and blend colour.
            fun getPixelSizeWithFloatParameter(): FloatArray {
                return FloatArray(4)
                    .also { GLES20.glGetFloatv(pname, it, 0) }
            }
            // Viewport and scissor values are read in device pixels and divided by the canvas
            // pixel ratio, so scripts get back the CSS-pixel values they passed in. For example,
            // with ratio 2.625 a width of 100 is set as 262 and read back as 262 / 2.625 = 99.8,
            // rounded to 100.
            fun getPixelSizeParameter(): IntArray {
                return IntArray(4)
                    .also { GLES20.glGetIntegerv(pname, it, 0) }
                    .also {
                        it[0] = Math.round(it[0] / getICanvas().pixelRatioX)
                        it[1] = Math.round(it[1] / getICanvas().pixelRatioY)
                        it[2] = Math.round(it[2] / getICanvas().pixelRatioX)
                        it[3] = Math.round(it[3] / getICanvas().pixelRatioY)
                    }
            }

            when (pname) {
                GLES20.GL_BLEND,
                GLES20.GL_CULL_FACE,
                GLES20.GL_DEPTH_TEST,
                GLES20.GL_DEPTH_WRITEMASK,
                GLES20.GL_DITHER,
                GLES20.GL_POLYGON_OFFSET_FILL,
                GLES20.GL_SAMPLE_COVERAGE_INVERT,
                GLES20.GL_SCISSOR_TEST,
                GLES20.GL_STENCIL_TEST -> getBooleanParameter()

                GLES20.GL_SCISSOR_BOX,
                GLES20.GL_VIEWPORT -> getPixelSizeParameter()

                GLES20.GL_COLOR_CLEAR_VALUE,
                GLES20.GL_BLEND_COLOR -> getPixelSizeWithFloatParameter()

                GLES20.GL_COLOR_WRITEMASK -> getPixelSizeWithBooleanParameter()

                GLES20.GL_DEPTH_CLEAR_VALUE,
                GLES20.GL_LINE_WIDTH,
                GLES20.GL_POLYGON_OFFSET_FACTOR,
                GLES20.GL_POLYGON_OFFSET_UNITS,
                GLES20.GL_SAMPLE_COVERAGE_VALUE -> getFloatParameter()

                // These values are two-element ranges, so a two-float array is returned instead of
                // one float.
                GLES20.GL_ALIASED_LINE_WIDTH_RANGE,
                GLES20.GL_ALIASED_POINT_SIZE_RANGE,
                GLES20.GL_DEPTH_RANGE -> FloatArray(2)
                    .also { GLES20.glGetFloatv(pname, it, 0) }

                GLES20.GL_MAX_VIEWPORT_DIMS -> IntArray(2)
                    .also { GLES20.glGetIntegerv(pname, it, 0) }

                // Two reads are needed: first the count of formats, then an array of exactly that
                // size is filled with the format enums. A count of 0 gives an empty array.
                GLES20.GL_COMPRESSED_TEXTURE_FORMATS -> {
                    IntArray(1)
                        .also { GLES20.glGetIntegerv(GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS, it, 0) }
                        .let { IntArray(it[0]) }
                        .also { GLES20.glGetIntegerv(GLES20.GL_COMPRESSED_TEXTURE_FORMATS, it, 0) }
                }

                GLES20.GL_VENDOR,
                GLES20.GL_RENDERER,
                GLES20.GL_SHADING_LANGUAGE_VERSION -> GLES20.glGetString(pname)

                // The native version string is wrapped in brackets after "WebGL 1.0 ", so scripts
                // see a WebGL version while the driver's own string stays visible.
                GLES20.GL_VERSION -> "WebGL 1.0 (${GLES20.glGetString(pname)})"

                else -> IntArray(1).also { GLES20.glGetIntegerv(pname, it, 0) }[0]
            }
        }
    }

    fun glGetProgramInfoLog(program: Int): String {
        return queueResult { GLES20.glGetProgramInfoLog(program) }
    }

    fun glGetProgramParameter(program: Int, pname: Int): Int {
        return queueResult { IntArray(1).also { GLES20.glGetProgramiv(program, pname, it, 0) }[0] }
    }

    fun glGetRenderbufferParameter(target: Int, pname: Int): Int {
        return queueResult { IntArray(1).also { GLES20.glGetRenderbufferParameteriv(target, pname, it, 0) }[0] }
    }

    fun glGetShaderInfoLog(shader: Int): String {
        return queueResult { GLES20.glGetShaderInfoLog(shader) }
    }

    fun glGetShaderParameter(shader: Int, pname: Int): Int {
        return queueResult { IntArray(1).also { GLES20.glGetShaderiv(shader, pname, it, 0) }[0] }
    }

    fun glGetShaderSource(shader: Int): String {
        return queueResult { GLES20.glGetShaderSource(shader) }
    }

    /**
     * Same cached array as getSupportedExtensionsInternal. Both go through queueResult so the lazy
     * lists are built on the GL thread.
     */
    fun glGetSupportedExtensions(): Array<String> {
        return queueResult {
            webglSupportedExtensions
        }
    }

    /**
     * The raw GL location is wrapped as it is. A name GL cannot find gives -1, and that is still
     * wrapped, not turned into null.
     */
    fun glGetUniformLocation(program: Int, name: String): WebGLUniformLocation {
        return queueResult {
            WebGLUniformLocation(GLES20.glGetUniformLocation(program, name))
        }
    }

    fun glIsBuffer(buffer: Int): Boolean {
        return queueResult { GLES20.glIsBuffer(buffer) }
    }

    fun glIsProgram(program: Int): Boolean {
        return queueResult { GLES20.glIsProgram(program) }
    }

    fun glIsRenderbuffer(renderbuffer: Int): Boolean {
        return queueResult { GLES20.glIsRenderbuffer(renderbuffer) }
    }

    fun glIsShader(shader: Int): Boolean {
        return queueResult { GLES20.glIsShader(shader) }
    }

    fun glIsTexture(texture: Int): Boolean {
        return queueResult { GLES20.glIsTexture(texture) }
    }

    /**
     * The width is treated as dp and converted to pixels with NumberUtils.dpToPxFloat and the
     * view's context before GL sees it.
     */
    fun glLineWidth(width: Float) {
        queue { GLES20.glLineWidth(NumberUtils.dpToPxFloat(width, context)) }
    }

    fun glLinkProgram(program: Int) {
        queue { GLES20.glLinkProgram(program) }
    }

    fun glPixelStorei(pname: Int, param: Int) {
        queue { GLES20.glPixelStorei(pname, param) }
    }

    fun glRenderbufferStorageMultisample(
        target: Int, samples: Int, internalformat: Int, width: Int, height: Int
    ) {
        // Uses queueResult, not queue, so the caller waits until the storage call has run on the
        // GL thread.
        queueResult {
            GLES20.glRenderbufferStorage(target, internalformat, width, height)
        }
    }

    fun glScissor(x: Int, y: Int, width: Int, height: Int) {
        queue { GLES20.glScissor(x, y, width, height) }
    }

    /**
     * Fragment shaders pass through unchanged. Vertex shaders get a statement that multiplies
     * gl_PointSize by the canvas's horizontal pixel ratio, read when the task runs.
     */
    fun glShaderSource(shader: WebGLShader, source: String) {
        queue {
            val newSource = if (shader.isVertexShader) {
                val result = StringBuilder(source)
                val mainReg = "void\\s+main".toRegex()
                // Only the first match of "void" followed by whitespace and "main" is used. If
                // there is none, the source is passed on unchanged.
                val matchResult = mainReg.find(source)
                // 在 main 函数结束前插入 gl_PointSize 的缩放
                if (matchResult != null) {
                    // Scanning starts at the last character of the match and counts every brace,
                    // including braces in comments or nested blocks. The insert goes before the
                    // '}' that brings the count back to 0. For example, with ratio 3.0, "void
                    // main(){ gl_PointSize = 4.0; }" gets "\tgl_PointSize *= 3.0;\n" just before
                    // its final '}'.
                    val matchIndex = matchResult.range.last
                    var bracketCount = 0
                    for (i in matchIndex until source.length) {
                        val c = source[i]
                        if (c == '{') {
                            bracketCount++
                        } else if (c == '}') {
                            bracketCount--
                            if (bracketCount == 0) {
                                // Indexes found in source are still valid in result, because
                                // result starts as a copy of source and this is the only insert
                                // before the loop stops.
                                result.insert(i, "\tgl_PointSize *= ${getICanvas().pixelRatioX};\n")
                                break
                            }
                        }
                    }
                }
                result.toString()
            } else {
                source
            }
            GLES20.glShaderSource(shader.id, newSource)
        }
    }

    fun glTexImage2D(
        target: Int, level: Int, internalformat: Int, width: Int, height: Int, border: Int,
        format: Int, type: Int, pixels: Buffer?, actionId: String
    ) {
        // A null pixels buffer makes GL allocate the texture level without filling it. The buffer
        // is read only when the task runs on the GL thread.
        queue {
            GLES20.glTexImage2D(
                target,
                level,
                internalformat,
                width,
                height,
                border,
                format,
                type,
                pixels
            )
        }
    }

    fun glTexImage2DBitmap(target: Int, level: Int, internalformat: Int, bitmap: Bitmap, border: Int) {
        // GLUtils takes the format and type from the bitmap itself, so only the internal format is
        // passed. The bitmap must still be usable when the queued task runs.
        queue { GLUtils.texImage2D(target, level, internalformat, bitmap, border) }
    }

    fun glTexSubImage2D(
        target: Int, level: Int, xoffset: Int, yoffset: Int, width: Int, height: Int,
        format: Int, type: Int, pixels: Buffer?, actionId: String
    ) {
        queue {
            GLES20.glTexSubImage2D(
                target, level, xoffset, yoffset, width, height, format, type, pixels
            )
        }
    }

    fun glTexSubImage2DBitmap(
        target: Int,
        level: Int,
        xoffset: Int,
        yoffset: Int,
        bitmap: Bitmap,
        format: Int,
        type: Int
    ) {
        queue {
            GLUtils.texSubImage2D(
                target,
                level,
                xoffset,
                yoffset,
                bitmap,
                format,
                type
            )
        }
    }

    /**
     * Script numbers arrive as Double and are narrowed with toFloat, so precision beyond float is
     * lost. For example, 0.1 is stored as the nearest float. The other f variants below do the
     * same per component.
     */
    fun glUniform1f(location: Int, x: Double) {
        queue { GLES20.glUniform1f(location, x.toFloat()) }
    }

    /**
     * count and offset are passed straight through. GL reads count elements starting at offset in
     * v, so v must hold at least that many values.
     */
    fun glUniform1fv(location: Int, count: Int, v: FloatArray, offset: Int) {
        queue { GLES20.glUniform1fv(location, count, v, offset) }
    }

    fun glUniform1i(location: Int, x: Int) {
        queue { GLES20.glUniform1i(location, x) }
    }

    fun glUniform1iv(location: Int, count: Int, v: IntArray, offset: Int) {
        queue { GLES20.glUniform1iv(location, count, v, offset) }
    }

    fun glUniform2f(location: Int, x: Double, y: Double) {
        queue { GLES20.glUniform2f(location, x.toFloat(), y.toFloat()) }
    }

    fun glUniform2fv(location: Int, count: Int, v: FloatArray, offset: Int) {
        queue { GLES20.glUniform2fv(location, count, v, offset) }
    }

    fun glUniform2i(location: Int, x: Int, y: Int) {
        queue { GLES20.glUniform2i(location, x, y) }
    }

    fun glUniform2iv(location: Int, count: Int, v: IntArray, offset: Int) {
        queue { GLES20.glUniform2iv(location, count, v, offset) }
    }

    fun glUniform3f(location: Int, x: Double, y: Double, z: Double) {
        queue { GLES20.glUniform3f(location, x.toFloat(), y.toFloat(), z.toFloat()) }
    }

    fun glUniform3fv(location: Int, count: Int, v: FloatArray, offset: Int) {
        queue { GLES20.glUniform3fv(location, count, v, offset) }
    }

    fun glUniform3i(location: Int, x: Int, y: Int, z: Int) {
        queue { GLES20.glUniform3i(location, x, y, z) }
    }

    fun glUniform3iv(location: Int, count: Int, v: IntArray, offset: Int) {
        queue { GLES20.glUniform3iv(location, count, v, offset) }
    }

    fun glUniform4f(location: Int, x: Double, y: Double, z: Double, w: Double) {
        queue { GLES20.glUniform4f(location, x.toFloat(), y.toFloat(), z.toFloat(), w.toFloat()) }
    }

    fun glUniform4fv(location: Int, count: Int, v: FloatArray, offset: Int) {
        queue { GLES20.glUniform4fv(location, count, v, offset) }
    }

    fun glUniform4i(location: Int, x: Int, y: Int, z: Int, w: Int) {
        queue { GLES20.glUniform4i(location, x, y, z, w) }
    }

    fun glUniform4iv(location: Int, count: Int, v: IntArray, offset: Int) {
        queue { GLES20.glUniform4iv(location, count, v, offset) }
    }

    fun glUniformMatrix2fv(location: Int, count: Int, transpose: Boolean, value: FloatArray, offset: Int) {
        queue { GLES20.glUniformMatrix2fv(location, count, transpose, value, offset) }
    }

    fun glUniformMatrix3fv(location: Int, count: Int, transpose: Boolean, value: FloatArray, offset: Int) {
        queue { GLES20.glUniformMatrix3fv(location, count, transpose, value, offset) }
    }

    fun glUniformMatrix4fv(location: Int, count: Int, transpose: Boolean, value: FloatArray, offset: Int) {
        queue { GLES20.glUniformMatrix4fv(location, count, transpose, value, offset) }
    }

    fun glUseProgram(program: Int) {
        queue { GLES20.glUseProgram(program) }
    }

    fun glValidateProgram(program: Int) {
        queue { GLES20.glValidateProgram(program) }
    }

    fun glVertexAttribPointer(
        index: Int, size: Int, type: Int, normalized: Boolean, stride: Int, offset: Int
    ) {
        queue { GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset) }
    }

    /**
     * Values are passed to GL unchanged. glGetParameter divides them by the pixel ratio when
     * GL_VIEWPORT is read back.
     */
    fun glViewport(x: Int, y: Int, width: Int, height: Int) {
        queue { GLES20.glViewport(x, y, width, height) }
    }

    open fun hint(target: Int, mode: Int) {
        queue { GLES20.glHint(target, mode) }
    }

    open fun isEnabled(cap: Int): Boolean {
        return queueResult { GLES20.glIsEnabled(cap) }
    }

    open fun isFramebuffer(framebuffer: Int): Boolean {
        return queueResult { GLES20.glIsFramebuffer(framebuffer) }
    }

    open fun polygonOffset(factor: Float, units: Float) {
        queue { GLES20.glPolygonOffset(factor, units) }
    }

    open fun readPixels(x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: Buffer) {
        // All four coordinates are converted from dp to pixels, so the buffer must fit the
        // converted size. It is queued, not sent through queueResult, so the method returns
        // without waiting for the pixels to be written.
        queue {
            GLES20.glReadPixels(
                NumberUtils.dpToPx(x, context), NumberUtils.dpToPx(y, context),
                NumberUtils.dpToPx(width, context), NumberUtils.dpToPx(height, context), format, type, pixels
            )
        }
    }

    open fun renderbufferStorage(target: Int, internalFormat: Int, width: Int, height: Int) {
        queue { GLES20.glRenderbufferStorage(target, internalFormat, width, height) }
    }

    open fun sampleCoverage(value: Float, invert: Boolean) {
        queue { GLES20.glSampleCoverage(value, invert) }
    }

    open fun stencilFunc(func: Int, ref: Int, mask: Int) {
        queue { GLES20.glStencilFunc(func, ref, mask) }
    }

    open fun stencilFuncSeparate(face: Int, func: Int, ref: Int, mask: Int) {
        queue { GLES20.glStencilFuncSeparate(face, func, ref, mask) }
    }

    open fun stencilMask(mask: Int) {
        queue { GLES20.glStencilMask(mask) }
    }

    open fun stencilMaskSeparate(face: Int, mask: Int) {
        queue { GLES20.glStencilMaskSeparate(face, mask) }
    }

    open fun stencilOp(fail: Int, zfail: Int, zpass: Int) {
        queue { GLES20.glStencilOp(fail, zfail, zpass) }
    }

    open fun stencilOpSeparate(face: Int, fail: Int, zfail: Int, zpass: Int) {
        queue { GLES20.glStencilOpSeparate(face, fail, zfail, zpass) }
    }

    open fun texParameterf(target: Int, pname: Int, param: Float) {
        queue { GLES20.glTexParameterf(target, pname, param) }
    }

    open fun texParameteri(target: Int, pname: Int, param: Int) {
        queue { GLES20.glTexParameteri(target, pname, param) }
    }
    //</editor-fold>

    fun queue(task: Runnable) {
        // Hands the task to the renderer's runOnGLThread. FutureTask is a Runnable, which is why
        // queueResult can pass its task here.
        getGlView().webGLRenderer.runOnGLThread(task)
    }

    /**
     * Adapts a Kotlin lambda to the Runnable overload, so the one-line GL wrappers above can pass
     * a block directly.
     */
    fun queue(task: () -> Unit) {
        queue(Runnable { task() })
    }

    fun <T> queueResult(task: () -> T): T {
        // On the GL thread the task runs inline. Queuing it and then waiting would block that
        // thread on a task only it can run, so it would never finish.
        return if (getGlView().webGLRenderer.isMyGLThread) {
            task()
        } else {
            val callable = Callable { task() }
            val futureTask = FutureTask(callable)
            queue(futureTask)
            // Blocks the calling thread until the GL thread has run the task. An exception thrown
            // inside the task comes back from get wrapped in an ExecutionException.
            futureTask.get()
        }
    }

    /**
     * Holds the list of WebGL extension names this context will report. webglSupportedExtensions
     * keeps only the names the driver also reports, then adds three names regardless.
     */
    companion object {
        private const val TAG = "BaseWebGLContext"

        /**
         * 可对外声明支持的 WebGL 扩展
         */
        private val WEB_GL_EXTENSIONS_FILTER = listOf(
            "EXT_blend_minmax",
            "EXT_color_buffer_float",
            "EXT_color_buffer_half_float",
            "EXT_disjoint_timer_query",
            "EXT_float_blend",
            "EXT_frag_depth",
            "EXT_shader_texture_lod",
            "EXT_sRGB",
            "EXT_texture_compression_bptc",
            "EXT_texture_compression_rgtc",
            "EXT_texture_filter_anisotropic",
            "EXT_texture_norm16",
            "KHR_parallel_shader_compile",
            "OES_element_index_uint",
            "OES_fbo_render_mipmap",
            "OES_standard_derivatives",
            "OES_texture_float",
            "OES_texture_float_linear",
            "OES_texture_half_float",
            "OES_texture_half_float_linear",
            "OES_vertex_array_object",
            "OVR_multiview2",
            "WEBGL_color_buffer_float",
            "WEBGL_compressed_texture_astc",
            "WEBGL_compressed_texture_etc",
            "WEBGL_compressed_texture_etc1",
            "WEBGL_compressed_texture_pvrtc",
            "WEBGL_compressed_texture_s3tc",
            "WEBGL_compressed_texture_s3tc_srgb",
            "WEBGL_debug_renderer_info",
            "WEBGL_debug_shaders",
            "WEBGL_depth_texture",
            "WEBGL_draw_buffers",
            "WEBGL_lose_context",
            "WEBGL_multi_draw"
        )
    }
}
