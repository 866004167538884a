/*
 * Puts one IWebView delegate inside a FrameLayout, so layouts and callers can use a single WebView
 * type whether or not the X5 SDK is present. The delegate comes from the fourth constructor
 * argument. By default it comes from WebViewFactory, which is given TbsChecker's class-lookup
 * result for each new instance. During init, the delegate's view is added as a full-size child and
 * the context configuration is applied after that. Apart from the touch-flag getter, every
 * override passes the call straight to the delegate; the only state kept here besides the delegate
 * is a copy of that flag.
 */
package com.syvonix.lib.applet.tbs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Picture
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebSettings
import android.widget.FrameLayout
import com.syvonix.lib.applet.utils.ContextConfigUtils
import java.io.BufferedWriter
import java.io.File
import org.json.JSONObject

class WebView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        private val webView: IWebView = WebViewFactory.createWebView(context, TbsChecker().isTbsAvailable()))
    : FrameLayout(context, attrs, defStyleAttr), IWebView {

    /**
     * Static helper that needs no WebView instance; it can be called before any view is built.
     */
    companion object {
        // Routes the debugging switch to the X5 WebView when the TBS SDK is present, otherwise to the system WebView.
        fun applyWebContentsDebugging(open: Boolean) = if (TbsChecker().isTbsAvailable())
            /**
             * The X5 class is referenced only in this branch, and the branch is taken only when
             * TbsChecker's Class.forName lookup found com.tencent.smtt.sdk.WebView.
             */
            com.tencent.smtt.sdk.WebView.setWebContentsDebuggingEnabled(open)
        else android.webkit.WebView.setWebContentsDebuggingEnabled(open)
    }

    /**
     * Local copy of the flag last passed to setWebViewShouldBeTouched; it starts false until that
     * setter runs. The getter reads this copy instead of asking the delegate.
     */
    private var isWebViewShouldBeTouched = false

    /**
     * webView is a constructor property, so it is already assigned when this block runs. That lets
     * initWebView read the delegate's view safely.
     */
    init {
        // The inner view is attached first, and the configuration is applied only after it exists,
        // as the following comment states.
        initWebView()
        // Re-applies the context configuration once the inner web view has been created.
        ContextConfigUtils.applyConfig(context, ContextConfigUtils.getConfig())
    }

    /**
     * Called once, from init.
     */
    private fun initWebView() {
        // The delegate's getWebView() result becomes the only child this class adds. The (view,
        // width, height) overload gives it MATCH_PARENT in both directions, so it fills this
        // frame.
        addView(getWebView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Reports the locally recorded value, so it reflects only changes made through this wrapper's
     * setter.
     */
    override fun isWebViewShouldBeTouched(): Boolean {
        return isWebViewShouldBeTouched
    }

    /**
     * Goes to the delegate only, so the scroll bar style of this FrameLayout itself stays as it
     * was.
     */
    override fun setScrollBarStyle(scrollBarStyle: Int) {
        webView.setScrollBarStyle(scrollBarStyle)
    }

    /**
     * The delegate is updated first, then the local copy. That keeps the getter's answer matched
     * to the last value sent to the delegate.
     */
    override fun setWebViewShouldBeTouched(webViewShouldBeTouched: Boolean) {
        webView.setWebViewShouldBeTouched(webViewShouldBeTouched)
        isWebViewShouldBeTouched = webViewShouldBeTouched
    }

    /**
     * The object is handed over unchanged; exposure to page scripts happens inside the delegate.
     */
    override fun addJavascriptInterface(`object`: Any?, name: String?) {
        webView.addJavascriptInterface(`object`, name)
    }

    /**
     * Adds the view to the delegate's inner view at the given offset, not as a child of this
     * frame.
     */
    override fun addToInnerView(view: View, left: Int, top: Int) {
        webView.addToInnerView(view, left, top)
    }

    /**
     * Same as the offset form, but the placement comes from the supplied layout params.
     */
    override fun addToInnerView(view: View, params: ViewGroup.LayoutParams) {
        webView.addToInnerView(view, params)
    }

    override fun canGoBack(): Boolean {
        return webView.canGoBack()
    }

    /**
     * Negative steps mean history entries back and positive steps mean forward, as in the platform
     * WebView.
     */
    override fun canGoBackOrForward(steps: Int): Boolean {
        return webView.canGoBackOrForward(steps)
    }

    override fun canGoForward(): Boolean {
        return webView.canGoForward()
    }

    override fun canZoomIn(): Boolean {
        return webView.canZoomIn()
    }

    override fun canZoomOut(): Boolean {
        return webView.canZoomOut()
    }

    override fun capturePicture(): Picture? {
        return webView.capturePicture()
    }

    override fun clearCache(includeDiskFiles: Boolean) {
        webView.clearCache(includeDiskFiles)
    }

    override fun clearFormData() {
        webView.clearFormData()
    }

    override fun clearHistory() {
        webView.clearHistory()
    }

    override fun clearSslPreferences() {
        webView.clearSslPreferences()
    }

    override fun clearView() {
        webView.clearView()
    }

    override fun copyBackForwardList(): WebBackForwardList? {
        return webView.copyBackForwardList()
    }

    /**
     * Typed as Any?, so callers must cast the result to the adapter type they expect.
     */
    override fun createPrintDocumentAdapter(documentName: String): Any? {
        return webView.createPrintDocumentAdapter(documentName)
    }

    override fun customDiskCachePathEnabled(enable: Boolean, prefixDbName: String?) {
        webView.customDiskCachePathEnabled(enable, prefixDbName)
    }

    /**
     * Only the delegate is destroyed; this wrapper keeps no other resources apart from the touch
     * flag.
     */
    override fun destroy() {
        webView.destroy()
    }

    override fun documentHasImages(response: Message?) {
        webView.documentHasImages(response)
    }

    override fun dumpViewHierarchyWithProperties(out: BufferedWriter, level: Int) {
        webView.dumpViewHierarchyWithProperties(out, level)
    }

    override fun evaluateJavascript(script: String?, resultCallback: ValueCallback<String>?) {
        webView.evaluateJavascript(script, resultCallback)
    }

    override fun findHierarchyView(className: String, hashCode: Int): View? {
        return webView.findHierarchyView(className, hashCode)
    }

    override fun flingScroll(vx: Int, vy: Int) {
        webView.flingScroll(vx, vy)
    }

    override fun freeMemory() {
        webView.freeMemory()
    }

    override fun getCertificate(): SslCertificate? {
        return webView.getCertificate()
    }

    override fun getContentHeight(): Int {
        return webView.getContentHeight()
    }

    override fun getContentWidth(): Int {
        return webView.getContentWidth()
    }

    override fun getFavicon(): Bitmap? {
        return webView.getFavicon()
    }

    /**
     * Unlike most getters here, this one returns a non-null array type.
     */
    override fun getHttpAuthUsernamePassword(host: String?, realm: String?): Array<String> {
        return webView.getHttpAuthUsernamePassword(host, realm)
    }

    override fun getInnerView(): View? {
        return webView.getInnerView()
    }

    override fun getOriginalUrl(): String? {
        return webView.getOriginalUrl()
    }

    override fun getProgress(): Int {
        return webView.getProgress()
    }

    override fun getRendererPriorityWaivedWhenNotVisible(): Boolean {
        return webView.getRendererPriorityWaivedWhenNotVisible()
    }

    override fun getRendererRequestedPriority(): Int {
        return webView.getRendererRequestedPriority()
    }

    override fun getScale(): Float {
        return webView.getScale()
    }

    override fun getSettings(): WebSettings? {
        return webView.getSettings()
    }

    override fun getSysNightModeAlpha(): Int {
        return webView.getSysNightModeAlpha()
    }

    override fun getTitle(): String? {
        return webView.getTitle()
    }

    override fun getUrl(): String? {
        return webView.getUrl()
    }

    override fun getVisibleTitleHeight(): Int {
        return webView.getVisibleTitleHeight()
    }

    /**
     * Returns this package's WebChromeClient type rather than the android.webkit one.
     */
    override fun getWebChromeClient(): WebChromeClient? {
        return webView.getWebChromeClient()
    }

    override fun getWebScrollX(): Int {
        return webView.getWebScrollX()
    }

    override fun getWebScrollY(): Int {
        return webView.getWebScrollY()
    }

    /**
     * This is the view that initWebView placed inside this frame.
     */
    override fun getWebView(): View? {
        return webView.getWebView()
    }

    /**
     * Uses this package's WebViewClient type, matching setWebViewClient.
     */
    override fun getWebViewClient(): WebViewClient? {
        return webView.getWebViewClient()
    }

    override fun getZoomControls(): View? {
        return webView.getZoomControls()
    }

    override fun goBack() {
        webView.goBack()
    }

    override fun goBackOrForward(steps: Int) {
        webView.goBackOrForward(steps)
    }

    override fun goForward() {
        webView.goForward()
    }

    override fun invokeZoomPicker() {
        webView.invokeZoomPicker()
    }

    override fun isDayMode(): Boolean {
        return webView.isDayMode()
    }

    override fun isPrivateBrowsingEnabled(): Boolean {
        return webView.isPrivateBrowsingEnabled()
    }

    /**
     * Together with isUseX5Core, this lets callers ask the delegate which engine it runs on.
     */
    override fun isTbsWebView(): Boolean {
        return webView.isTbsWebView()
    }

    override fun isUseX5Core(): Boolean {
        return webView.isUseX5Core()
    }

    override fun loadData(data: String?, mimeType: String?, encoding: String?) {
        webView.loadData(data, mimeType, encoding)
    }

    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    override fun loadUrl(url: String?) {
        webView.loadUrl(url)
    }

    /**
     * The headers map is passed by reference to the delegate along with the URL.
     */
    override fun loadUrl(url: String?, additionalHttpHeaders: MutableMap<String, String>?) {
        webView.loadUrl(url, additionalHttpHeaders)
    }

    /**
     * Lifecycle pass-through; the host screen is expected to pair it with onResume.
     */
    override fun onPause() {
        webView.onPause()
    }

    override fun onResume() {
        webView.onResume()
    }

    override fun overlayHorizontalScrollbar(): Boolean {
        return webView.overlayHorizontalScrollbar()
    }

    override fun overlayVerticalScrollbar(): Boolean {
        return webView.overlayVerticalScrollbar()
    }

    override fun pageDown(bottom: Boolean): Boolean {
        return webView.pageDown(bottom)
    }

    override fun pageUp(top: Boolean): Boolean {
        return webView.pageUp(top)
    }

    /**
     * With the platform WebView, timers are paused for all WebViews in the process, not just this
     * one.
     */
    override fun pauseTimers() {
        webView.pauseTimers()
    }

    override fun postUrl(url: String?, postData: ByteArray?) {
        webView.postUrl(url, postData)
    }

    override fun refreshPlugins(reloadOpenPages: Boolean) {
        webView.refreshPlugins(reloadOpenPages)
    }

    override fun reload() {
        webView.reload()
    }

    override fun removeJavascriptInterface(interfaceName: String) {
        webView.removeJavascriptInterface(interfaceName)
    }

    /**
     * initBeginTime is the only Int among the timing arguments; all four values go to the delegate
     * as given.
     */
    override fun reportInitPerformance(webViewInitBeginTime: Long, initBeginTime: Int, initWebViewDoneTime: Long, allDoneTime: Long): JSONObject? {
        return webView.reportInitPerformance(webViewInitBeginTime, initBeginTime, initWebViewDoneTime, allDoneTime)
    }

    override fun requestFocusNodeHref(hrefMsg: Message?) {
        webView.requestFocusNodeHref(hrefMsg)
    }

    override fun requestImageRef(msg: Message?) {
        webView.requestImageRef(msg)
    }

    /**
     * Reads the picture back from src into the delegate, using the bundle that savePicture filled.
     */
    override fun restorePicture(b: Bundle, src: File): Boolean {
        return webView.restorePicture(b, src)
    }

    /**
     * Restores history from a bundle previously filled by saveState.
     */
    override fun restoreState(inState: Bundle?): WebBackForwardList? {
        return webView.restoreState(inState)
    }

    override fun resumeTimers() {
        webView.resumeTimers()
    }

    override fun savePassword(host: String, username: String, password: String) {
        webView.savePassword(host, username, password)
    }

    override fun savePicture(b: Bundle, dest: File): Boolean {
        return webView.savePicture(b, dest)
    }

    /**
     * Fills outState with the delegate's history and returns the list it saved.
     */
    override fun saveState(outState: Bundle?): WebBackForwardList? {
        return webView.saveState(outState)
    }

    override fun saveWebArchive(filename: String) {
        webView.saveWebArchive(filename)
    }

    /**
     * The result, such as the saved file name, arrives through the callback rather than a return
     * value.
     */
    override fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>) {
        webView.saveWebArchive(basename, autoname, callback)
    }

    override fun setARModeEnable(enable: Boolean) {
        webView.setARModeEnable(enable)
    }

    override fun setCertificate(certificate: SslCertificate?) {
        webView.setCertificate(certificate)
    }

    override fun setDayOrNight(isDay: Boolean) {
        webView.setDayOrNight(isDay)
    }

    override fun setDownloadListener(listener: DownloadListener?) {
        webView.setDownloadListener(listener)
    }

    override fun setHorizontalScrollbarOverlay(overlay: Boolean) {
        webView.setHorizontalScrollbarOverlay(overlay)
    }

    override fun setHttpAuthUsernamePassword(host: String?, realm: String?, username: String?, password: String?) {
        webView.setHttpAuthUsernamePassword(host, realm, username, password)
    }

    /**
     * The value is in percent; with the platform WebView, 0 means the default scale.
     */
    override fun setInitialScale(scaleInPercent: Int) {
        webView.setInitialScale(scaleInPercent)
    }

    override fun setMapTrackballToArrowKeys(setMap: Boolean) {
        webView.setMapTrackballToArrowKeys(setMap)
    }

    override fun setNetworkAvailable(networkUp: Boolean) {
        webView.setNetworkAvailable(networkUp)
    }

    /**
     * The listener type is nested in IWebView, so one listener works for either engine.
     */
    override fun setOnScrollListener(onScrollListener: IWebView.OnScrollListener?) {
        webView.setOnScrollListener(onScrollListener)
    }

    /**
     * Takes the android.webkit listener type even when the delegate is X5-based.
     */
    override fun setPictureListener(listener: android.webkit.WebView.PictureListener?) {
        webView.setPictureListener(listener)
    }

    override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) {
        webView.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible)
    }

    override fun setScrollBarEnabled(horizontal: Boolean, vertical: Boolean) {
        webView.setScrollBarEnabled(horizontal, vertical)
    }

    override fun setSysNightModeAlpha(alpha: Int) {
        webView.setSysNightModeAlpha(alpha)
    }

    override fun setVerticalScrollbarOverlay(overlay: Boolean) {
        webView.setVerticalScrollbarOverlay(overlay)
    }

    /**
     * Takes its own Context argument, separate from the one this view was built with.
     */
    override fun setVideoFullScreen(context: Context, isVideoFullScreen: Boolean): Boolean {
        return webView.setVideoFullScreen(context, isVideoFullScreen)
    }

    override fun setWebChromeClient(client: WebChromeClient?) {
        webView.setWebChromeClient(client)
    }

    override fun setWebViewClient(client: WebViewClient?) {
        webView.setWebViewClient(client)
    }

    /**
     * Returns whatever the delegate reports for the given debug string.
     */
    override fun showDebugView(v: String): Boolean {
        return webView.showDebugView(v);
    }

    override fun stopLoading() {
        webView.stopLoading()
    }

    override fun switchNightMode(night: Boolean) {
        webView.switchNightMode(night)
    }

    override fun switchToNightMode() {
        webView.switchToNightMode()
    }

    /**
     * The result says whether the delegate actually changed its zoom; canZoomIn can be checked
     * first.
     */
    override fun zoomIn(): Boolean {
        return webView.zoomIn()
    }

    /**
     * Counterpart of zoomIn, to be checked first with canZoomOut.
     */
    override fun zoomOut(): Boolean {
        return webView.zoomOut()
    }
}
