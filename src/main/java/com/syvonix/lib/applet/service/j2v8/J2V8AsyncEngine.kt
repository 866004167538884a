/*
 * Runs mini-program JavaScript on a J2V8 runtime owned by a V8Executor rather than in a WebView.
 * initEngine must run first: it builds the executor, and once the runtime exists it registers
 * messageHandler as a JavaScript function, initializes the runtime and sets ready. Script requests
 * are posted to the executor as named messages, which MessageHandler dispatches by their first
 * array element. Results come back as a Message to ValueCallbackHandler, which matches each one to
 * its pending ValueCallback by id, and calls made before ready are re-posted every 20 ms.
 */
package com.syvonix.lib.applet.service.j2v8

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebView
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.jsengine.ServiceView
import com.syvonix.lib.applet.modules.log.logSdkToService

internal class J2V8AsyncEngine(appService: ServiceView) : J2V8Engine(appService) {

    private lateinit var v8Executor: V8Executor
    /**
     * Pending callbacks keyed by the id sent along with each script; an entry leaves the map when
     * its result arrives or when onDestroy clears it.
     */
    private lateinit var postMessageValueCallbacks: MutableMap<String?, ValueCallback<String>>
    private lateinit var handler: ValueCallbackHandler
    /**
     * Set only after the runtime is registered and initialized; both script paths poll it, and
     * onDestroy resets it.
     */
    private var ready: Boolean = false

    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        logSdkToService(getAppInfo().appId, " j2v8 excuting: $script")
        // A null or blank script never reaches V8, and its callback is answered at once with null.
        if (script == null || script.isBlank()) {
            callback?.onReceiveValue(null)
            return
        }
        val execute = {
            try {
                if (callback == null) {
                    v8Executor.postMessage("executeScript", script)
                } else {
                    // The callback's hashCode string is the id that travels with the script and
                    // returns with the result, so one callback object always maps to the same key.
                    val valueCallbackId = callback.hashCode().toString()
                    postMessageValueCallbacks[valueCallbackId] = callback
                    v8Executor.postMessage("executeScript", script, valueCallbackId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Retries every 20 ms until the V8 runtime has been set up
        val executeWhenReady = object : () -> Unit {
            override operator fun invoke() {
                if (ready) {
                    execute.invoke()
                } else {
                    handler.postDelayed({ invoke() }, 20)
                }
            }
        }
        executeWhenReady.invoke()
    }

    /**
     * Removing every handler message and callback also stops any pending 20 ms retry loops and
     * drops results not yet delivered.
     */
    override fun onDestroy() {
        super.onDestroy()
        v8Executor.release()
        postMessageValueCallbacks.clear()
        handler.removeCallbacksAndMessages(null)
        ready = false
    }

    override fun post(task: Runnable) {
        v8Executor.post(task)
    }

    override fun initEngine(params: Bundle) {
        super.initEngine(params)
        postMessageValueCallbacks = LinkedHashMap()
        handler = ValueCallbackHandler(this)
        // A throwaway WebView supplies the platform's default user agent string for initRuntime
        // and is destroyed right after the string is read.
        val webViewUserAgentString = WebView(getActivity()).let { webView ->
            webView.settings.userAgentString.also { webView.destroy() }
        }
        val onRuntimeCreated: (V8) -> Unit = { runtime ->
            runtime.registerJavaMethod(
                MessageHandler(this),
                "messageHandler",
                "messageHandler",
                arrayOf<Class<*>>(V8Array::class.java)
            )
            initRuntime(runtime, webViewUserAgentString)
            ready = true
        }
        // A true isGame flag selects GameV8Executor, otherwise V8ThreadExecutor; both route
        // runtime creation to the same onRuntimeCreated setup.
        v8Executor = if (params.getBoolean("isGame", false)) {
            object : GameV8Executor(getActivity(), "messageHandler") {
                override fun onV8Created(runtime: V8) {
                    onRuntimeCreated(runtime)
                }
            }
        } else {
            object : V8ThreadExecutor(getActivity(), "messageHandler") {
                override fun onV8Created(runtime: V8) {
                    onRuntimeCreated(runtime)
                }
            }
        }
        v8Executor.start()
    }

    override fun addLaunchOption(params: FinAppInfo.StartParams) {
        // When buildLaunchOptions yields null, the runtime still receives "_launchOption", set to
        // the string "{}".
        v8Executor.postMessage("add", "_launchOption", buildLaunchOptions(params)?.toString() ?: "{}")
    }

    override fun runJavascript(js: String, printLog: Boolean) {
        if (printLog) {
            logSdkToService(getAppInfo().appId, js)
        }
        val executeWhenReady = object : () -> Unit {
            override operator fun invoke() {
                if (ready) {
                    try {
                        v8Executor.postMessage("executeScript", js)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    handler.postDelayed({ invoke() }, 20)
                }
            }
        }
        executeWhenReady.invoke()
    }

    override fun runOnV8Executor(task: Runnable) {
        v8Executor.execute(task)
    }

    companion object

    /**
     * Handler() binds to the looper of the thread that calls initEngine, so result callbacks are
     * invoked on that thread.
     */
    private class ValueCallbackHandler(private val engine: J2V8AsyncEngine) : Handler() {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Only what 1 is handled: its map carries the callback id and the result string,
                // and the callback is removed before it is called, so each id is answered at most
                // once.
                1 -> {
                    val result = msg.obj as? Map<*, *> ?: return
                    val valueCallbackId = result["valueCallbackId"] as String?
                    val valueCallback =
                        engine.postMessageValueCallbacks.remove(valueCallbackId)
                    valueCallback?.onReceiveValue(result["result"] as String?)
                }
                else -> {
                }
            }
        }
    }

    class MessageHandler(private val engine: J2V8AsyncEngine) {

        /**
         * Read from the engine on every access, so it always reflects the engine's current
         * handler.
         */
        private val handler: ValueCallbackHandler
            get() = engine.handler

        /**
         * Read from the engine on every access, so scripts run on whichever runtime the engine
         * holds at that moment.
         */
        private val v8: V8
            get() = engine.v8

        /**
         * The first array element names the command; for example ["executeScript", "1+1", "42"]
         * runs the script and sends {valueCallbackId: "42", result: "2"} back, while a two-element
         * array runs it with no reply.
         */
        fun messageHandler(v8Array: V8Array) {
            val length = v8Array.length()
            when (v8Array.get(0)) {
                "add" -> {
                    // "add" needs both a key and a value; a value of any type other than those
                    // listed below is dropped without error.
                    if (length < 3) return
                    val key = v8Array.get(1)?.toString() ?: return
                    when (val value = v8Array.get(2)) {
                        is V8Object -> v8.add(key, value)
                        is String -> v8.add(key, value)
                        is Int -> v8.add(key, value)
                        is Double -> v8.add(key, value)
                        is Boolean -> v8.add(key, value)
                        else -> {
                        }
                    }
                }
                "executeScript" -> {
                    if (length < 2) return
                    val script = v8Array.get(1)?.toString()
                    if (script.isNullOrBlank()) return
                    // A script that throws still answers its callback, with a null result.
                    val result = try {
                        v8.executeScript(script)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                    // Only a third element carries a callback id; without it, or with a blank one,
                    // the result is discarded.
                    if (length <= 2) return
                    val valueCallbackId = v8Array.get(2)?.toString()
                    if (valueCallbackId.isNullOrBlank()) return
                    handler.obtainMessage(
                        1,
                        mapOf(
                            "valueCallbackId" to valueCallbackId,
                            "result" to result?.toString()
                        )
                    ).sendToTarget()
                }
                else -> {
                }
            }
        }

    }
}
