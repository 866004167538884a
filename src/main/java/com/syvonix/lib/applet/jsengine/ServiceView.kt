/*
 * Hosts the applet's service-layer JavaScript engine in a LinearLayout and forwards lifecycle,
 * script and threading calls to it. The engine is chosen once at construction from container flags
 * and initialized right away, so later methods can rely on a configured engine. Events reach the
 * script side as ServiceJSBridge.subscribeHandler calls, either loaded without a result or
 * evaluated with a callback. Detaching the view from its window destroys the engine.
 */
package com.syvonix.lib.applet.jsengine

import android.os.Bundle
import android.webkit.ValueCallback
import android.widget.LinearLayout
import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.AppInfoSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.j2v8.J2V8AsyncEngine
import com.syvonix.lib.applet.service.j2v8.J2V8DebugEngine
import com.syvonix.lib.applet.service.j2v8.J2V8Engine
import com.syvonix.lib.applet.view.ContextExecutor

class ServiceView(
    val activity: FinAppHomeActivity,
    val mEventListener: OnEventListener,
    val mApisManager: ApiManager
) : LinearLayout(activity) {

    /**
     * Fixed for the view's lifetime, and every public method delegates to it.
     */
    private val engine: JsEngine
    private val isJ2V8Engine: Boolean

    private val appDataSource: AppInfoSource
        get() = activity.finAppletContainer.getAppInfoSource()

    init {
        // J2V8 enabled, debug mode on and the debugger class present gives J2V8DebugEngine. J2V8
        // enabled in any other case gives J2V8AsyncEngine. J2V8 disabled gives WebViewEngine.
        engine = if (activity.finAppletContainer.isJ2V8Enabled()) {
            if (appDataSource.finAppConfig.isDebugMode && hasV8Debugger()) {
                FLog.d("AppService", "jsEngine generate V8 DEBUG")
                J2V8DebugEngine(this)
            } else {
                FLog.d("AppService", "jsEngine generate " + "J2V8AsyncEngine")
                J2V8AsyncEngine(this)
            }
        } else {
            WebViewEngine(this)
        }

        // The result of a type check against J2V8Engine is stored once, since the engine never
        // changes.
        isJ2V8Engine = engine is J2V8Engine

        // init runs before any other engine call and passes the container's game flag under the
        // key isGame.
        engine.init(Bundle().apply {
            putBoolean("isGame", activity.finAppletContainer.isGame())
        })
    }

    fun isJ2V8Engine(): Boolean {
        return isJ2V8Engine
    }

    /**
     * This class never sets it, so callers own it. It is separate from isEngineReady, which asks
     * the engine.
     */
    var isServiceReady: Boolean = false

    val isEngineReady: Boolean
        get() = engine.isReady()

    fun startEngine() {
        engine.start()
    }

    fun preLoadService() {
        FLog.d(TAG, "preLoadService")
        engine.preLoad()

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeAllViews()
        engine.onDestroy()
    }

    fun setWebViewBackgroundColor(color: Int) {
        engine.setBackgroundColor(color)
    }

    fun postToEngine(task: Runnable) {
        engine.post(task)
    }

    fun readFile(path: String) = engine.readFile(path)

    fun injectPackages(packages: List<Package>, callback: ValueCallback<String>) {
        engine.injectPackages(packages, callback)
    }

    // The V8 debug engine is only usable when the j2v8 debugger library is on the classpath
    private fun hasV8Debugger(): Boolean {
        return runCatching {
            Class.forName("com.alexii.j2v8debugger.V8Debugger")
        }.getOrNull() != null
    }

    fun startWithParams(startParams: FinAppInfo.StartParams?) {
        engine.startWithParams(startParams)
    }

    fun subscribeHandler(event: String?, params: String?) {
        // The same as subscribeHandlerWithId with viewId fixed at 0, so the script receives 0
        // rather than null.
        subscribeHandlerWithId(event, params, 0)
    }

    fun subscribeHandlerWithId(event: String?, params: String?, viewId: Int?) {
        // This string is only for the log; the script that runs is built on the next line.
        val javaScript = String.format("service subscribeHandler('%s',%s,%s)", event, params, viewId)
        FLog.d(TAG, javaScript)
        // Arguments are inserted raw. For example, event=onShow, params={} and viewId=0 give
        // javascript:ServiceJSBridge.subscribeHandler('onShow',{},0). params must already be valid
        // JavaScript, and a null viewId prints as null.
        val js = String.format("javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)", event, params, viewId)

        this.loadJavaScript(js)
    }

    fun subscribeHandlerWithCallback(event: String?, params: String?, viewId: Int?, callback: ValueCallback<String>?) {
        val javaScript = String.format("service subscribeHandler('%s',%s,%s)", event, params, viewId)
        FLog.d(TAG, javaScript)
        val js = String.format("javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)", event, params, viewId)
        // Unlike subscribeHandlerWithId, this evaluates the script so that the callback can
        // receive its result.
        evaluateJavascriptOnUi(js, callback)
    }

    fun evaluateJavascriptOnUi(js: String?, valueCallback: ValueCallback<String>?) {
        // The engine call is wrapped in ContextExecutor.execute with this view's context instead
        // of being made directly.
        ContextExecutor.execute(context) {
            engine.evaluateJavascript(js, valueCallback)
        }
    }

    fun loadJavaScript(js: String, callback: Boolean = true) {
        engine.loadJavaScript(js, callback)
    }

    fun runOnEngineThread(task: Runnable) {
        engine.runOnEngineThread(task)
    }

    companion object {
        private const val TAG = "AppService"
    }
}
