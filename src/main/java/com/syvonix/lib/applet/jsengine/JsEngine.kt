/*
 * Declares what a JavaScript engine must provide to run the applet's service layer: setup and
 * teardown, loading and evaluating scripts, injecting packages and dispatching work to its own
 * thread. ServiceView picks one implementation at construction and forwards its calls to it.
 */
package com.syvonix.lib.applet.jsengine

import android.os.Bundle
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.rest.model.Package

interface JsEngine: IBridge {

    fun start()

    fun init(params: Bundle)

    fun injectPackages(packages: List<Package>, callback: ValueCallback<String>?)

    fun runOnEngineThread(task: Runnable)

    fun startWithParams(params: FinAppInfo.StartParams?)

    fun readFile(path: String): String

    /**
     * Callers that omit the flag get injectExternalAgent = true.
     */
    fun loadJavaScript(js: String, injectExternalAgent: Boolean = true)

    fun setBackgroundColor(color: Int)

    fun isReady(): Boolean

    fun preLoad()

    fun getEngineName(): String

    fun evaluateJavascript(js: String?, valueCallback: ValueCallback<String>?)

    fun onDestroy()

    fun post(task: Runnable)

}
