package com.brinoto.csp.ymxq

import android.content.res.ColorStateList
import android.view.View
import com.brinoto.csp.ymxq.view.SuperWebLayout

/**
 * Configures the main web layout: initLayout gives it, Progress and Web set it up, and
 * SuperWebView loads the page once the activity's onCreate has configured it all.
 */
object SwebManager {
    var webLayout: SuperWebLayout? = null
        /**
         * Only initLayout replaces the layout; the config calls below all use it.
         */
        private set
    /**
     * Read by SuperWebView in onPostCreate, so they must be set during onCreate to count for the
     * first page.
     */
    internal var url: String? = null
    internal var hideTop = false
    internal var hideMiddle = false
    internal var openGoBack = false
    internal var supportCallSMS = false
    internal var upFileType = 0
    internal var upPicCompressSize = ""
    internal var upPicCompressMultiple = 1
    internal var chooserTitle = ""
    internal var downFileType = 0
    internal var downFilePath = ""

    fun initLayout(layout: SuperWebLayout) {
        webLayout = layout
    }

    class Progress {
        /**
         * The top bar shows the loading progress in progressColor over progressBgColor (colour
         * resources) unless hideTop.
         */
        fun configTop(progressColor: Int, progressBgColor: Int, hideTop: Boolean) {
            // initLayout must come first; with no layout this throws.
            val bar = webLayout!!.progressBar
            // Both arguments are colour resource ids, resolved here; a raw colour value fails to
            // resolve.
            bar.progressTintList = ColorStateList.valueOf(bar.context.getColor(progressColor))
            bar.progressBackgroundTintList = ColorStateList.valueOf(bar.context.getColor(progressBgColor))
            bar.visibility = if (hideTop) View.GONE else View.VISIBLE
            SwebManager.hideTop = hideTop
        }

        /**
         * The middle shows the image gif while the page loads unless hideMiddle.
         */
        fun configMiddle(gif: Int, hideMiddle: Boolean) {
            val image = webLayout!!.loadImage
            image.setImageResource(gif)
            image.visibility = if (hideMiddle) View.GONE else View.VISIBLE
            SwebManager.hideMiddle = hideMiddle
        }
    }

    class Web {
        /**
         * Read on each use, so every call works on the layout given most recently.
         */
        private val webView get() = webLayout!!.webView

        fun LoadNetUrl(url: String): Web {
            SwebManager.url = url
            return this
        }

        fun configBasics(
            openGoBack: Boolean,
            supportJS: Boolean,
            supportAccessFiles: Boolean,
            builtInZoomControls: Boolean,
            supportCallSMS: Boolean
        ): Web {
            SwebManager.openGoBack = openGoBack
            SwebManager.supportCallSMS = supportCallSMS
            // The web view settings take effect at once; the two flags above are only read later.
            webView.settings.javaScriptEnabled = supportJS
            webView.settings.allowFileAccess = supportAccessFiles
            webView.settings.builtInZoomControls = builtInZoomControls
            return this
        }

        fun configUpFile(upFileType: Int, upPicCompressSize: String, upPicCompressMultiple: Int, chooserTitle: String): Web {
            SwebManager.upFileType = upFileType
            SwebManager.upPicCompressSize = upPicCompressSize
            SwebManager.upPicCompressMultiple = upPicCompressMultiple
            SwebManager.chooserTitle = chooserTitle
            return this
        }

        fun configDownFile(downFileType: Int, downFilePath: String): Web {
            SwebManager.downFileType = downFileType
            SwebManager.downFilePath = downFilePath
            return this
        }

        /**
         * cacheMode is a WebSettings cache mode (-1 is LOAD_DEFAULT); the page's own storage is
         * kept too. WebSettings has had no app cache since API 33, so appCacheEnabled has nothing
         * left to switch.
         */
        fun configWebCache(cacheMode: Int, appCacheEnabled: Boolean): Web {
            webView.settings.cacheMode = cacheMode
            // DOM storage is switched on whichever cache mode is asked for.
            webView.settings.domStorageEnabled = true
            return this
        }

        fun configjsInterfaceName(name: String, callback: JsCallbackMethodArea): Web {
            // The page sees the object under name only once a page is loaded after this call.
            webView.addJavascriptInterface(callback, name)
            return this
        }

        /**
         * Calls the page's function jsMethodName with value as its one string argument, on the
         * main thread whichever thread asks.
         */
        fun executeJsMethod(jsMethodName: String, value: String) {
            val view = webView
            // evaluateJavascript must run on the main thread. value lands between single quotes as
            // it stands, e.g. onAdnroidCallback('{"resultCode":0}').
            view.post { view.evaluateJavascript("$jsMethodName('$value')", null) }
        }
    }
}
